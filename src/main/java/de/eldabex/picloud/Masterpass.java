/*
 * Asks for a master password when the config file's first value is "2", and opens an EncFS volume
 * in the config file's directory with it. On success it starts LoginActivity2, passing the
 * volume's password key as the "master" extra. If the volume cannot be opened, it shows a toast
 * and quits. Cancelling the prompt, or any other config value, also quits. The back key returns to
 * MainActivity.
 */
package de.eldabex.picloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Toast;

import de.eldabex.picloud.tools.tools;

import java.io.File;

import org.mrpdaemon.sec.encfs.EncFSVolume;

public class Masterpass extends Activity {

	/**
	 * The parent directory of this file is the folder handed to makeVol as the EncFS volume.
	 */
	private File					piConfig		= new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/eldabex.cfg");

	private EncFSVolume				vol;
	private tools					toolHelper		= new tools();
	private String					masterpass;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_masterpass);
		String cfg[] = toolHelper.ConfigReader(piConfig);
		// The first config value is compared ignoring case; any value other than "2" skips the
		// prompt and quits at once.
		if (cfg[0].equalsIgnoreCase("2")) {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// Because setCancelable(false) is set, back or an outside tap cannot dismiss the
			// dialog, so one of the two buttons decides the outcome.
			new AlertDialog.Builder(this).setTitle("Masterpasswort").setMessage("Bitte Masterpasswort eingeben:").setView(input).setCancelable(false)
				.setPositiveButton("Weiter", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						masterpass = value.toString();
						// A null result means the volume could not be opened, and it is treated as
						// a wrong password.
						vol = toolHelper.makeVol(new File(piConfig.getParent()), masterpass);
						if (vol != null) {
							Intent i = new Intent();
							i.setClass(Masterpass.this, LoginActivity2.class);
							// The next activity receives the derived key, not the typed password
							// string.
							i.putExtra("master", vol.getPasswordKey());
							startActivity(i);
							finish();
						} else {
							Toast.makeText(Masterpass.this, "Das Masterpasswort ist nicht korrekt.\nBitte überprüfen Sie Ihre Eingabe und versuchen Sie es erneut.", Toast.LENGTH_LONG)
								.show();
							tools.quit(Masterpass.this);
						}

					}
				}).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						masterpass = "";
						tools.quit(Masterpass.this);
					}
				}).show();
		} else {
			tools.quit(this);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.setClass(Masterpass.this, MainActivity.class);
			startActivity(i);
			finish();
		}
		// False is returned for every key, including back after MainActivity has been started.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_masterpass, menu);
		return true;
	}

}
