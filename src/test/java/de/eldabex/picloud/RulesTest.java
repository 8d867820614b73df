/*
 * Checks tools and FileOperations directly, without screens: padded config files, emptying
 * folders, status texts and types, encrypted credential files, the cloud list's sort order, names
 * kept inside their folders, and the timestamp rule that decides when to download and decrypt.
 */
package de.eldabex.picloud;

import static org.junit.Assert.*;

import de.eldabex.picloud.handle.FileOperations;
import de.eldabex.picloud.tools.tools;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import org.junit.Test;
import org.mrpdaemon.sec.encfs.EncFSOutputStream;
import org.mrpdaemon.sec.encfs.EncFSVolume;

public class RulesTest extends AppTest {
	final tools t = new tools();

	@Test
	public void configFilesFoldersAndNames() throws Exception {
		File cfg = sd("c.cfg");
		sd.mkdirs();
		t.ConfigWriter(cfg, new String[] { "2", "x" });
		// Two written fields come back padded to five with empty strings, and a missing file reads
		// as no fields.
		assertArrayEquals(new String[] { "2", "x", "", "", "" }, t.ConfigReader(cfg));
		assertEquals(0, t.ConfigReader(sd("none.cfg")).length);
		File dir = sd("r");
		store(new File(dir, "a"), "a");
		store(new File(dir, "sub/deeper/b"), "b");
		t.rmr(dir);
		// rmr empties the folder, nested folders too, but keeps the folder itself.
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
		assertEquals("401 Unauthorized", tools.GetStatusCode(401).toString());
		assertTrue(tools.GetStatusCode(999).toString().startsWith("Unbekannter Fehler"));
		assertEquals("gz", t.extension("a.tar.gz"));
		assertEquals("video/*", t.getType("flv"));
		assertEquals("text/*", t.getType("mp3"));
	}

	@Test
	public void credentialsStayEncryptedAndFollowTheNewVolume() throws Exception {
		File dir = sd("cfgvol"), db = new File(dir, "eldabex.db");
		dir.mkdirs();
		EncFSVolume vol = t.CryptConfig(dir, "pw");
		DavCreds one = new DavCreds("user1", "pass1");
		one.addEC("Share/", "sharepw", "Title", new byte[] { 1, 2 });
		t.saveAllToFile(db, new LinkedList<>(Arrays.asList(one, new DavCreds("user2", "pass2"))), vol);
		File other = new File(dir, "other.db"); // the same volume's second file: found by its name
		t.saveAllToFile(other, new LinkedList<>(Arrays.asList(new DavCreds("user0", "pass0"))), vol);
		// Neither saved file appears under its plain name, and no file in the folder shows a user
		// or password in plain bytes.
		assertFalse(db.exists());
		File[] saved = dir.listFiles();
		for (File f : saved) {
			String s = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			assertFalse(f.getName(), s.contains("user") || s.contains("pass"));
		}
		LinkedList<DavCreds> all = t.loadAllFromFile(db, vol);
		assertEquals(Arrays.asList("user1", "user2"), Arrays.asList(all.get(0).getDavName(), all.get(1).getDavName()));
		// The share key given as Share/ is found as share/; the encrypted bytes survive the round
		// trip, while getECString gives null.
		assertArrayEquals(new byte[] { 1, 2 }, all.get(0).getEC("share/").getEnc());
		assertNull(all.get(0).getECString("share/"));
		assertEquals(1, t.loadAllFromFile(other, vol).size());
		assertEquals("pass1", t.loadFromFile(db, "user1", vol).getDavPass());
		assertEquals("pass2", t.loadFromFile(db, "user2", vol).getDavPass());
		// An unknown user loads as null.
		assertNull(t.loadFromFile(db, "user9", vol));

		EncFSVolume again = t.CryptConfig(dir, "pw");
		t.saveAllToFile(db, new LinkedList<>(Arrays.asList(new DavCreds("user3", "pass3"))), again);
		// A volume made again in the same folder keeps the older files, and saving under it
		// replaces db's list with the one new entry.
		assertTrue(Arrays.asList(dir.listFiles()).containsAll(Arrays.asList(saved)));
		all = t.loadAllFromFile(db, again);
		assertEquals(1, all.size());
		assertEquals("user3", all.get(0).getDavName());
	}

	@Test
	public void currentFolderThenFoldersThenFilesByDecryptedName() {
		List<HashMap<String, Object>> l = new ArrayList<>();
		for (String r : new String[] { "file b.txt 1", "httpd/unix-directory zdir 2", "currdirectory cur 3",
				"file a.txt 4", "httpd/unix-directory adir 5" }) {
			String[] p = r.split(" ");
			HashMap<String, Object> m = new HashMap<>();
			m.put("type", p[0]);
			m.put("dname", p[1]);
			m.put("name", p[2]);
			l.add(m);
		}
		// currdirectory comes first, then directories, then files, each by dname; the name values
		// 1 to 5 do not set the order.
		Collections.sort(l, new CloudActivity.ComparatorValues());
		List<Object> names = new ArrayList<>();
		for (HashMap<String, Object> m : l)
			names.add(m.get("dname"));
		assertEquals(Arrays.asList("cur", "adir", "zdir", "a.txt", "b.txt"), names);
	}

	@Test
	public void deltreeKeepsVolumeConfigAndNamesStayInside() throws Exception {
		FileOperations op = new FileOperations(false);
		// EFile refuses names that climb out of their folder, in either name argument.
		assertThrows(IOException.class, () -> op.EFile("../x", "x", false));
		assertThrows(IOException.class, () -> op.EFile("x", "a/../../x", true));
		File d = sd("del");
		store(new File(d, "a"), "a");
		store(new File(d, "sub/b"), "b");
		store(new File(d, ".encfs6.xml"), "v");
		op.Deltree(d);
		// Deltree removes files and subfolders but keeps the volume config.
		assertEquals(Arrays.asList(".encfs6.xml"), Arrays.asList(d.list()));
	}

	@Test
	public void downloadsAndDecryptsOnlyWhenTimesDiffer() throws Exception {
		FileOperations op = new FileOperations(false);
		String tmp = sd("eldabex").getPath() + "/", down = sd("Download").getPath();
		op.setVar(tmp, down, "https://drive.cloud.example/", USER, PASS);
		put("f.txt", "one".getBytes());
		File c = new File(tmp + "cache/f.txt");
		// getFile gives true when it fetched into the cache and false when the cached copy's time
		// already matches; an old time set on the copy makes it fetch again, over old.
		assertTrue(op.getFile("f.txt", false));
		assertEquals("one", read(c));
		assertFalse(op.getFile("f.txt", false));
		store(c, "old");
		c.setLastModified(1000000000000L);
		assertTrue(op.getFile("f.txt", false));
		assertEquals("one", read(c));

		EncFSVolume vol = t.CryptConfig(new File(tmp), "pw");
		op.setVol(vol);
		File enc = new File(tmp + "cache/enc");
		try (OutputStream out = new EncFSOutputStream(vol, new FileOutputStream(enc))) {
			out.write("plain".getBytes());
		}
		File p = op.EFile("enc", "plain.txt", false);
		// EFile decrypts a cached file into tmp under its plain name.
		assertEquals(new File(tmp + "tmp/plain.txt"), p);
		assertEquals("plain", read(p));
		store(p, "from tmp");
		// With the tmp copy at the cached file's time, downloading copies that copy instead of
		// decrypting again, so its changed text arrives.
		p.setLastModified(enc.lastModified());
		op.EFile("enc", "plain.txt", true);
		assertEquals("from tmp", read(new File(down, "plain.txt")));
	}

	private static void store(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}
}
