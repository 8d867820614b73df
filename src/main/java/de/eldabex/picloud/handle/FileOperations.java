package de.eldabex.picloud.handle;

import android.content.ActivityNotFoundException;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;

import de.eldabex.picloud.CloudActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mrpdaemon.sec.encfs.EncFSCorruptDataException;
import org.mrpdaemon.sec.encfs.EncFSInputStream;
import org.mrpdaemon.sec.encfs.EncFSUnsupportedException;
import org.mrpdaemon.sec.encfs.EncFSVolume;

/**
 * Downloads files from a WebDAV server through Sardine and can decrypt them with an EncFSVolume
 * into local folders. setVar must run before FileAction, because it sets the folders and creates
 * the Sardine client; setVol supplies the volume used for decryption. In mode "0", FileAction
 * fetches the file into LOCALTMP/cache and, if FN differs from DFN, decrypts it into LOCALTMP/tmp.
 * In mode "1", it decrypts into DOWNDIR, or copies the raw file there when the names match.
 * getFile and EFile skip writing when the target's modification time already equals its source's,
 * and they stamp each output they write with that time.
 */
public class FileOperations extends CloudActivity {

	private Sardine				sardine;

	private EncFSVolume			vol;

	private String				DOWNDIR;
	private String				LOCALTMP;
	private String				ROOT;
	private boolean				sd;

	public void setLOCALTMP(String lOCALTMP) {
		LOCALTMP = lOCALTMP;
	}

	public void setROOT(String rOOT) {
		ROOT = rOOT;
	}

	public void setVol(EncFSVolume vol) {
		this.vol = vol;
	}

	public void setVar(String LOCALTMP, String DOWNDIR, String ROOT, String User, String Pass) {
		this.setDOWNDIR(DOWNDIR);
		this.setLOCALTMP(LOCALTMP);
		this.setROOT(ROOT);
		this.sardine = SardineFactory.begin(User, Pass);

	}

	private void setDOWNDIR(String lDOWNDIR) {
		DOWNDIR = lDOWNDIR;
	}

	public FileOperations(boolean sd) {
		this.sd = sd;
	}

	public boolean isSd() {
		return sd;
	}

	public void setSd(boolean lsd) {
		this.sd = lsd;
	}

	public void  FileAction(String which, String FN, String DFN) {
		System.out.println("Klasse FileAction");

		try {
			// Numbers other than 0 and 1 fall through and do nothing.
			switch (Integer.parseInt(which)) {
			case 0: // Herunterladen und öffnen
				System.out.println("Datei Öffnen");
				getFile(FN, false);
				// Equal names mean there is no separate plain name, so the cached file is used as
				// is.
				if (!FN.equalsIgnoreCase(DFN)) {
					System.out.println("Datei Entschlüsseln");
					EFile(FN, DFN, false);
				}
				break;

			case 1: // Herunterladen
				System.out.println("Datei Herunterladen");
				if (!FN.equalsIgnoreCase(DFN)) {
					System.out.println("Datei Herunterladen und Entschlüsseln");
					getFile(FN, false);
					EFile(FN, DFN, true);
				} else {
					System.out.println("Nur Datei Herunterladen");
					getFile(FN, true);
				}
				break;
			}

		} catch (EncFSCorruptDataException e) {
			e.printStackTrace();
		} catch (EncFSUnsupportedException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public boolean getFile(String fileName, boolean dest) {
		System.out.println("Klasse getFile");
		try {
			boolean Download = false;
			// required zur bestimmung der letzten änderung
			DavResource dav = sardine.list(ROOT + fileName.replace(" ", "%20")).get(0);
			File destDir;
			if (dest == false) {
				// The volume config file goes straight into LOCALTMP, while every other file goes
				// into its cache subfolder.
				if (!(fileName.equalsIgnoreCase(".encfs6.xml"))) {
					destDir = new File(LOCALTMP + "cache/");
				} else
					destDir = new File(LOCALTMP);
			} else {
				destDir = new File(DOWNDIR);
			}
			if (!destDir.exists()) { // verzeichnis erstellen
				destDir.mkdirs();
			}
			// checkName throws on any ".." segment; the catch below then makes the method return
			// false.
			File outputFile = new File(destDir + "/" + checkName(fileName));
			// A download happens only when the local copy is missing or its timestamp differs from
			// the server's.
			if (!outputFile.exists() || (outputFile.lastModified() != dav.getModified().getTime())) {
				InputStream fis = sardine.get(ROOT + fileName.replace(" ", "%20"));
				FileOutputStream fos = new FileOutputStream(outputFile);
				int byteread = 0;
				byte[] buffer = new byte[1444];
				while ((byteread = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, byteread);
				}
				fis.close();
				fos.close();
				// Copying the server time onto the file lets the next call see it as current and
				// skip the download.
				outputFile.setLastModified(dav.getModified().getTime());
				Download = true;
			} else
				System.out.println("Daten sind Aktuell");
			// True means bytes were fetched; false means the copy was already current or an
			// IOException occurred.
			return Download;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Boolean Deltree(File f) {
		System.out.println("Klasse Deltree");
		boolean ret = true;
		// Null from listFiles (not a directory, or unreadable) returns true and deletes nothing.
		if (f.listFiles() != null) {
			for (File file : f.listFiles()) {
				if (file.isDirectory()) {
					// Subdirectories are emptied first, so the delete below can remove them.
					ret &= Deltree(file);
				}
				// Files named .encfs6.xml (ignoring case) are kept at every level.
				if (!(file.getName().equalsIgnoreCase(".encfs6.xml"))) {
					System.out.println("Lösche: " + file.getName());
					ret &= file.delete();
				}
			}
			// The result of deleting f itself is not folded into the return value.
			f.delete();
		}
		return ret;
	}

	private static String checkName(String name) throws IOException {
		// "a/../b" throws because one segment is exactly "..", while "a..b" passes, since only
		// whole segments are compared.
		for (String part : name.split("/")) {
			if (part.equals("..")) {
				throw new IOException("Ungültiger Dateiname: " + name);
			}
		}
		return name;
	}

	public File EFile(String crypted, String dfileName, boolean dest) throws EncFSCorruptDataException, EncFSUnsupportedException, IOException {
		checkName(crypted);
		checkName(dfileName);
		File destDir;
		if (dest == false)
			destDir = new File(LOCALTMP + "tmp");
		else
			destDir = new File(DOWNDIR);

		if (!destDir.exists()) { // verzeichnis erstellen
			destDir.mkdirs();
		}
		File outputFile = new File(destDir + "/" + dfileName);

		File outputFile2;
		// outputFile2 is the copy in the other folder: DOWNDIR when decrypting to tmp, and tmp
		// when decrypting to DOWNDIR.
		if (destDir.getAbsolutePath().endsWith("tmp"))
			outputFile2 = new File(DOWNDIR + "/" + dfileName);
		else
			outputFile2 = new File(LOCALTMP + "tmp/" + dfileName);
		// The cached encrypted file's timestamp is the freshness reference, so a decrypted file
		// stamped with it is skipped.
		if (!outputFile.exists() || (outputFile.lastModified() != new File(LOCALTMP + "cache/" + crypted).lastModified())) {
			// If the other folder already has a copy with the same timestamp, it is copied rather
			// than decrypted again.
			if (!(outputFile2.exists() && (outputFile2.lastModified() == new File(LOCALTMP + "cache/" + crypted).lastModified()))) {
				// dekodierung
				InputStream eis = new EncFSInputStream(this.vol, new FileInputStream(LOCALTMP + "cache/" + crypted));
				FileOutputStream fos = new FileOutputStream(outputFile);
				int byteread = 0;
				byte[] buffer = new byte[4096];
				while ((byteread = eis.read(buffer)) != -1) {
					fos.write(buffer, 0, byteread);
				}
				eis.close();
				fos.close();
				// Stamping with the cache file's time makes the checks above match on the next
				// call.
				outputFile.setLastModified(new File(LOCALTMP + "cache/" + crypted).lastModified());
			} else {
				// bereits entschlüsselte Kopie vorhanden, nur einkopieren
				InputStream fis = new FileInputStream(outputFile2);
				FileOutputStream fos = new FileOutputStream(outputFile);
				int byteread = 0;
				byte[] buffer = new byte[1444];
				while ((byteread = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, byteread);
				}
				fis.close();
				fos.close();
				// Takes over the source copy's time, which equals the cache file's time by the
				// check above.
				outputFile.setLastModified(outputFile2.lastModified());
			}
		} else
			System.out.println("nicht entschlüsselt");
		return outputFile;
	}

}
