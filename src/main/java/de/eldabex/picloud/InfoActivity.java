/*
 * Shows the app's info screen: on creation it only sets the about layout as its content.
 */
package de.eldabex.picloud;

import android.app.Activity;
import android.os.Bundle;

/** Zeigt die Info-Seite der App. */
public class InfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
