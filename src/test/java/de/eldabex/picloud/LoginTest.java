package de.eldabex.picloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import de.eldabex.picloud.tools.tools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void firstLoginSavesUserUnderDeviceId() throws Exception {
		LoginActivity a = firstLogin();
		type(a, USER, "wrong");
		until(() -> "Falsche Nutzername/Password Kombination".equals(toast()));
		assertEquals("", ((EditText) a.findViewById(R.id.inp_Passwort)).getText().toString());
		a.findViewById(R.id.checkBox1).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog how = dialog();
		how.getListView().performItemClick(null, 0, 0);
		press(how, DialogInterface.BUTTON_POSITIVE);
		type(a, USER, PASS);
		Intent cloud = next(a, CloudActivity.class);
		assertEquals(USER, cloud.getStringExtra("user"));
		assertEquals("1", new tools().ConfigReader(sd("eldabex/config/eldabex.cfg"))[0]);
		File[] files = sd("eldabex/config").listFiles();
		for (File f : files) {
			assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(USER));
		}
	}
}
