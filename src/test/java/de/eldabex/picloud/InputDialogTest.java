package de.eldabex.picloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import de.eldabex.picloud.InputDialog.DialogResult;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InputDialogTest extends AppTest {
	@Test
	public void buttonsEndTheBlockingDialogWithTheTypedFields() {
		assertEquals(DialogResult.Ok, login(R.id.btn_Ok));
		assertEquals(DialogResult.Cancel, login(R.id.btn_Cancel));
	}

	/**
	 * Types and presses button on a looper thread of the dialog's own: on the main looper, Robolectric
	 * catches the throw that is to end showDialog's Looper.loop() and parks the thread for good.
	 */
	private static DialogResult login(int button) {
		Activity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		AtomicReference<Object[]> out = new AtomicReference<>();
		new Thread(() -> {
			Looper.prepare();
			InputDialog d = new InputDialog(a);
			new Handler(Looper.myLooper()).post(() -> {
				((EditText) d.findViewById(R.id.inp_User)).setText("anna");
				((EditText) d.findViewById(R.id.inp_Passwort)).setText("pw");
				d.findViewById(button).performClick();
			});
			out.set(new Object[] { d.showDialog(), d.getFields(), d.isShowing() });
		}).start();
		until(() -> out.get() != null);
		assertArrayEquals(new String[] { "anna", "pw" }, (String[]) out.get()[1]);
		assertEquals(false, out.get()[2]);
		return (DialogResult) out.get()[0];
	}
}
