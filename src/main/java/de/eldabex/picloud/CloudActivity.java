/*
 * Browses a WebDAV server through the Sardine client and shows one folder at a time as a list,
 * decoding EncFS-encrypted names once a volume is unlocked. Listing runs in DavTask: it calls ls
 * to fetch the resources and, when a folder holds the EncFS config, downloads a local copy of it,
 * then tries to open an EncFSVolume from a stored key or an entered password, and mapFiles builds
 * the sorted list on the UI thread. Clicks, the back key and goCloudRoot change CLOUD and dept,
 * then post a delayed message to handler; handler asks for a password through InputPassword when
 * needed and starts a new DavTask. Opening or downloading a file runs in doAction through
 * FileOperations. CLOUD, Freigabe, vol, ePASS and credentials are mutable state shared by all
 * these paths, and whether the local config copy exists decides if an unlock is attempted.
 */
package de.eldabex.picloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;
import com.googlecode.sardine.impl.SardineException;

import de.eldabex.picloud.handle.FileOperations;
import de.eldabex.picloud.tools.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.mrpdaemon.sec.encfs.EncFSChecksumException;
import org.mrpdaemon.sec.encfs.EncFSCorruptDataException;
import org.mrpdaemon.sec.encfs.EncFSCrypto;
import org.mrpdaemon.sec.encfs.EncFSInvalidConfigException;
import org.mrpdaemon.sec.encfs.EncFSInvalidPasswordException;
import org.mrpdaemon.sec.encfs.EncFSUnsupportedException;
import org.mrpdaemon.sec.encfs.EncFSVolume;

public class CloudActivity extends Activity {

	/**
	 * Assigned in initVariable and read by createFunctionDialog for its labels; being static, it
	 * is shared by every instance of the activity.
	 */
	static Resources localResources = null;
	/**
	 * Local working folder on external storage, with cache/ and tmp/ subfolders for downloaded and
	 * decrypted files. Only sdCheck sets it, so it stays null when storage is not mounted.
	 */
	private String LOCALTMP;
	private ListView mFileDirList;
	/**
	 * Indexed as 0 for the back row, 1 for folders and 2 for files by mapFiles.
	 */
	private int[] Icons;
	private boolean noSD = true;
	/**
	 * Set by ls when the server answers with an error status; DavTask reads it once to fall back
	 * to Freigabe at depth 1 and then clears it.
	 */
	private boolean error = false;
	private String sdKarte;
	/**
	 * Rows with the keys picture, type, name (remote name) and dname (decoded name, or the remote
	 * name). After sorting, index 0 is the row for the listed folder itself.
	 */
	private ArrayList<HashMap<String, Object>> recordItem;
	/**
	 * True once the user chose to store the EncFS password; saveCreds and DavTask only write it to
	 * credFile while this is set.
	 */
	private boolean SAVE = false;
	private boolean askForDownload = true;
	/**
	 * Index into recordItem of the row last clicked or long-clicked; doAction, changeDirectory and
	 * the function dialog all read the row at this index.
	 */
	private int mPresentDown = 0;
	/**
	 * Number of folder levels CLOUD lies below CLOUDROOT; zero at the root.
	 */
	private int dept = 0;
	/**
	 * Current folder URL, ending in "/". It is compared with CLOUDROOT ignoring case to detect the
	 * root.
	 */
	private String CLOUD = "https://drive.cloud.example/";
	private String CLOUDROOT = "https://drive.cloud.example/";
	private String USER;
	private Sardine DRIVE;
	/**
	 * Result of the last successful listing. mapFiles treats its first element as the listed
	 * folder itself.
	 */
	private List<DavResource> resources = null;
	private static final int menuInfo = 0;
	private static final int menuLeeren = 1;
	private static final int menuBeenden = 2;
	/**
	 * Credential store, read and written through tools with cfgvol as the key.
	 */
	private File credFile = new File(Environment.getExternalStorageDirectory()
			.getPath() + "/eldabex/config/eldabex.db");
	private DavCreds credentials;
	private String PASS;
	/**
	 * EncFS password of the current share; an empty string means none is known yet.
	 */
	private String ePASS = "";
	/**
	 * Name of the EncFS config file that ls looks for and mapFiles hides.
	 */
	private String VERSION = ".encfs6.xml";
	/**
	 * Local copy of the current share's EncFS config. Its existence, not its content, triggers the
	 * unlock steps in handler, DavTask and onCreate.
	 */
	private File encfsConfigFile;
	/**
	 * Action chosen for the file row, passed to FileAction as a decimal string; 0 opens the file
	 * after the action.
	 */
	private int select;
	/**
	 * URL of the folder in which ls found the EncFS config; it is the key for this share's entry
	 * in credentials.
	 */
	private String Freigabe;
	/**
	 * Master password typed in the save dialog; an empty value makes InputPassword encrypt
	 * credFile with the device ID instead.
	 */
	private String masterpass = "";
	/**
	 * Settings read from ConfigFile. Index 0 records the credential encryption mode ("1" device
	 * ID, "2" master password); index 3 holds "true" or "false" and drives askForDownload and the
	 * save-password warning.
	 */
	private String[] cfg;
	/**
	 * Choice in the encryption method dialog; -1 means nothing picked, and only 1 opens the master
	 * password dialog.
	 */
	private int selected = -1;
	private File ConfigFile = new File(Environment.getExternalStorageDirectory()
			.getPath() + "/eldabex/config/eldabex.cfg");
	private boolean isFile;
	private tools t;
	private FileOperations op;
	/**
	 * Unlocked EncFS volume of the current share, or null. cfgvol is a separate volume used only
	 * to encrypt credFile.
	 */
	private EncFSVolume vol;
	private EncFSVolume cfgvol;
	private TextView Titel;
	private MyOwnClickListener listener;
	private ProgressDialog progdialog;
	private InputPassword IP;
	private doAction da;

	/**
	 * Runs the chosen FileOperations action on the row at mPresentDown off the UI thread; the
	 * screen stays locked and the progress dialog shows from onPreExecute to onPostExecute.
	 */
	private class doAction extends AsyncTask<String, Integer, Boolean> {

		@SuppressLint("DefaultLocale")
		protected Boolean doInBackground(String... params) {
			// Stops when the decoded name resolves outside LOCALTMP/tmp/; for example, dname
			// "../cache/x" yields false and no file is fetched.
			if (!isInsideFolder(new File(LOCALTMP + "tmp/"),
					(String) recordItem.get(mPresentDown).get("dname"))) {
				return false;
			}
			// Refreshes the paths and login in op, because CLOUD may have changed since op was
			// last set.
			op.setVar(LOCALTMP, sdKarte + Environment.DIRECTORY_DOWNLOADS, CLOUD, USER, PASS);
			op.FileAction(Integer.toString(select),
					(String) recordItem.get(mPresentDown).get("name"),
					(String) recordItem.get(mPresentDown).get("dname"));
			if (select == 0) {
				// Dateien ohne Verschlüsselung bleiben im Cache, entschlüsselte liegen in tmp/
				String dname = (String) recordItem.get(mPresentDown).get("dname");
				// Plain files keep their remote name and stay in cache/, decrypted files sit under
				// their decoded name in tmp/; e.g. name "a.pdf" equal to dname gives LOCALTMP +
				// "cache/a.pdf".
				File f = new File(LOCALTMP + (dname.equals(recordItem.get(mPresentDown).get("name")) ? "cache/" : "tmp/") + dname);
				try {
					Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
					String extension = t.extension(f.getName());
					// The extension is lowercased for the platform MIME lookup; when that knows no
					// type, tools supplies one from the extension.
					String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							extension.toLowerCase(Locale.getDefault()));
					if (mimetype == null) {
						mimetype = t.getType(extension);
					}
					myIntent.setDataAndType(Uri.fromFile(f), mimetype);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
				} catch (ActivityNotFoundException e) {
					System.out.println("keine Aktivität gefunden");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		/**
		 * The result is not checked, so the screen is unlocked and the dialog dismissed even when
		 * the name check failed.
		 */
		protected void onPostExecute(Boolean result) {
			t.unLockScreen(CloudActivity.this);
			progdialog.dismiss();
			super.onPostExecute(result);
		}

		protected void onPreExecute() {
			t.LockScreen(CloudActivity.this);
			progdialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * Compares canonical paths so ".." segments and links are resolved first; the separator added
	 * to the base keeps a sibling such as "tmp2" from matching "tmp". A null name or an
	 * IOException gives false.
	 */
	private static boolean isInsideFolder(File base, String name) {
		if (name == null)
			return false;
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return new File(base, name).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: LOCALTMP and encfsConfigFile used below are only set here.
		sdCheck();
		this.op = new FileOperations(this.noSD);
		this.t = new tools();
		t.LockScreen(this);
		this.IP = new InputPassword(this);
		// State comes from one of three places: a saved instance (rotation or restart), login
		// extras in the intent, or neither, which quits.
		if (savedInstanceState != null) {
			this.USER = savedInstanceState.getString("user");
			this.PASS = savedInstanceState.getString("pass");
			this.CLOUD = savedInstanceState.getString("cloud");
			this.dept = savedInstanceState.getInt("dept");
			this.Freigabe = savedInstanceState.getString("Freigabe");
			if (savedInstanceState.getByteArray("vol") != null) {
				// The volume is rebuilt from the password key bytes saved in onSaveInstanceState,
				// so no password prompt is needed.
				this.vol = t.makeVol(new File(LOCALTMP), savedInstanceState.getByteArray("vol"));
				this.op.setVol(this.vol);
				this.op.setVar(LOCALTMP, sdKarte + Environment.DIRECTORY_DOWNLOADS, CLOUD, USER, PASS);
			}
			if (savedInstanceState.getByteArray("cfgvol") != null)
				this.cfgvol = t.makeVol(new File(ConfigFile.getParent()),
						savedInstanceState.getByteArray("cfgvol"));
		} else if (getIntent().getExtras() != null) {
			// A fresh login deletes any old config copy so that the first listing decides again
			// whether the share is encrypted.
			if (this.encfsConfigFile.exists())
				this.encfsConfigFile.delete();
			Bundle b = getIntent().getExtras();
			USER = b.getString("user");
			PASS = b.getString("pass");
			this.cfgvol = t.makeVol(new File(ConfigFile.getParent()), b.getByteArray("cfgvol"));
		} else {
			if (this.encfsConfigFile.exists())
				this.encfsConfigFile.delete();
			tools.quit(this);
		}
		setContentView(R.layout.server);
		initVariable();
		// May return null when nothing is stored for USER; the fallbacks below then create an
		// empty DavCreds.
		credentials = t.loadFromFile(this.credFile, USER, this.cfgvol);
		listener = new MyOwnClickListener(this, credentials, credFile, cfgvol, USER);
		listener.setFreigabe(Freigabe);
		this.Titel = (TextView) findViewById(R.id.Title);
		this.Titel.setOnClickListener(listener);
		if (credentials != null && credentials.getEC(Freigabe) != null && credentials.getEC(Freigabe).getTitel() != null)
			this.Titel.setText(credentials.getEC(Freigabe).getTitel());
		if (SAVE && credentials == null)
			credentials = new DavCreds(USER, PASS);
		else if (credentials == null) {
			credentials = new DavCreds(USER);
		}
		// This progress dialog is created once and reused by every later DavTask and doAction.
		progdialog = ProgressDialog.show(CloudActivity.this, "Entschlüsselung", "Bitte Warten...",
				true);
		// showIP may set ePASS at once from stored credentials or open a dialog that sets it
		// later; makeVol uses whatever ePASS holds at this point.
		if (ePASS == "" && vol == null && encfsConfigFile.exists()) {
			IP.showIP();
			this.vol = t.makeVol(new File(LOCALTMP), ePASS);
			this.op.setVol(this.vol);
			this.op.setVar(LOCALTMP, sdKarte + Environment.DIRECTORY_DOWNLOADS, CLOUD, USER, PASS);

		}

		t.unLockScreen(CloudActivity.this);
		// The first listing runs through cThread, which waits for its DavTask off the UI thread.
		new cThread().start();
	}

	public void initVariable() {
		mFileDirList = (ListView) findViewById(R.id.List);
		this.Icons = new int[] { R.drawable.back, R.drawable.dir, R.drawable.doc };
		localResources = getResources();
		// askForDownload follows cfg[3] only when the reader returned more than one entry;
		// otherwise it keeps its default of true.
		this.cfg = t.ConfigReader(this.ConfigFile);
		if (this.cfg.length > 1) {
			if (this.cfg[3].equalsIgnoreCase("true"))
				this.askForDownload = true;
			else
				this.askForDownload = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Resources localResources = getResources();
		menu.add(0, menuInfo, 1, localResources.getString(R.string.txt_Info)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, menuLeeren, 2, "Cache Leeren").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, menuBeenden, 3, localResources.getString(R.string.txt_Beenden)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case menuInfo:
				Intent intent = new Intent();
				intent.setClass(this, InfoActivity.class);
				startActivity(intent);
				break;
			case menuLeeren:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Cache leeren");
				alert
						.setMessage("Wollen sie ihren Cache wirklich leeren?\nTemporär gespeicherte Dateien werden hierbei gelöscht und bei erneuter Anforderung neu heruntergeladen.");
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Emptying the cache also brings back the download warning, since
						// askForDownload is reset.
						op.Deltree(new File(LOCALTMP + "cache/"));
						askForDownload = true;
					}
				});
				alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alert.show();
				break;
			case menuBeenden:
				t.dialog(this);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Deviceabfrage um zentrale Verzeichnisse herauszufinden
	private void sdCheck() {
		// Only a mounted card sets the paths; otherwise noSD stays true and LOCALTMP and
		// encfsConfigFile stay null.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			this.sdKarte = Environment.getExternalStorageDirectory().getPath() + "/";
			this.noSD = false;
			this.LOCALTMP = sdKarte + "eldabex/";
			this.encfsConfigFile = new File(LOCALTMP + VERSION);
		}
	}

	/**
	 * Lists ROOT into resources. When an entry name ends with VERSION, ROOT becomes Freigabe and,
	 * if no local copy exists, the config is downloaded into LOCALTMP. An error status only sets
	 * error; on other IO errors resources keeps the previous listing.
	 */
	public void ls(Sardine drive, String ROOT) {
		try {
			resources = drive.list(ROOT);
			for (DavResource dv : resources) {
				if (dv.getName().endsWith(VERSION)) {
					this.Freigabe = ROOT;
					if (!this.encfsConfigFile.exists()) {
						this.op
								.setVar(LOCALTMP, sdKarte + Environment.DIRECTORY_DOWNLOADS,
										ROOT, USER, PASS);
						this.op.getFile(VERSION, false);
						this.op.setLOCALTMP(LOCALTMP);
						if (credentials != null) {
							credentials.getEC(Freigabe);
						}
					}
				}
			}
		} catch (SardineException e) {
			int status = e.getStatusCode();
			System.out.println(status);
			this.error = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds recordItem from resources: the first resource becomes the back row, folders are
	 * recognised by the content type "httpd/unix-directory", and entries with no content type or
	 * another type become files. The config file itself is skipped, then rows are sorted and bound
	 * to the list.
	 */
	public void mapFiles() {
		if (resources == null)
			return;
		recordItem = new ArrayList<HashMap<String, Object>>();
		int count = 0;
		for (final DavResource res : resources) {
			boolean plain = false;
			if (!res.getName().equals(VERSION)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The first resource is the listed folder; its row keeps even an undecodable name
				// so the way up stays available.
				if (count == 0) {
					count++;
					map.put("picture", Icons[0]);
					map.put("type", "currdirectory");
					map.put("name", res.getName());
					if (this.vol != null)
						try {
							map.put("dname", EncFSCrypto.decodeName(vol, res.getName(), res.getPath()));
						} catch (EncFSCorruptDataException e) {
							map.put("dname", res.getName());
						} catch (EncFSChecksumException e) {
							map.put("dname", res.getName());
						}
					else
						map.put("dname", res.getName());
				} else if (res.getContentType() == null) {
					map.put("picture", Icons[2]);
					map.put("type", "file");
					map.put("name", res.getName());
					if (vol != null)
						try {
							map.put("dname", EncFSCrypto.decodeName(vol, res.getName(), res.getPath()));
						} catch (EncFSCorruptDataException e) {
							map.put("dname", res.getName());
							plain = true;
						} catch (EncFSChecksumException e) {
							map.put("dname", res.getName());
							plain = true;
						}
					else
						map.put("dname", res.getName());
				} else if (res.getContentType().equalsIgnoreCase("httpd/unix-directory")) {
					map.put("picture", Icons[1]);
					map.put("type", "httpd/unix-directory");
					map.put("name", res.getName());
					if (vol != null)
						try {
							map.put("dname", EncFSCrypto.decodeName(vol, res.getName(), res.getPath()));
						} catch (EncFSCorruptDataException e) {
							map.put("dname", res.getName());
							plain = true;
						} catch (EncFSChecksumException e) {
							map.put("dname", res.getName());
							plain = true;
						}
					else
						map.put("dname", res.getName());
				} else {
					map.put("picture", Icons[2]);
					map.put("type", "file");
					map.put("name", res.getName());
					if (vol != null)
						try {
							map.put("dname", EncFSCrypto.decodeName(vol, res.getName(), res.getPath()));
						} catch (EncFSCorruptDataException e) {
							map.put("dname", res.getName());
							plain = true;
						} catch (EncFSChecksumException e) {
							map.put("dname", res.getName());
							plain = true;
						}
					else
						map.put("dname", res.getName());
				}
				// With a volume, names that fail to decode are left out; e.g. a plain "notes.txt"
				// stored in an encrypted share does not appear.
				if (!plain)
					recordItem.add(map);
			}
		}
		Collections.sort(recordItem, new ComparatorValues());
		SimpleAdapter adapter;
		// The decoded name is shown only while a volume is open; otherwise the raw remote name is
		// shown.
		if (vol != null)
			adapter = new SimpleAdapter(this, recordItem, R.layout.item,
					new String[] { "picture", "dname" }, new int[] { R.id.server_picture,
							R.id.server_text });
		else
			adapter = new SimpleAdapter(this, recordItem, R.layout.item,
					new String[] { "picture", "name" }, new int[] { R.id.server_picture,
							R.id.server_text });
		mFileDirList.setAdapter(adapter);
		mFileDirList.setOnItemClickListener(new ClickListener());
		mFileDirList.setOnItemLongClickListener(new LongClickListener());
	}

	/**
	 * Files get Open and Download. Folders below the root get only Open; at the root, a folder
	 * that has a stored entry under CLOUD + name + "/" also gets the password delete item, e.g.
	 * CLOUDROOT + "share/".
	 */
	public Dialog createFunctionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] labels = { localResources.getString(R.string.txt_Open),
				localResources.getString(R.string.txt_Down) };
		if (!this.isFile) {
			if (!CLOUD.equalsIgnoreCase(CLOUDROOT)) {
				String[] open = { localResources.getString(R.string.txt_Open) };
				labels = open;
			} else {
				if (this.credentials
						.getEC((CLOUD + this.recordItem.get(this.mPresentDown).get("name")
								.toString()) + "/") != null) {
					String[] openandDelete = { localResources.getString(R.string.txt_Open),
							"Passwort löschen" };
					labels = openandDelete;
				}
			}
		}
		final String[] offered = labels;
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("Deleting");
				// The delete item only acts at depth 0; it clears the stored password and key,
				// drops the volume, rewrites credFile, reloads it and removes the config copy.
				if (dept == 0 && offered[which].equals("Passwort löschen")) {
					credentials
							.getEC((CLOUD + recordItem.get(mPresentDown).get("name").toString()) + "/")
							.setPass("");
					credentials
							.getEC((CLOUD + recordItem.get(mPresentDown).get("name").toString()) + "/")
							.setEnc(null);
					vol = null;
					SAVE = false;
					cfg[3] = "false";
					saveCreds(credFile);
					credentials = t.loadFromFile(credFile, USER, cfgvol);
					System.out.println("gelöscht");
					if (encfsConfigFile.exists())
						encfsConfigFile.delete();
				} else {
					// which doubles as the FileAction code: 0 opens, 1 downloads.
					select = which;
					if (askForDownload) {
						AlertDialog.Builder alert = new AlertDialog.Builder(CloudActivity.this);
						alert.setTitle("Hinweis");
						alert
								.setMessage("Die Angeforderte Datei wird unverschlüsselt in ihrem Download Verzeichnis gespeichert");
						final CheckBox check = new CheckBox(CloudActivity.this);
						check.setText("Nicht erneut Fragen");
						check.setTextColor(Color.WHITE);
						LinearLayout linearLayout = new LinearLayout(CloudActivity.this);
						linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						linearLayout.addView(check);
						alert.setView(linearLayout);
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Ticking the box turns the warning off until the cache is
								// cleared.
								askForDownload = !check.isChecked();
								da = new doAction();
								da.execute("");
							}

						});
						alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						alert.show();
					} else {
						da = new doAction();
						da.execute("");
					}
				}
			}
		});
		return builder.create();
	}

	/**
	 * Resets the location and all encryption state of the share, then posts to handler after 500
	 * ms, which lists the root again.
	 */
	public void goCloudRoot() {
		this.CLOUD = CLOUDROOT;
		this.ePASS = "";
		this.encfsConfigFile.delete();
		this.vol = null;
		this.Freigabe = null;
		this.dept = 0;
		Message msg = new Message();
		handler.sendMessageDelayed(msg, 500);
	}

	public void changeDirectory() {

		// Row 0 with dept above 0 goes one level up; a folder row further down goes one level
		// deeper. File rows change neither.
		String sel = (String) this.recordItem.get(this.mPresentDown).get("name");
		if (this.mPresentDown == 0 && this.dept > 0) {
			this.dept--;
			// Removes the trailing "sel/" from CLOUD. Pattern.quote makes regex characters in the
			// name literal and "$" ties the match to the end; e.g. root + "a/b/" with sel "b"
			// becomes root + "a/" and dept goes from 2 to 1.
			this.CLOUD = this.CLOUD.replaceFirst(Pattern.quote(sel + "/") + "$", "");
		} else if ((this.recordItem.get(this.mPresentDown).get("type").toString()
				.equalsIgnoreCase("httpd/unix-directory"))
				&& this.mPresentDown > 0) {
			this.dept++;
			this.CLOUD = this.CLOUD + sel + "/";
		}
		// Going back up to the root also drops the volume and the password of the share just left.
		if (this.CLOUD.equalsIgnoreCase(this.CLOUDROOT)) {
			goCloudRoot();
		}
		// Recomputes a depth of 0 below the root by counting slashes after CLOUDROOT; e.g.
		// CLOUDROOT + "a/b/" gives 2.
		if (dept == 0 && !this.CLOUD.equalsIgnoreCase(this.CLOUDROOT)) {
			for (int i = this.CLOUDROOT.length(); i < CLOUD.length(); i++) {
				if (CLOUD.charAt(i) == '/')
					dept++;
			}
		}
		Message msg = new Message();

		// Listing happens in handler, reached after 500 ms.
		handler.sendMessageDelayed(msg, 500);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back at the root clears the login and quits; anywhere else it acts like a click on
			// row 0 and goes up one level.
			if (this.CLOUD.equalsIgnoreCase(this.CLOUDROOT)) {
				PASS = "";
				USER = "";
				tools.quit(this);
			} else {
				mPresentDown = 0;
				changeDirectory();
			}
		}
		return false;
	}

	class ClickListener implements OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mPresentDown = position;
			// A file row opens directly with action 0; the download warning is not shown on this
			// path.
			if (recordItem.get(mPresentDown).get("type").toString().equalsIgnoreCase("file")) {
				select = 0;
				da = new doAction();
				da.execute("");
			} else {
				changeDirectory();
			}
		}
	}

	class LongClickListener implements OnItemLongClickListener {

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			mPresentDown = position;
			// isFile tells createFunctionDialog which labels to offer for this row.
			if (recordItem.get(mPresentDown).get("type").toString().equalsIgnoreCase("file"))
				isFile = true;
			else
				isFile = false;
			Dialog d = createFunctionDialog();
			d.show();
			return false;
		}
	}

	/**
	 * Orders the back row first, then folders, then files, each group ascending by dname. It never
	 * returns 0; for equal names it returns -1.
	 */
	public static final class ComparatorValues implements Comparator<HashMap<String, Object>> {

		public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			int result;
			String type1 = (String) object1.get("type");
			String type2 = (String) object2.get("type");
			String name1 = (String) object1.get("dname");
			String name2 = (String) object2.get("dname");
			// Only when neither row is the back row are types and names compared.
			if (!type1.equals("currdirectory") && !type2.equals("currdirectory")) {
				if (type1.equals("httpd/unix-directory") && type2.equals("httpd/unix-directory")) {
					if (name1.compareTo(name2) > 0)
						result = 1;
					else
						result = -1;
				} else if (!type1.equals("httpd/unix-directory")
						&& !type2.equals("httpd/unix-directory")) {
					if (name1.compareTo(name2) > 0)
						result = 1;
					else
						result = -1;
				} else if (type1.equals("httpd/unix-directory"))
					result = -1;
				else
					result = 1;
			} // Das Root Verzeichnis muss immer an die ersten Stelle sein.
			else if (type1.equals("currdirectory"))
				result = -1;
			else
				result = 1;
			return result;
		}

	}

	/**
	 * Loads every stored account, and for USER's entries keeps the password and volume key only on
	 * the entry for Freigabe while SAVE is set, clearing all of that user's other entries. When no
	 * entry matched and SAVE is set, a new one is added. Other users' entries are written back
	 * unchanged.
	 */
	public void saveCreds(File f) {
		System.out.println("SaveCreds");
		boolean foundec = false;
		LinkedList<DavCreds> creds = t.loadAllFromFile(f, cfgvol);
		for (int i = 0; i < creds.size(); i++) {
			if (creds.get(i).getDavName().equalsIgnoreCase(this.USER)) {
				System.out.println("Username gefunden");
				for (int j = 0; j < creds.get(i).getSize(); j++) {
					if (creds.get(i).getEC(j).getName().equalsIgnoreCase(Freigabe) && this.SAVE) {
						foundec = true;
						creds.get(i).getEC(j).setPass(this.ePASS);
						creds.get(i).getEC(j).setEnc(null);
						if (vol != null)
							creds.get(i).getEC(j).setEnc(vol.getPasswordKey());
					} else {
						creds.get(i).getEC(j).setPass("");
						creds.get(i).getEC(j).setEnc(null);
					}
				}
				if (!foundec && this.SAVE) {
					creds.get(i).addEC(Freigabe, this.ePASS, Freigabe, this.vol.getPasswordKey());
				}
			}

		}
		// The whole list is written back encrypted with cfgvol.
		t.saveAllToFile(this.credFile, creds, cfgvol);
	}

	/**
	 * Runs on the UI thread for every posted navigation message. Below the root without a volume,
	 * it runs one DavTask and waits for it with get, so the config copy and Freigabe are current
	 * before choosing a password source: the stored password, a reload of credFile for a stored
	 * key, or the prompt.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			System.out.println("HAndler");
			if (vol == null && !CLOUD.equalsIgnoreCase(CLOUDROOT)) {
				DavTask DT = new DavTask();
				DT.execute("");
				try {
					DT.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				if (encfsConfigFile.exists() && vol == null
						&& (!ePASS.equalsIgnoreCase("") || credentials != null)) {

					if (credentials.getEC(Freigabe) != null) {
						if (!credentials.getEC(Freigabe).getPass().equalsIgnoreCase(""))
							ePASS = credentials.getEC(Freigabe).getPass();
						else {
							if (credentials.getEC(Freigabe).getEnc() == null && credFile.exists()) {
								credentials = t.loadFromFile(credFile, USER, cfgvol);
								if (credentials.getEC(Freigabe).getEnc() == null)
									IP.showIP();
							} else
								IP.showIP();
						}
					} else {
						IP.showIP();
					}
				}
			}
			// A second DavTask does the listing and any unlock; it is not waited for.
			DavTask DT = new DavTask();
			DT.execute("");
			if (!CLOUD.equalsIgnoreCase(CLOUDROOT)
					&& credentials.getEC(Freigabe) != null) {
				if (credentials.getEC(Freigabe).getTitel() != null)
					Titel.setText(credentials.getEC(Freigabe).getTitel());
				else
					Titel.setText(Freigabe);
				// A caption edited through the title listener is stored on the share's entry,
				// saved to credFile and shown.
				if (listener.changed()) {
					credentials.getEC(Freigabe).setTitel(listener.getCaption());
					saveCreds(credFile);
					listener.setchanged(false);
					Titel.setText(listener.getCaption());
				}
			}
			else if(CLOUD.equalsIgnoreCase(CLOUDROOT)){
				Titel.setText("Cloud Drive");
			}
				
			listener.setFreigabe(Freigabe);

		}
	};

	/**
	 * Starts the first listing from a worker thread and waits there for it to finish.
	 */
	class cThread extends Thread {

		public void run() {

			super.run();

			DavTask DT = new DavTask();
			DT.execute("");
			try {
				DT.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Gets the EncFS password of Freigabe, either from credFile or from a non-cancelable dialog
	 * whose checkbox can store it.
	 */
	public class InputPassword {
		CloudActivity context;

		InputPassword(CloudActivity ca) {
			this.context = ca;
		}

		private void showIP() {
			System.out.println("ShowIP");
			if (cfgvol != null)
				credentials = t.loadFromFile(credFile, USER, cfgvol);
			// A stored non-empty password is used at once and handler is posted again to unlock
			// with it.
			if (credentials != null && credentials.getEC(Freigabe) != null
					&& !credentials.getEC(Freigabe).getPass().equalsIgnoreCase("")) {
				ePASS = credentials.getEC(Freigabe).getPass();
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 500);
			}

			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setCancelable(false);
				alert.setTitle("Entschlüsselungspasswort");
				// Java drops trailing empty strings, so a Freigabe of ".../share/" shows "share".
				String[] s = Freigabe.split("/");
				alert.setMessage("Geben sie das Passwort für " + s[s.length - 1] + " ein.");

				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				final CheckBox check = new CheckBox(context);
				check.setText("Passwort Speichern");
				check.setTextColor(Color.WHITE);

				// The warning chain (confirm, pick device ID or master password, enter master
				// password) is attached only while cfg[3] is "false" and only opens when credFile
				// does not exist yet.
				if (cfg[3].equalsIgnoreCase("false")) {
					check.setOnClickListener(new OnClickListener() {
						public void onClick(View paramView) {
							if (check.isChecked() && !credFile.exists()) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										CloudActivity.this);
								alert
										.setTitle("Wichtig!")
										.setCancelable(false)
										.setMessage(
												"Das Speichern Ihrer Zugangsdaten kann bei verlust Ihres Mobiltelefons ein Sicherheitsrisiko darstellen.\n\nSind sie sich sicher?");

								alert.setPositiveButton("Speichern",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
												CharSequence[] items = {
														"Gerätekennung", "Master-Passwort" };
												check.setChecked(true);
												AlertDialog.Builder alert = new AlertDialog.Builder(
														CloudActivity.this);
												alert
														.setTitle(
																"Wie möchten Sie die Zugangsdaten verschlüsseln?")
														.setCancelable(false)
														.setSingleChoiceItems(items, -1,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int item) {
																		selected = item;
																	}
																});
												alert
														.setPositiveButton(
																"Speichern",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		if (selected == 1) {
																			Activity context = CloudActivity.this;
																			final EditText input = new EditText(
																					context);
																			input
																					.setInputType(InputType.TYPE_CLASS_TEXT
																							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
																			new AlertDialog.Builder(
																					context)
																					.setTitle(
																							"Masterpasswort")
																					.setMessage(
																							"Geben sie ein Masterpasswort ein.")
																					.setView(input)
																					.setCancelable(
																							false)
																					.setPositiveButton(
																							"Ok",
																							new DialogInterface.OnClickListener() {
																								public void onClick(
																										DialogInterface dialog,
																										int whichButton) {
																									Editable value = input
																											.getText();
																									masterpass = value
																											.toString();
																								}
																							})
																					.setNegativeButton(
																							"Abbrechen",
																							new DialogInterface.OnClickListener() {
																								public void onClick(
																										DialogInterface dialog,
																										int whichButton) {
																									masterpass = "";
																								}
																							})
																					.show();

																		}
																	}
																});
												alert
														.setNegativeButton(
																"Nicht Speichern",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		check.setChecked(false);
																	}
																});
												alert.show();
											}
										});
								alert.setNegativeButton("Nicht Speichern",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
												check.setChecked(false);
											}
										});
								alert.show();
							}
						}
					});
				}
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.addView(input);
				linearLayout.addView(check);
				alert.setView(linearLayout);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ePASS = input.getText().toString();
						if (check.isChecked()) {
							SAVE = true;
							cfg[3] = "true";
							// Existing entries are read with the old cfgvol before it is replaced
							// and written again with the new one, so they survive the change of
							// key.
							LinkedList<DavCreds> creds = t.loadAllFromFile(credFile, cfgvol);
							if (new File(Environment.getExternalStorageDirectory().getPath()
									+ "/eldabex/config/.encfs6.xml").exists())
								System.out.println(new File(Environment
										.getExternalStorageDirectory().getPath()
										+ "/eldabex/config/.encfs6.xml").delete());
							// With no master password, the device ID from TelephonyManager becomes
							// the key and cfg[0] records mode "1"; a master password gives mode
							// "2".
							if (masterpass.equalsIgnoreCase("")) {
								TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								cfgvol = t.CryptConfig(new File(credFile.getParent()),
										telephonyManager.getDeviceId());
								cfg[0] = "1";
								t.ConfigWriter(ConfigFile, cfg);
							} else {
								cfgvol = t.CryptConfig(new File(credFile.getParent()), masterpass);
								cfg[0] = "2";
								t.ConfigWriter(ConfigFile, cfg);
							}
							t.saveAllToFile(credFile, creds, cfgvol);
							listener.setCfgvol(cfgvol);
						} else
							SAVE = false;
						// The dialog shows until the unlock triggered through handler finishes.
						progdialog.show();
						Message msg = new Message();
						handler.sendMessageDelayed(msg, 500);
					}
				});

				alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling leaves the encrypted share and returns to the root.
						goCloudRoot();
						encfsConfigFile.delete();
					}
				});
				alert.show();
			}
		}

	}

	/**
	 * Connects with USER and PASS, lists CLOUD, then tries to open the volume if a config copy
	 * exists and none is open. A stored key is preferred over ePASS; a wrong password clears the
	 * state and returns to the root.
	 */
	private class DavTask extends AsyncTask<String, Integer, Boolean> {

		protected Boolean doInBackground(String... params) {
			DRIVE = SardineFactory.begin(USER, PASS);
			// A config copy found at the root belongs to a share already left, so its encryption
			// state is reset.
			if (CLOUD.equals(CLOUDROOT)) {
				if (encfsConfigFile.exists()) {
					goCloudRoot();
				}
			}
			// After a failed listing, the next run lists the share folder itself at depth 1.
			if (error) {
				CLOUD = Freigabe;
				dept = 1;
				error = !error;
			}

			ls(DRIVE, CLOUD);
			DRIVE.CloseConnectionManager();
			if (vol == null && encfsConfigFile.exists()) {
				// Unlocking needs either a stored entry for Freigabe or a typed password; with
				// neither, the folder is listed without a volume and mapFiles shows raw names.
				if (credentials.getEC(Freigabe) != null || !ePASS.equalsIgnoreCase("")) {
					try {
						if (credentials.getEC(Freigabe) != null) {
							if (credentials.getEC(Freigabe).getEnc() != null) {
								vol = new EncFSVolume(LOCALTMP, credentials.getEC(Freigabe)
										.getEnc());
							} else {
								if (!ePASS.equalsIgnoreCase(""))
									vol = new EncFSVolume(LOCALTMP, ePASS);
							}
						} else {
							if (!ePASS.equalsIgnoreCase(""))
								vol = new EncFSVolume(LOCALTMP, ePASS);

						}
						progdialog.dismiss();
						// With SAVE set, the new key is added to credentials and persisted.
						if (SAVE && vol != null) {
							credentials.addEC(Freigabe, ePASS, Freigabe, vol.getPasswordKey());
							saveCreds(credFile);
						}
						op.setVol(vol);
					} catch (EncFSInvalidPasswordException e) {
						System.out.println("Invalid Password");
						cfg[3] = "false";
						encfsConfigFile.delete();
						ePASS = "";
						goCloudRoot();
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
				}

			}
			return null;
		}

		/**
		 * The list is rebuilt on the UI thread from the resources fetched in the background.
		 */
		protected void onPostExecute(Boolean result) {
			mapFiles();
			t.unLockScreen(CloudActivity.this);
			progdialog.dismiss();
			super.onPostExecute(result);
		}

		protected void onPreExecute() {
			t.LockScreen(CloudActivity.this);
			progdialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * Saves the login, location and the password keys of both volumes as bytes, so onCreate can
	 * rebuild them with makeVol without asking again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		System.out.println("SaveInstance");
		super.onSaveInstanceState(outState);
		outState.putString("pass", this.PASS);
		outState.putString("user", this.USER);
		outState.putString("cloud", this.CLOUD);
		outState.putString("Freigabe", this.Freigabe);
		outState.putInt("dept", this.dept);
		if (vol != null)
			outState.putByteArray("vol", vol.getPasswordKey());
		else
			outState.putByteArray("vol", null);
		if (cfgvol != null)
			outState.putByteArray("cfgvol", cfgvol.getPasswordKey());
		else
			outState.putByteArray("cfgvol", null);
	}

	@Override
	protected void onDestroy() {
		Log.i("Destroy", "onDestroy");
		// Decrypted copies in tmp/ are deleted when the activity is destroyed; cache/ is kept
		// until emptied from the menu.
		this.op.Deltree(new File(LOCALTMP + "tmp/"));
		t.ConfigWriter(ConfigFile, cfg);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i("Pause", "onPause");
		// Writing cfg on every pause keeps changes to cfg[0] and cfg[3] even if the process is
		// ended later.
		t.ConfigWriter(ConfigFile, cfg);
		super.onPause();
	}

}
