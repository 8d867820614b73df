package de.eldabex.picloud;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import de.eldabex.picloud.tools.tools;

import java.io.File;

public class MainActivity extends Activity {
	
	// Wo befindet sich die piCloud Konfiguartionsdatei?
	private File piConfig = new File(
			Environment.getExternalStorageDirectory().getPath()
			+ "/eldabex/config/eldabex.cfg");
		
	private String piDirs = Environment.getExternalStorageDirectory().getPath()
			+ "/eldabex/";
	
	private String[] path = { "config", "cache", "tmp" };
	
	//aktuelle Locale
	Resources localResources;
	// boolean -> konfiguration vorhanden 
	boolean config;
	// Defnition der Menuoptionen
	private static final int menuInfo = 0;
	private static final int menuBeenden = 1;
	private static final int menuMaster = 2;
	// Verweis auf Tools
	private tools t = new tools();

	@Override
	/** Wird bei start der Activity ausgeführt */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Initialisiert Locale
		localResources = getResources();
		// Ist die Konfiguartionsdatei vorhanden?
		config = piConfig.exists();
		if (!config) {
			// Wenn nicht, nachricht an Benutzer
			t.dialog(this, 9, localResources.getString(R.string.txt_First),localResources.getString(R.string.txt_AppName));
			// und erstelle Standart Pfade
			for (String p : path) {
				System.out.println(new File(piDirs + p).mkdirs());
			}
		}
		// initiere "Weiter"
		Button btn_Weiter = (Button) findViewById(R.id.button1);
		// registriere onClickListener
		btn_Weiter.setOnClickListener(new View.OnClickListener() {
			// überschreibe onClick()
			public void onClick(View v) {
				// erzeuge Intent
				Intent i = new Intent();
				// Wenn konfiguration besteht...
				if (piConfig.exists()) {
					// Lade Konfig
					String cfg[] = t.ConfigReader(piConfig);
					if (cfg[0].equalsIgnoreCase("2")) {
						// Installiertes Master
						i.setClass(MainActivity.this, Masterpass.class);
					} else {
						// nicht inst. master
						i.setClass(MainActivity.this, LoginActivity2.class);
					}
				} else {
					System.out.println("!Config");
					t.ConfigWriter(piConfig);
					i.setClass(MainActivity.this, LoginActivity.class);
				}
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * Erstellt das Menü am unteren Bildschirmrand
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ist Konfigurationsdatei vorhanden?
		if (config) {
			// Menupunkt Info
			menu.add(0, menuInfo, 1, localResources.getString(R.string.txt_Info)).setIcon(android.R.drawable.ic_menu_info_details);			
			// Menupunkt zurücksetzen
			menu.add(0, menuMaster, 2,localResources.getString(R.string.txt_Master)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			// Menupunkt Beenden
			menu.add(0, menuBeenden, 3, localResources.getString(R.string.txt_Beenden)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else
		{
			menu.add(0, menuInfo, 1, localResources.getString(R.string.txt_Info)).setIcon(android.R.drawable.ic_menu_info_details);					
			menu.add(0, menuBeenden, 2, localResources.getString(R.string.txt_Beenden)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** wird ausgeführt, sobald auf einen Menüpunkt geklickt wird. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case (menuInfo):
			Intent Intent2 = new Intent();
			Intent2.setClass(MainActivity.this,InfoActivity.class);
			startActivity(Intent2);
			break;
		case (menuBeenden):
			t.dialog(this, 0, localResources.getString(R.string.txt_BeendenFrage), localResources.getString(R.string.txt_Beenden));
			break;
		case (menuMaster):
			resetMaster();
			config = false;
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**Zeigt den Dialog zum Zurücksetzen des Master-Passworts.*/
	private void resetMaster() {	
		t.dialog(this, 1, localResources.getString(R.string.txt_loeschennachricht), localResources.getString(R.string.txt_Master));
	}

	
	/**Reagiert auf einen tastendruck einer Taste am Geraet*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			t.dialog(this, 0, localResources.getString(R.string.txt_BeendenFrage), localResources.getString(R.string.txt_Beenden));
			return false;			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	

}
