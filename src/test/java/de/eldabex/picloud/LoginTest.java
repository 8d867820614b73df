/*
 * Drives the two login screens and the master-password screen: a first login that saves the user
 * encrypted under the device id, cancel and back, three failed tries, saved or new logins picked
 * on LoginActivity2, and logins saved under a master password. Each test enters through
 * MainActivity as the app would. The config files in eldabex/config are read back to check what
 * was stored.
 */
package de.eldabex.picloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import de.eldabex.picloud.tools.tools;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void firstLoginSavesUserUnderDeviceId() throws Exception {
		LoginActivity a = firstLogin();
		// The login must return while the task queue is held, so the server check runs in the
		// background; the error toast follows once the queue is released.
		assertTrue(returnsWhileHeld(() -> type(a, USER, "wrong")));
		until(() -> "Falsche Nutzername/Password Kombination".equals(toast()));
		// A failed try clears the password field.
		assertEquals("", ((EditText) a.findViewById(R.id.inp_Passwort)).getText().toString());
		tickSave(a.findViewById(R.id.checkBox1), 0);
		type(a, USER, PASS);
		Intent cloud = next(a, CloudActivity.class);
		assertEquals(USER, cloud.getStringExtra("user"));
		// The config's first field records the chosen way: 1 for the device id, 2 for a master
		// password as checked later.
		assertEquals("1", new tools().ConfigReader(sd("eldabex/config/eldabex.cfg"))[0]);
		File[] files = sd("eldabex/config").listFiles();
		// No file in the config folder holds the user name in plain bytes.
		for (File f : files) {
			assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(USER));
		}
	}

	@Test
	public void cancelAndBackKeyLeaveForMain() {
		LoginActivity a = firstLogin();
		a.findViewById(R.id.btn_Cancel).performClick();
		next(a, MainActivity.class);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(a, MainActivity.class);
	}

	@Test
	public void thirdFailedTryLeavesForMain() {
		LoginActivity a = firstLogin();
		for (int i = 0; i < 3; i++) {
			type(a, USER, "wrong" + i);
			// settle lets each failed check finish before the next try; the third try leaves for
			// MainActivity with a toast.
			settle();
		}
		next(a, MainActivity.class);
		assertEquals("zu viele falsche Eingaben", toast());
	}

	@Test
	public void laterLoginListsSavedUsers() throws Exception {
		LoginActivity first = firstLogin();
		tickSave(first.findViewById(R.id.checkBox1), 0);
		type(first, USER, PASS);
		next(first, CloudActivity.class);
		LoginActivity2 a = laterLogin();
		// Neuer Zugang asks for a CloudID, here gast; type then gets null, so the user field is
		// left as it is.
		login2Choose(a, "Neuer Zugang", "gast");
		LoginActivity2 second = a;
		assertTrue(returnsWhileHeld(() -> type(second, null, "falsch")));
		until(() -> "Falsche Nutzername/Password Kombination".equals(toast()));
		type(a, null, "gastpw");
		Intent cloud = next(a, CloudActivity.class);
		assertEquals("gast", cloud.getStringExtra("user"));
		// Two saved entries go with the intent to the cloud screen.
		assertEquals(2, ((List<?>) cloud.getSerializableExtra("creds")).size());
		a = laterLogin();
		login2Choose(a, USER, null);
		// A login saved with its password fills the field and ticks the box, while gast's password
		// field stays empty.
		assertEquals(PASS, ((EditText) a.findViewById(R.id.inp_Passwort)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.checkBox1)).isChecked());
		a.findViewById(R.id.btn_Ok).performClick();
		assertEquals(USER, next(a, CloudActivity.class).getStringExtra("user"));
		a = laterLogin();
		login2Choose(a, "gast", null);
		assertEquals("", ((EditText) a.findViewById(R.id.inp_Passwort)).getText().toString());
	}

	@Test
	public void laterLoginWithoutSavedLogins() {
		// A volume and a config file but no saved logins: MainActivity still opens LoginActivity2,
		// where only Neuer Zugang is chosen.
		sd("eldabex/config").mkdirs();
		new tools().CryptConfig(sd("eldabex/config"), DEVICE);
		new tools().ConfigWriter(sd("eldabex/config/eldabex.cfg"));
		LoginActivity2 a = laterLogin();
		login2Choose(a, "Neuer Zugang", USER);
		type(a, null, PASS);
		next(a, CloudActivity.class);
	}

	@Test
	public void masterPasswordOpensSavedLogins() throws Exception {
		LoginActivity first = firstLogin();
		tickSave(first.findViewById(R.id.checkBox1), 1);
		AlertDialog master = dialog("Masterpasswort");
		((EditText) shadowOf(master).getView()).setText("geheim");
		press(master, DialogInterface.BUTTON_POSITIVE);
		type(first, USER, PASS);
		next(first, CloudActivity.class);
		assertEquals("2", new tools().ConfigReader(sd("eldabex/config/eldabex.cfg"))[0]);
		// A wrong master password returns to MainActivity with a toast; the right one opens
		// LoginActivity2 with the saved password filled in.
		for (String pass : new String[] { "falsch", "geheim" }) {
			MainActivity m = start(MainActivity.class, null);
			m.findViewById(R.id.button1).performClick();
			Masterpass mp = start(Masterpass.class, next(m, Masterpass.class));
			AlertDialog ask = dialog("Masterpasswort");
			// The master password field hides what is typed.
			assertTrue(((EditText) shadowOf(ask).getView()).getTransformationMethod() instanceof PasswordTransformationMethod);
			((EditText) shadowOf(ask).getView()).setText(pass);
			press(ask, DialogInterface.BUTTON_POSITIVE);
			if (pass.equals("falsch")) {
				next(mp, MainActivity.class);
				assertTrue(toast().startsWith("Das Masterpasswort ist nicht korrekt."));
			} else {
				LoginActivity2 a = start(LoginActivity2.class, next(mp, LoginActivity2.class));
				login2Choose(a, USER, null);
				assertEquals(PASS, ((EditText) a.findViewById(R.id.inp_Passwort)).getText().toString());
			}
		}
	}
}
