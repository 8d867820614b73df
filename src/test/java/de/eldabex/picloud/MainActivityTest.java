package de.eldabex.picloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.eldabex.picloud.tools.tools;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class MainActivityTest extends AppTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstStartShowsNoticeAndOpensLogin() throws Exception {
		MainActivity a = start(MainActivity.class, null);
		assertTrue(sd("eldabex/config").isDirectory() && sd("eldabex/cache").isDirectory() && sd("eldabex/tmp").isDirectory());
		android.app.AlertDialog notice = dialog();
		assertEquals(a.getString(R.string.txt_First), shadowOf(notice).getMessage().toString());
		View root = a.getWindow().getDecorView();
		System.out.println("Screen: " + text(root, R.id.button1) + " | " + shadowOf(notice).getTitle() + ": " + shadowOf(notice).getMessage());
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		press(notice, DialogInterface.BUTTON_POSITIVE);
		a.findViewById(R.id.button1).performClick();
		next(a, LoginActivity.class);
		assertEquals(5, new tools().ConfigReader(sd("eldabex/config/eldabex.cfg")).length);
	}
}
