/*
 * Checks MainActivity's first and later starts: the folders and config it creates, the first-start
 * notice, the login screen each start leads to, and its menu and back key. texts and the drawn
 * bitmap record the first screen for a person to look at, as printed text and as the screenshot
 * file.
 */
package de.eldabex.picloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.eldabex.picloud.tools.tools;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class MainActivityTest extends AppTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstStartShowsNoticeAndOpensLogin() throws Exception {
		MainActivity a = start(MainActivity.class, null);
		// The first start creates config, cache and tmp under eldabex.
		assertTrue(sd("eldabex/config").isDirectory() && sd("eldabex/cache").isDirectory() && sd("eldabex/tmp").isDirectory());
		android.app.AlertDialog notice = dialog();
		assertEquals(a.getString(R.string.txt_First), shadowOf(notice).getMessage().toString());
		View root = a.getWindow().getDecorView();
		View box = notice.getWindow().getDecorView();
		System.out.print(texts(root) + texts(box));
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		// Centres the dialog's drawing over the activity's.
		c.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
		box.draw(c);
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		press(notice, DialogInterface.BUTTON_POSITIVE);
		a.findViewById(R.id.button1).performClick();
		next(a, LoginActivity.class);
		// Once past the notice, the config file holds five fields.
		assertEquals(5, new tools().ConfigReader(sd("eldabex/config/eldabex.cfg")).length);
	}

	/** The texts that a view shows, a line each. */
	static String texts(View v) {
		// Only shown text views count; groups are walked depth first, so texts come in layout
		// order.
		String s = v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** First start and "Weiter", then the next start, which finds the config. */
	MainActivity laterStart() {
		MainActivity first = start(MainActivity.class, null);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		first.findViewById(R.id.button1).performClick();
		next(first, LoginActivity.class);
		// This second start finds the config, so it shows no notice and leads to LoginActivity2.
		return start(MainActivity.class, null);
	}

	@Test
	public void laterStartOpensLoginActivity2() {
		MainActivity a = laterStart();
		assertFalse(dialog().isShowing());
		shadowOf(a).clickMenuItem(2);
		// Answering no to Master keeps the saved config; menuAndBackKey answers yes, and the
		// config folder is then empty.
		press(dialog("Master"), DialogInterface.BUTTON_NEGATIVE);
		a.findViewById(R.id.button1).performClick();
		next(a, LoginActivity2.class);
	}

	@Test
	public void menuAndBackKey() {
		MainActivity a = laterStart();
		shadowOf(a).clickMenuItem(0);
		next(a, InfoActivity.class);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back asks Beenden, and no keeps the screen open.
		press(dialog("Beenden"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(2);
		press(dialog("Master"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, sd("eldabex/config").list().length);
		shadowOf(a).clickMenuItem(1);
		press(dialog("Beenden"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
