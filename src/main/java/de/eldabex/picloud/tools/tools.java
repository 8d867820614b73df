/*
 * Bundles helpers for the app's activities: a busy-wait delay, returning to MainActivity, guessing
 * a MIME type from an extension, text for WebDAV/HTTP status codes, confirmation dialogs,
 * orientation locking, and storage for DavCreds and a line-based config file. To save credentials,
 * the code first serializes them into a plain file. EncryptFile then copies that file through an
 * EncFSOutputStream into a sibling named with the EncFS-encoded plain name, and the plain file is
 * deleted. Loading goes the other way: getEncFileName scans the folder for the file whose decoded
 * name matches, and the objects are decrypted while being read. An EncFSVolume from CryptConfig or
 * makeVol must be passed to every save or load.
 */
package de.eldabex.picloud.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;

import de.eldabex.picloud.DavCreds;
import de.eldabex.picloud.MainActivity;
import de.eldabex.picloud.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.LinkedList;
import java.util.Locale;

import org.mrpdaemon.sec.encfs.EncFSChecksumException;
import org.mrpdaemon.sec.encfs.EncFSConfig;
import org.mrpdaemon.sec.encfs.EncFSCorruptDataException;
import org.mrpdaemon.sec.encfs.EncFSCrypto;
import org.mrpdaemon.sec.encfs.EncFSInputStream;
import org.mrpdaemon.sec.encfs.EncFSInvalidConfigException;
import org.mrpdaemon.sec.encfs.EncFSInvalidPasswordException;
import org.mrpdaemon.sec.encfs.EncFSLocalFileProvider;
import org.mrpdaemon.sec.encfs.EncFSOutputStream;
import org.mrpdaemon.sec.encfs.EncFSUnsupportedException;
import org.mrpdaemon.sec.encfs.EncFSVolume;

public class tools {
	/**
	 * Set by dialog and read by the OK listener when it is clicked, not when the dialog is built,
	 * so it holds the activity of the most recent dialog call on this instance.
	 */
	private Activity act;
	
    boolean downloaddialog = true;
	/**
	 * Erzeugt eine Zeitsperre von n Millisekunden
	 * 
	 * @param Locktime Dauer der Sperre
	 */
	public static void TimeLock(int Locktime) {
		// Spins on the wall clock instead of sleeping, so the calling thread stays busy for
		// Locktime milliseconds; zero or a negative value returns almost at once.
		long z1 = System.currentTimeMillis();
		long z2 = System.currentTimeMillis();
		while (z2 < z1 + Locktime) {
			z2 = System.currentTimeMillis();
		}
	}

	/**
	 * Startet die MainActivity und beendet die aktuelle Activity
	 * 
	 * @param sender
	 *            Activity welche beendet werden soll
	 */
	public static void quit(Activity sender) {
		// MainActivity is started first and sender is finished afterwards, so control lands on the
		// main screen instead of the previous activity.
		Intent iQuit = new Intent();
		iQuit.setClass(sender, MainActivity.class);
		sender.startActivity(iQuit);
		sender.finish();
	}

	/**
	 * Liest die Dateiendung
	 * 
	 * @param File
	 *            Dateiname
	 * @return Dateiendung
	 */
	public String extension(String File) {
		// With no dot, lastIndexOf gives -1 and the whole name comes back; for example "clip.flv"
		// gives "flv", "a.tar.gz" gives "gz" and "readme" gives "readme".
		int dot = File.lastIndexOf('.');
		return File.substring(dot + 1);
	}

	/**
	 * Liest den Dateityp
	 * 
	 * @param Endung
	 *            Dateiendung
	 * @return MIME-Typ
	 */
	public String getType(String Endung) {
		String t = "text/*"; // Nicht gefiltert

		int which = 0;
		if (Endung.toLowerCase(Locale.GERMANY).contains("flv"))
			which = 1;

		switch (which) {
		case 0:
			t = "text/*";
			break;
		case 1:
			t = "video/*";
			break;
		case 2:
			t = "audio/*";
			break;
		case 3:
			t = "image/*";
			break;
		case 4:
			t = "application/*";
			break;
		}

		return t;

	}

	/**
	 * Gibt die Fehlermeldung zu Webdavfehler aus
	 * 
	 * @param Status
	 *            Fehlercode
	 * @return Fehlernachricht
	 */
	public static CharSequence GetStatusCode(int Status) {
		// Maps a status code to its number plus reason phrase, covering the standard HTTP codes
		// and the WebDAV ones such as 207, 422, 423 and 507.
		switch (Status) {
		case 100:
			return "100 Continue";
		case 101:
			return "101 Switching Protocols";
		case 102:
			return "102 Processing";
		case 118:
			return "118 Connection timed out";
		case 200:
			return "200 OK";
		case 201:
			return "201 Created";
		case 202:
			return "202 Accepted";
		case 203:
			return "203 Non-Authoritative Information";
		case 204:
			return "204 No Content";
		case 205:
			return "205 Reset Content";
		case 206:
			return "206 Partial Content";
		case 207:
			return "207 Multi-Status";
		case 300:
			return "300 Multiple Choices";
		case 301:
			return "301 Moved Permanently";
		case 302:
			return "302 Found";
		case 303:
			return "303 See Other";
		case 304:
			return "304 Not Modified";
		case 305:
			return "305 Use Proxy";
		case 306:
			return "306 (reserviert)";
		case 307:
			return "307 Temporary Redirect";
		case 400:
			return "400 Bad Request";
		case 401:
			return "401 Unauthorized";
		case 402:
			return "402 Payment Required";
		case 403:
			return "403 Forbidden";
		case 404:
			return "404 Not Found";
		case 405:
			return "405 Method Not Allowed";
		case 406:
			return "406 Not Acceptable";
		case 407:
			return "407 Proxy Authentication Required";
		case 408:
			return "408 Request Time-out";
		case 409:
			return "409 Conflict";
		case 410:
			return "410 Gone";
		case 411:
			return "411 Length Required";
		case 412:
			return "412 Precondition Failed";
		case 413:
			return "413 Request Entity Too Large";
		case 414:
			return "414 Request-URL Too Long";
		case 415:
			return "415 Unsupported Media Type";
		case 416:
			return "416 Requested range not satisfiable";
		case 417:
			return "417 Expectation Failed";
		case 418:
			return "418 I'm a teapot";
		case 421:
			return "421 There are too many connections from your internet address";
		case 422:
			return "422 Unprocessable Entity";
		case 423:
			return "423 Locked";
		case 424:
			return "424 Failed Dependency";
		case 425:
			return "425 Unordered Collection";
		case 426:
			return "426 Upgrade Required";
		case 451:
			return "451 Unavailable For Legal Reasons";
		case 500:
			return "500 Internal Server Error";
		case 501:
			return "501 Not Implemented";
		case 502:
			return "502 Bad Gateway";
		case 503:
			return "503 Service Unavailable";
		case 504:
			return "504 Gateway Time-out";
		case 505:
			return "505 HTTP Version not supported";
		case 506:
			return "506 Variant Also Negotiates";
		case 507:
			return "507 Insufficient Storage";
		case 509:
			return "509 Bandwidth Limit Exceeded";
		case 510:
			return "510 Not Extended";
		}
		// Any code not listed, including 0 or a negative value, gets this German message asking
		// the user to check the internet connection.
		return "Unbekannter Fehler - Prüfen sie ihre Internetverbindung";
	}

	/**
	 * Standarddialog bei Beenden.
	 * 
	 * @param sender
	 *            Activity von welcher der Dialog gezeichnet werden soll.
	 */
	public void dialog(Activity sender) {
		// Uses dialog type 0, whose OK button finishes sender, with the quit question as message
		// and the quit label as title.
		Resources r = sender.getResources();
		this.dialog(sender, 0, r.getString(R.string.txt_BeendenFrage),
				r.getString(R.string.txt_Beenden));
	}

	/**
	 * Generischer Dialog
	 * Der gewünschte Dialog wird über den Parameter what bestimmt.
	 */
	public void dialog(Activity sender, final int what, String txt,
			String title) {
		// Kept in the field so the anonymous OK listener can reach the activity when it is
		// clicked.
		this.act = sender;
		Resources r = sender.getResources();

		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(txt);
		builder.setTitle(title);
		builder.setPositiveButton(r.getString(R.string.txt_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// what selects the OK action: 0 dismisses and finishes the stored
						// activity, 1 empties the eldabex/config folder on external storage and
						// prints the result of the last delete, 9 only dismisses; other values run
						// no extra action.
						switch (what) {
						case 0:
							dialog.dismiss();
							act.finish();
							break;
						case 1:
							// rmr removes everything inside the folder but leaves the folder
							// itself.
							System.out.println(rmr(new File(Environment
									.getExternalStorageDirectory().getPath()
									+ "/eldabex/config/")));
							dialog.dismiss();
							break;
						case 9: // Ohne Cancelbutton
							dialog.dismiss();
							break;
						}
					}
				});
		// Type 9 is the only one without a cancel button, which makes it a plain message box.
		if (what != 9) {
			builder.setNegativeButton(r.getString(R.string.txt_Abbrechen),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sperrt die Ausrichtung der gewünschten Activity
	 * in der Startausrichtung
	 * 
	 * @param sender
	 *            Activity von welcher die Ausrichtung gesperrt werden soll
	 */
	public void LockScreen(Activity sender) {
		Resources r = sender.getResources();
		// Pins the orientation the activity currently has; any value other than portrait or
		// landscape matches no case and leaves the requested orientation unchanged.
		switch (r.getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			sender.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			sender.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	/**
	 * Gibt die Rotation für die gewünschte Activity frei
	 * 
	 * @param sender
	 *            Activity von welcher die Ausrichtung freigegeben werden soll
	 * 
	 */
	public void unLockScreen(Activity sender) {
		// UNSPECIFIED hands the choice back to the system, undoing LockScreen.
		sender.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Speichert 1.. n DavCreds verschlüsselt in einem File
	 * 
	 * @param filename
	 *            Zieldatei
	 * @param davcredliste
	 *            Liste der gespeicherten Daten
	 * @return Erfolg des Speicherns (Immer false)
	 */
	public boolean saveAllToFile(File filename,
			LinkedList<DavCreds> davcredliste, EncFSVolume vol) {
		System.out.println("Savealltofile");
		boolean erg = false;
		ObjectOutputStream oOS;
		try {
			// Each DavCreds is serialized in list order with no count or end marker, so both
			// loaders read until EOF; an empty list leaves only the stream header.
			oOS = new ObjectOutputStream(new FileOutputStream(
					filename));
			for (int i = 0; i < davcredliste.size(); i++) {
				oOS.writeObject(davcredliste.get(i));
			}
			oOS.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Encryption and deletion run even when the write above threw, because those exceptions
		// are only printed; the file left behind is the encrypted one.
		this.EncryptFile(filename, vol);
		filename.delete();

		return erg;
	}

	/**
	 * Copies the file in 4096-byte chunks through an EncFSOutputStream into the same folder, under
	 * the name encodeName gives for the plain name. The plain file stays in place for the caller
	 * to delete, and any error is printed, so the copy can stop part way.
	 */
	private void EncryptFile(File filename, EncFSVolume vol) {
		try {

			System.out.println("Encrypte");
			FileInputStream fis = new FileInputStream(filename);
			EncFSOutputStream fos = new EncFSOutputStream(vol,
					new FileOutputStream((filename.getParent() + "/")
							+ EncFSCrypto.encodeName(vol, filename.getName(),
									filename.getParent() + "/")));
			int byteread = 0;
			byte[] buffer = new byte[4096];
			while (true) {
				// read returns -1 only at end of file; a short count is written as it is, so a
				// final partial chunk of, say, 100 bytes is copied exactly.
				byteread = fis.read(buffer);
				if (byteread == -1) {
					break;
				}
				fos.write(buffer, 0, byteread);

			}
			fis.close();
			fos.close();
		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverse of EncryptFile: reads the encrypted file through an EncFSInputStream and writes the
	 * plain bytes next to it under the decoded name.
	 */
	private void DecryptFile(File filename, EncFSVolume vol) {
		try {
			EncFSInputStream fis = new EncFSInputStream(vol,
					new FileInputStream(filename));
			FileOutputStream fos = new FileOutputStream(new File(
					filename.getParent() + "/"
							+ EncFSCrypto.decodeName(vol, filename.getName(),filename.getParent())));
			int byteread = 0;
			byte[] buffer = new byte[4096];
			while (true) {
				byteread = fis.read(buffer);
				if (byteread == -1) {
					break;
				}
				fos.write(buffer, 0, byteread);

			}

			fis.close();
			fos.close();

		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (EncFSChecksumException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lade die DavCreds aus einem File aus
	 * 
	 * @param filename
	 *            Datei mit den gespeicherten DavCreds
	 * @return Objekt des Speicherns DavCreds gefüllt
	 */
	public DavCreds loadFromFile(File filename, String Dav, EncFSVolume vol) {
		System.out.println("Entschlüssle");
		
			// This looks up the encrypted counterpart by its decoded name; the plain file named by
			// filename need not exist. With no such file there is nothing to load.
			String encName = this.getEncFileName(filename, vol);
			if (encName == null)
				return null;
			File encFile = new File(encName);
		
		
		System.out.println("Loadfromfile");
		ObjectInputStream oIS = null;
		DavCreds dC = null;
		// Decrypts while deserializing, so no plain copy of the credentials is written to disk.
		try {
			oIS = new ObjectInputStream(new EncFSInputStream(vol,
					new FileInputStream(encFile)));
			do {
				dC = (DavCreds) oIS.readObject();
			} while (Dav == null ? dC.getDavName() != null : !Dav.equals(dC.getDavName()));
			oIS.close();
		} catch (EOFException e) {
			System.out.println("EOF reached");
			// The wanted entry is not in the file.
			dC = null;
			try {
				if (oIS != null)
					oIS.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// This path normally does not exist, because the plain file was deleted after saving; the
		// encrypted file is not touched.
		filename.delete();
		return dC;
	}

	/**
	 * Sucht im Ordner der Datei die verschlüsselte Datei, deren
	 * entschlüsselter Name dem gesuchten entspricht
	 */
	private String getEncFileName(File filename, EncFSVolume vol) {
		// Decodes each file name in the folder and returns the absolute path of the first whose
		// decoded name equals the wanted name, ignoring case; names that fail to decode are
		// skipped and directories are never tried.
		File dir = new File(filename.getParent());
		for(File i: dir.listFiles()){
			if(!i.isDirectory()){
				try {
					if(EncFSCrypto.decodeName(vol, i.getName(), i.getParent()).equalsIgnoreCase(filename.getName())){
						return i.getAbsolutePath();
					}
				} catch (EncFSCorruptDataException e) {
				} catch (EncFSChecksumException e) {
				}
			}
		}
		System.out.println("No File Found");
		return null;
	}

	/**
	 * Lade alle DavCreds aus einem File
	 * 
	 * @param filename
	 *            Datei mit den gespeicherten DavCreds
	 * @return Liste aller Objekte des Speicherns DavCreds
	 */
	public LinkedList<DavCreds> loadAllFromFile(File filename, EncFSVolume vol) {
		// Returns null when no encrypted counterpart exists; otherwise a list, which stays empty
		// if opening or reading fails before the first object.
		String encName = this.getEncFileName(filename, vol);
		if(encName != null){
		System.out.println("Loadallfromfile");
		ObjectInputStream oIS = null;
		LinkedList<DavCreds> dC = null;
		Object obj;
		try {
			dC = new LinkedList<DavCreds>();
			oIS = new ObjectInputStream(new EncFSInputStream(vol,
					new FileInputStream(new File(encName))));
			// readObject returns null only for a serialized null, so this loop normally ends with
			// EOFException; objects that are not DavCreds are skipped. Three saved entries give a
			// list of three.
			while ((obj = oIS.readObject()) != null) {
				if (obj instanceof DavCreds) {
					dC.add((DavCreds) obj);
				}
			}
			oIS.close();
		} catch (EOFException e) {
			System.out.println("EOF");
			try {
				if (oIS != null)
					oIS.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		filename.delete();
		return dC;
	}else
		return null;
	}

	/**
	 * Initialisiert die Config mit Standardwerten
	 */
	public void ConfigWriter(File filename) {
		// Five entries: "0" for the first slot, described as the last folder, followed by four
		// "false" values, exactly filling the five-line minimum.
		String t[] = { "0", "false", "false", "false", "false" };
		this.ConfigWriter(filename, t);
	}

	/**
	 * Schreibt die übergebenen Konfigwerte in die Configfile
	 * 
	 * @param text
	 *            {Letzter Ordner, ... }
	 */
	public void ConfigWriter(File filename, String[] text) {
		// A failure here is only printed; the FileWriter below still tries to open the file.
		if (!filename.exists()) {
			try {
				filename.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// counter is one more than the lines written so far. Two values give two lines plus three
		// empty ones; seven values give seven lines and no padding.
		int counter = 1;
		BufferedWriter bf;
		try {
			// false means overwrite, so the file holds only the new lines afterwards.
			bf = new BufferedWriter(new FileWriter(filename, false));

			for (String t : text) {
				this.WriteLine(bf, t);
				counter++;
			}
			// Mindestens 5 Zeilen schreiben, fehlende leer auffuellen
			for (; counter <= 5; counter++) {
				this.WriteLine(bf, "");
			}
			bf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schreibt eine Zeile Text in einen BufferedWriter
	 * 
	 * @param bw
	 *            gewünschter BufferedWriter
	 * @param text
	 *            Text welcher in den BufferedWriter landen soll
	 */
	public void WriteLine(BufferedWriter bw, String text) {
		// Errors are printed, not thrown, so the caller keeps writing the remaining lines after a
		// failure.
		try {
			bw.write(text);
			bw.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Liest die Configfile aus für die Einstellungen
	 * 
	 * @return Einstellungen
	 */
	public String[] ConfigReader(File filename) {
		// Collects one entry per line without line terminators; a missing file gives an empty
		// array, and a read error keeps the lines read before it, so the result is never null.
		LinkedList<String> l = new LinkedList<String>();
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(filename));

			String temp = "";
			while ((temp = br.readLine()) != null) {
				l.add(temp);
			}
			br.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] erg = new String[l.size()];
		for (int i = 0; i < l.size(); i++) {
			erg[i] = l.get(i);
		}

		return erg;
	}
	
	public EncFSVolume CryptConfig(File Path, String Pass){
		// Creates a volume at Path with a 256-bit volume key and 4096-byte blocks, per-file unique
		// IVs off and chained name IVs off, so encoded names do not depend on the parent path. It
		// then opens the volume with the same password and returns null after printing any EncFS
		// or I/O error.
		EncFSConfig ec2 = new EncFSConfig();
		ec2.setVolumeKeySize(256);
		ec2.setBlockSize(4096);
		ec2.setUniqueIV(false);
		ec2.setChainedNameIV(false);
		try {
			EncFSVolume.createVolume(
					new EncFSLocalFileProvider(Path
						), ec2, Pass);
			return new EncFSVolume(
					new EncFSLocalFileProvider(Path

					), Pass);
		} catch (EncFSInvalidPasswordException e) {
			e.printStackTrace();
		} catch (EncFSInvalidConfigException e) {
			e.printStackTrace();
		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;
	}
	
	public EncFSVolume makeVol(File path, String pass){
		try {
			// Opens an existing volume at path; a wrong password, a bad config or an I/O error
			// prints the trace and gives null.
			return new EncFSVolume(
					new EncFSLocalFileProvider(path), pass);
		}catch (EncFSInvalidPasswordException e) {
			e.printStackTrace();
		} catch (EncFSInvalidConfigException e) {
			e.printStackTrace();
		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;
	}
	
	public EncFSVolume makeVol(File path, byte[] pass){
		try {
			// Same as the String version, but the password is passed as raw bytes.
			return new EncFSVolume(
					new EncFSLocalFileProvider(path), pass);
		}catch (EncFSInvalidPasswordException e) {
			e.printStackTrace();
		} catch (EncFSInvalidConfigException e) {
			e.printStackTrace();
		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return null;
	}

	/**
	 * Löscht rekursiv den Inhalt eines Ordners
	 * 
	 * @return Ergebnis des letzten Löschvorgangs
	 */
	public boolean rmr(File dir) {
	    
		// Deletes children depth first, so each subfolder is empty before its own delete; dir
		// itself is kept. The result reflects only the last delete: a failed first delete followed
		// by a successful last one still gives true, and an empty folder gives false.
		boolean erg = false;
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				rmr(f);
			}
			erg = f.delete();
		}
		return erg;
	}
}
