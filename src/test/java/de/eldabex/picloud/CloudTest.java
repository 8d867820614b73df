/*
 * Drives CloudActivity against files placed in the served DAV folder: listing and folder
 * navigation, encrypted shares opened with wrong and right passwords, opening and downloading
 * files, forgetting a share password, the options menu and renaming a share. Each test builds the
 * server side with put or share and enters through cloud() or inShare(). It then waits with
 * until() for rows, since listings arrive off the main thread. openShare and choose answer the
 * screen's dialogs, and saved reads the credentials file back to check what the app stored.
 */
package de.eldabex.picloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import de.eldabex.picloud.tools.tools;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CloudTest extends AppTest {
	/**
	 * Key of the secret share in the saved credentials: the server address of its folder.
	 */
	static final String SHARE = "https://drive.cloud.example/secret/";

	@Test
	public void browsesFoldersAndGoesBack() throws Exception {
		// Written out of order, so the asserted rows show the sort itself: current folder, then
		// folders, then files, each by name.
		put("b.txt", "b".getBytes());
		put("a.txt", "a".getBytes());
		put("zdir/inner.txt", "i".getBytes());
		put("zdir/zdir/deep.txt", "d".getBytes());
		new java.io.File(DAV, "adir").mkdir();
		CloudActivity a = cloud();
		// Five rows: the empty current-folder row at the root, then adir, zdir, a.txt and b.txt;
		// nested files are not listed.
		until(() -> rows(a).size() == 5);
		assertEquals(Arrays.asList("", "adir", "zdir", "a.txt", "b.txt"), rows(a));
		assertEquals("Cloud Drive", text(a.getWindow().getDecorView(), R.id.Title));
		// At the root a title tap must open no dialog, so the count of shown dialogs must not
		// change.
		int shown = ShadowDialog.getShownDialogs().size();
		a.findViewById(R.id.Title).performClick();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		tap(a, "zdir", false);
		until(() -> rows(a).contains("inner.txt"));
		// Inside a folder the first row names the current folder and leads up; the nested zdir
		// follows it.
		assertEquals(Arrays.asList("zdir", "zdir", "inner.txt"), rows(a));
		// Position 1 is clicked directly because tap would pick the first row named zdir, here the
		// current-folder row; settle makes the adapter current first.
		settle();
		((ListView) a.findViewById(R.id.List)).performItemClick(null, 1, 1);
		until(() -> rows(a).contains("deep.txt"));
		tap(a, "zdir", false); // up from zdir/zdir/ to zdir/
		until(() -> rows(a).contains("inner.txt"));
		// The current-folder row of zdir leads up to the root, recognised by adir.
		tap(a, "zdir", false);
		until(() -> rows(a).contains("adir"));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(a, MainActivity.class);
	}

	@Test
	public void startsWithoutSavedLoginsOrListing() throws Exception {
		put("top.txt", "top".getBytes());
		sd("eldabex/config").mkdirs();
		// The password key of the device-id volume goes in as cfgvol, with user and pass, as a
		// login hands them over.
		byte[] key = new tools().CryptConfig(sd("eldabex/config"), DEVICE).getPasswordKey();
		for (String pass : new String[] { PASS, "wrong" }) {
			CloudActivity a = start(CloudActivity.class, new Intent().putExtra("user", USER).putExtra("pass", pass).putExtra("cfgvol", key));
			// settle rather than until, because with the wrong password no row ever appears to
			// wait for.
			settle();
			// The right password lists the root's current row and top.txt; a wrong one leaves the
			// list with no rows.
			assertEquals(pass.equals(PASS) ? Arrays.asList("", "top.txt") : Arrays.asList(), rows(a));
		}
	}

	/** Taps the share, answers the password dialog, ticking "Passwort Speichern" if save (through its dialogs while it has them). */
	static void openShare(CloudActivity a, String name, String pass, boolean save) {
		tap(a, name, false);
		AlertDialog ask = dialog("Entschlüsselungspasswort");
		ViewGroup v = (ViewGroup) shadowOf(ask).getView();
		((EditText) v.getChildAt(0)).setText(pass);
		// The box has click listeners while it still asks through dialogs; tickSave answers them
		// by choosing the device id, and otherwise a plain click ticks it.
		if (save && v.getChildAt(1).hasOnClickListeners())
			tickSave(v.getChildAt(1), 0);
		else if (save)
			v.getChildAt(1).performClick();
		press(ask, DialogInterface.BUTTON_POSITIVE);
	}

	/** The saved credentials of the user, read with the config volume of the device id. */
	DavCreds saved() {
		return new tools().loadFromFile(sd("eldabex/config/eldabex.db"), USER, new tools().makeVol(sd("eldabex/config"), DEVICE));
	}

	CloudActivity inShare(boolean save) throws Exception {
		// The share holds two encrypted files and an unencrypted leftover.bin; top.txt sits
		// unencrypted at the root.
		share("secret", "sharepw", "Notes.txt", "hello", "Plan.doc", "plan");
		put("secret/leftover.bin", "x".getBytes());
		put("top.txt", "top".getBytes());
		CloudActivity a = cloud();
		until(() -> rows(a).contains("secret"));
		openShare(a, "secret", "sharepw", save);
		until(() -> rows(a).contains("Notes.txt"));
		return a;
	}

	@Test
	public void opensEncryptedShare() throws Exception {
		share("secret", "sharepw", "Notes.txt", "hello", "Plan.doc", "plan");
		share("beta", "betapw", "B.txt", "b");
		put("secret/leftover.bin", "x".getBytes());
		CloudActivity a = cloud();
		until(() -> rows(a).contains("secret"));
		openShare(a, "secret", "wrong", false);
		// A wrong share password returns to the root listing with just the two shares, and no
		// eldabex/.encfs6.xml is left behind.
		until(() -> rows(a).equals(Arrays.asList("", "beta", "secret")));
		assertFalse(sd("eldabex/.encfs6.xml").exists());
		openShare(a, "secret", "sharepw", true);
		until(() -> rows(a).contains("Notes.txt"));
		// leftover.bin is not among the share's rows; the share's own name heads them as its
		// current-folder row.
		assertEquals(Arrays.asList("secret", "Notes.txt", "Plan.doc"), rows(a));
		// With the box ticked, the share password is stored under the share's address.
		assertEquals("sharepw", saved().getEC(SHARE).getPass());
		// a second share's password is stored too; saving it clears the first one's
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> rows(a).contains("beta"));
		openShare(a, "beta", "betapw", true);
		until(() -> rows(a).contains("B.txt"));
		assertEquals("betapw", saved().getEC("https://drive.cloud.example/beta/").getPass());
		assertEquals("", saved().getEC(SHARE).getPass());
	}

	@Test
	public void opensFiles() throws Exception {
		CloudActivity a = inShare(false);
		tap(a, "Notes.txt", false);
		// null, because the view intent names no activity, only data and type.
		Intent view = next(a, null);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Files from a share are decrypted into eldabex/tmp, while plain server files open from
		// eldabex/cache, as the top.txt step shows.
		assertEquals(sd("eldabex/tmp/Notes.txt").getPath(), view.getData().getPath());
		assertEquals("text/plain", view.getType());
		assertEquals("hello", read(sd("eldabex/tmp/Notes.txt")));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> rows(a).contains("top.txt"));
		tap(a, "top.txt", false);
		assertEquals(sd("eldabex/cache/top.txt").getPath(), next(a, null).getData().getPath());
		assertEquals("top", read(sd("eldabex/cache/top.txt")));
	}

	/** Long-presses the row and picks the choice of the function dialog. */
	static void choose(CloudActivity a, String row, String choice) {
		tap(a, row, true);
		AlertDialog d = dialog();
		ListView items = d.getListView();
		// If no item equals choice, nothing is clicked.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).equals(choice))
				items.performItemClick(null, i, i);
	}

	@Test
	public void downloadsFiles() throws Exception {
		CloudActivity a = inShare(false);
		// Herunterladen writes the decrypted content into the Download folder; settle waits for
		// that task.
		choose(a, "Notes.txt", "Herunterladen");
		settle();
		assertEquals("hello", read(sd("Download/Notes.txt")));
		// Menu item 1 empties the cache, so the next download starts without a cached copy.
		shadowOf(a).clickMenuItem(1);
		press(dialog("Cache leeren"), DialogInterface.BUTTON_POSITIVE);
		choose(a, "Plan.doc", "Herunterladen");
		// After the cache is emptied, downloading from the share shows a Hinweis dialog; its first
		// content view is clicked before OK, and the file must still arrive.
		AlertDialog hint = dialog("Hinweis");
		((ViewGroup) shadowOf(hint).getView()).getChildAt(0).performClick();
		press(hint, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("plan", read(sd("Download/Plan.doc")));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> rows(a).contains("top.txt"));
		choose(a, "top.txt", "Herunterladen");
		settle();
		assertEquals("top", read(sd("Download/top.txt")));
	}

	@Test
	public void forgetsSharePassword() throws Exception {
		CloudActivity a = inShare(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> rows(a).contains("top.txt"));
		// Saving the share password also stored encrypted data, which Passwort löschen removes
		// along with the password.
		assertNotNull(saved().getEC(SHARE).getEnc());
		choose(a, "secret", "Passwort löschen");
		assertEquals("", saved().getEC(SHARE).getPass());
		assertNull(saved().getEC(SHARE).getEnc());
	}

	@Test
	public void cloudMenu() throws Exception {
		CloudActivity a = inShare(false);
		tap(a, "Notes.txt", false);
		next(a, null);
		// Opening Notes.txt leaves one entry in the cache.
		assertEquals(1, sd("eldabex/cache").list().length);
		shadowOf(a).clickMenuItem(0);
		next(a, InfoActivity.class);
		shadowOf(a).clickMenuItem(1);
		press(dialog("Cache leeren"), DialogInterface.BUTTON_POSITIVE);
		// Clearing the cache leaves it absent or empty but keeps the volume config in eldabex.
		assertFalse(sd("eldabex/cache").exists() && sd("eldabex/cache").list().length > 0);
		assertTrue(sd("eldabex/.encfs6.xml").exists());
		shadowOf(a).clickMenuItem(2);
		press(dialog("Beenden"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// The screen is destroyed through its controller; afterwards eldabex/tmp must be empty or
		// absent and the config file must still have five fields.
		screen.pause().stop().destroy();
		assertEquals(0, sd("eldabex/tmp").list() == null ? 0 : sd("eldabex/tmp").list().length);
		assertEquals(5, new tools().ConfigReader(sd("eldabex/config/eldabex.cfg")).length);
	}

	@Test
	public void renamesShare() throws Exception {
		CloudActivity a = inShare(true);
		// Inside a share the title tap opens the rename dialog; the new name shows at once and is
		// saved as the share's title.
		a.findViewById(R.id.Title).performClick();
		AlertDialog d = dialog("Anzeigenamen ändern");
		((EditText) shadowOf(d).getView()).setText("Meine Notizen");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Meine Notizen", text(a.getWindow().getDecorView(), R.id.Title));
		assertEquals("Meine Notizen", saved().getEC(SHARE).getTitel());
	}
}
