package de.eldabex.picloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;

public class CloudTest extends AppTest {

	@Test
	public void browsesFoldersAndGoesBack() throws Exception {
		put("b.txt", "b".getBytes());
		put("a.txt", "a".getBytes());
		put("zdir/inner.txt", "i".getBytes());
		new java.io.File(DAV, "adir").mkdir();
		CloudActivity a = cloud();
		until(() -> rows(a).size() == 5);
		assertEquals(Arrays.asList("", "adir", "zdir", "a.txt", "b.txt"), rows(a));
		assertEquals("Cloud Drive", text(a.getWindow().getDecorView(), R.id.Title));
		tap(a, "zdir", false);
		until(() -> rows(a).contains("inner.txt"));
		assertEquals(Arrays.asList("zdir", "inner.txt"), rows(a));
		tap(a, "zdir", false);
		until(() -> rows(a).contains("adir"));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(a, MainActivity.class);
	}

	@Test
	public void opensEncryptedShare() throws Exception {
		share("secret", "sharepw", "Notes.txt", "hello", "Plan.doc", "plan");
		put("secret/leftover.bin", "x".getBytes());
		CloudActivity a = cloud();
		until(() -> rows(a).contains("secret"));
		tap(a, "secret", false);
		AlertDialog ask = dialog("Entschlüsselungspasswort");
		((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("sharepw");
		press(ask, DialogInterface.BUTTON_POSITIVE);
		until(() -> rows(a).contains("Notes.txt"));
		System.out.println(rows(a));
	}
}
