package de.eldabex.picloud;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.eldabex.picloud.tools.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.mrpdaemon.sec.encfs.EncFSCrypto;
import org.mrpdaemon.sec.encfs.EncFSOutputStream;
import org.mrpdaemon.sec.encfs.EncFSVolume;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Device state and the steps that the job tests share. */
@RunWith(DavTestRunner.class)
public abstract class AppTest {
	static final String USER = "tester", PASS = "secret", DEVICE = "356938035643809";
	static final File DAV = new File(System.getProperty("dav.root"));

	File sd;

	@Before
	public void deviceState() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
		new tools().rmr(DAV);
	}

	File sd(String path) {
		return new File(sd, path);
	}

	/** Runs the main looper, and its clock, until cond holds; fails after 20 s. */
	static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean())
				return;
			Thread.yield();
		}
		fail("timed out");
	}

	/** The last started screen's controller, to leave it. */
	ActivityController<?> screen;

	<T extends Activity> T start(Class<T> c, Intent i) {
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		screen = ctl;
		return ctl.get();
	}

	/** The intent that a starts next, waited for; expected names its activity, where it has one. */
	static Intent next(Activity a, Class<?> expected) {
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		if (expected != null)
			org.junit.Assert.assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The newest showing dialog with this title, waited for. */
	static AlertDialog dialog(String title) {
		AlertDialog[] d = new AlertDialog[1];
		until(() -> {
			for (android.app.Dialog s : ShadowDialog.getShownDialogs())
				if (s.isShowing() && s instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) s).getTitle())))
					d[0] = (AlertDialog) s;
			return d[0] != null;
		});
		return d[0];
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks a "save" check box and answers its dialogs: Speichern, then the way (0 device id, 1 master password). */
	static void tickSave(View check, int way) {
		check.performClick();
		press(dialog("Wichtig!"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog how = dialog("Wie möchten Sie die Zugangsdaten verschlüsseln?");
		how.getListView().performItemClick(null, way, way);
		press(how, DialogInterface.BUTTON_POSITIVE);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** MainActivity's first start, then LoginActivity as the app opens it. */
	LoginActivity firstLogin() {
		MainActivity m = start(MainActivity.class, null);
		m.findViewById(R.id.button1).performClick();
		return start(LoginActivity.class, next(m, LoginActivity.class));
	}

	static void type(Activity a, String user, String pass) {
		if (user != null)
			((EditText) a.findViewById(R.id.inp_User)).setText(user);
		((EditText) a.findViewById(R.id.inp_Passwort)).setText(pass);
		a.findViewById(R.id.btn_Ok).performClick();
	}

	/** A first login without "save", then the cloud screen that it opens, which must not wait on the listing. */
	CloudActivity cloud() {
		LoginActivity l = firstLogin();
		type(l, USER, PASS);
		Intent i = next(l, CloudActivity.class);
		CloudActivity[] started = new CloudActivity[1];
		assertTrue(returnsWhileHeld(() -> started[0] = start(CloudActivity.class, i)));
		return started[0];
	}

	/** Chooses a saved login (or "Neuer Zugang" with a new CloudID) on LoginActivity2. */
	static void login2Choose(LoginActivity2 a, String item, String newId) {
		a.findViewById(R.id.btn_Choose).performClick();
		AlertDialog list = dialog();
		java.util.List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getListView().getCount(); i++)
			items.add(list.getListView().getItemAtPosition(i).toString());
		list.getListView().performItemClick(null, items.indexOf(item), 0);
		if (newId != null) {
			AlertDialog id = dialog("CloudID Hinzufügen");
			((EditText) shadowOf(id).getView()).setText(newId);
			press(id, DialogInterface.BUTTON_POSITIVE);
		}
	}

	LoginActivity2 laterLogin() {
		MainActivity m = start(MainActivity.class, null);
		m.findViewById(R.id.button1).performClick();
		return start(LoginActivity2.class, next(m, LoginActivity2.class));
	}

	/** The texts of the cloud list's rows, as shown (none before the first listing). */
	static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.List);
		List<String> r = new ArrayList<String>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			r.add(text(lv.getAdapter().getView(i, null, lv), R.id.server_text));
		return r;
	}

	/**
	 * Runs step while AsyncTask's queue is held, as by a server that does not answer yet; true if step
	 * returned before the hold ran out (10 s).
	 */
	static boolean returnsWhileHeld(Runnable step) {
		CountDownLatch hold = new CountDownLatch(1);
		AtomicBoolean ranOut = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				ranOut.set(!hold.await(10, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
			}
		});
		step.run();
		boolean returned = !ranOut.get();
		hold.countDown();
		return returned;
	}

	/**
	 * Waits until the app's tasks and messages have run. A task just started may not be running
	 * yet, so a marker queued behind the started tasks must have run too.
	 */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		CountDownLatch behind = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(behind::countDown);
		until(() -> behind.getCount() == 0 && pool.getActiveCount() == 0
				&& shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
	}

	/** Taps (or long-presses) the row showing name, once the list's tasks and messages have run. */
	static void tap(Activity a, String name, boolean longPress) {
		settle();
		ListView lv = (ListView) a.findViewById(R.id.List);
		int pos = rows(a).indexOf(name);
		assertTrue(name + " in " + rows(a), pos >= 0);
		if (longPress)
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		else
			lv.performItemClick(null, pos, pos);
	}

	/** An EncFS share on the server: its volume config, and each name/content pair encrypted. */
	static void share(String dir, String pass, String... files) throws Exception {
		File d = new File(DAV, dir);
		d.mkdirs();
		EncFSVolume vol = new tools().CryptConfig(d, pass);
		for (int i = 0; i < files.length; i += 2) {
			OutputStream out = new EncFSOutputStream(vol, new FileOutputStream(new File(d, EncFSCrypto.encodeName(vol, files[i], d.getPath()))));
			out.write(files[i + 1].getBytes("UTF-8"));
			out.close();
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static File put(String path, byte[] content) throws IOException {
		File f = new File(DAV, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}
}
