/*
 * Logs a user into a WebDAV server and, on success, passes the credentials on to CloudActivity.
 * The Ok button starts AuthTask, which probes the server in the background through Sardine and
 * records either success or the HTTP status code. Its end callback, SaveOnConnect, then writes the
 * credentials into an EncFS-encrypted config store and opens the next screen, or it reports the
 * failure. Beforehand, the checkbox dialogs decide whether the password is stored and whether the
 * store is keyed by the device ID or by a master password. The UI handlers and the task share
 * attempts, masterpass, cfg and cfgvol.
 */
package de.eldabex.picloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;
import com.googlecode.sardine.impl.SardineException;

import de.eldabex.picloud.tools.tools;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.CancellationException;

import org.mrpdaemon.sec.encfs.EncFSVolume;

public class LoginActivity extends Activity {
    private ProgressDialog progdialog;
    private CheckBox check;
    private EditText passwordInput;
    private EditText userInput;
    /**
     * Remaining tries. The Ok handler decrements it right after starting a task, so starting from
     * 3, the third failed login leaves it at 0 and SaveOnConnect quits.
     */
    private byte attempts = 3;
    private String PASS;
    private String USER;
    /**
     * WebDAV URL that authCheck lists to test the entered credentials.
     */
    private String CLOUD = "https://drive.example/";
	private AuthTask authTask;
	/**
	 * Credentials store written by t.saveAllToFile. Its parent directory is also the directory
	 * passed to t.CryptConfig for the encrypted volume.
	 */
	private File pidb = new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/eldabex.db");
	private File configurationFile = new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/eldabex.cfg");
	/**
	 * Filled only when saving is chosen, and always passed to CloudActivity as an extra, so it is
	 * empty when the box is unchecked.
	 */
	private LinkedList<DavCreds>creds = new LinkedList<DavCreds>();
	private tools t = new tools();
	private EncFSVolume cfgvol;
	/**
	 * Config values read in onCreate. Index 0 is set to "1" when the store is keyed by the device
	 * ID and to "2" for a master password; index 2 is set to "true" on every successful login.
	 */
	private String[]cfg;
	/**
	 * An empty value means the device ID keys the store; only the master-password prompt sets
	 * anything else.
	 */
	private String masterpass = "";
	/**
	 * Choice from the encryption dialog: 0 for device ID, 1 for master password, -1 while nothing
	 * is picked.
	 */
	private int selected=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        passwordInput = (EditText) findViewById(R.id.inp_Passwort);
        userInput = (EditText) findViewById(R.id.inp_User);
        // After recreation, restore the typed fields and rebuild the config volume from the saved
        // key bytes. If onSaveInstanceState stored a null key, fall back to the saved master
        // password.
        if(savedInstanceState!=null){
        	passwordInput.setText(savedInstanceState.getString("pass"));
        	userInput.setText(savedInstanceState.getString("user"));
        	if(savedInstanceState.getByteArray("cfgvol")!=null)
        		cfgvol = t.makeVol(new File(configurationFile.getParent()),savedInstanceState.getByteArray("cfgvol"));
        	else
        		cfgvol = t.makeVol(new File(configurationFile.getParent()),savedInstanceState.getString("masterpass"));
        }
        cfg = t.ConfigReader(configurationFile);
        this.setTitle("Demo Cloud");
        check = (CheckBox) findViewById(R.id.checkBox1);
        findViewById(R.id.checkBox1).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View paramView) {
    			// The warning and key-source dialogs appear only when the box is checked and no
    			// credentials store exists yet. Unchecking the box, or checking it when a store
    			// already exists, shows nothing.
    			if(check.isChecked()&&!pidb.exists()){
    				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
	    			alert.setTitle("Wichtig!")
	    			.setCancelable(false).setMessage("Das Speichern Ihrer Zugangsdaten kann bei verlust Ihres Mobiltelefons ein Sicherheitsrisiko darstellen.\n" +
	    					"\nSind sie sich sicher?");
	    			alert.setPositiveButton("Speichern", new android.content.DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(android.content.DialogInterface dialog, int whichButton) {
	    					CharSequence items[] = new CharSequence[] {"Gerätekennung", "Master-Passwort"};
	    					// Keep the box checked; the choice dialog's negative button below can
	    					// still undo it.
	    					check.setChecked(true);
	    					AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
	    					
	    					alert.setTitle("Wie möchten Sie die Zugangsdaten verschlüsseln?")
	    					.setCancelable(false).setSingleChoiceItems(items, -1,new DialogInterface.OnClickListener() {
	    			            public void onClick(DialogInterface dialog, int item) {
	    			             selected = item;
	    			            }
	    			        });
	    					alert.setPositiveButton("Speichern", new android.content.DialogInterface.OnClickListener() {

	    						@Override
	    						public void onClick(android.content.DialogInterface dialog, int whichButton) {
	    							// Only the master-password choice asks for input. With 0 or no
	    							// selection, masterpass keeps its value, and an empty value
	    							// makes SaveOnConnect use the device ID.
	    							if (selected==1){
	    								final Context context = LoginActivity.this;
	    					        		final EditText input = new EditText(context);
	    					        		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    					        		AlertDialog.Builder setPass = new AlertDialog.Builder(context);
	    					        		setPass.setTitle("Masterpasswort").setMessage("Geben sie ein Masterpasswort ein.")
	    					        		.setView(input).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    					        			public void onClick(DialogInterface dialog, int whichButton) {
	    					        				Editable value = input.getText();
	    					        				masterpass = value.toString();	
	    					        			}
	    					        		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    					        			public void onClick(DialogInterface dialog, int whichButton) {
													// Cancelling resets the value to empty, which falls
													// back to device-ID encryption.
													masterpass="";
	    					        			}
	    					        		}).show();
	    								
	    							}
	    						}
	    				        });
	    					alert.setNegativeButton("Nicht Speichern", new android.content.DialogInterface.OnClickListener() {
	    						 public void onClick(DialogInterface dialog, int whichButton) {
	    							 check.setChecked(false);
	    				         }

							});
	    					alert.show();
	    				}
	    				});
	    			alert.setNegativeButton("Nicht Speichern", new DialogInterface.OnClickListener() {
	    				  public void onClick(DialogInterface dialog, int whichButton) {
		    				 check.setChecked(false);
	    				}
						
	    			});
	    			
	    			alert.show();
    				}
    			}
    	});
        findViewById(R.id.btn_Cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				tools.quit(LoginActivity.this);
			}
		});
        findViewById(R.id.btn_Ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// The screen is locked while the fields are read and the task is started, then
				// unlocked again on both branches.
				t.LockScreen(LoginActivity.this);
		        System.out.print(passwordInput.getInputType()+"\n\n");
		        PASS = passwordInput.getText().toString();
		        USER = userInput.getText().toString();
		        // With no tries left, the activity quits instead of starting another task.
		        if (attempts > 0) {
					try {
						authTask = new AuthTask();
						authTask.execute(new String[]{USER, PASS, CLOUD});
					}
					catch(CancellationException e){System.out.println("Canceled");}
					catch (Exception e) {System.out.println(e.getMessage());e.printStackTrace();}   
				}
		        else{
				t.unLockScreen(LoginActivity.this);
				tools.quit(LoginActivity.this);}
				t.unLockScreen(LoginActivity.this);
				// This runs on the UI thread before the task's callbacks, so SaveOnConnect already
				// sees the reduced count.
				attempts--;
			}
		});
        cThread thread = new cThread();
        thread.run();
    }
    /**
     * Shows a long, vertically centred toast built from the custom toast layout, telling the user
     * the data is being checked.
     */
    public void cToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText("Ihre Daten werden geprüft");
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		System.out.println("SaveInstance");
		super.onSaveInstanceState(outState);
		outState.putString("pass", passwordInput.getText().toString());
		outState.putString("user", userInput.getText().toString());
		outState.putString("masterpass", masterpass);
		if(cfgvol!=null)
			outState.putByteArray("cfgvol", cfgvol.getPasswordKey());
		else
			outState.putByteArray("cfgvol",null);
	}
	
	/**
	 * Runs the login check off the UI thread and leaves the outcome in erg and status for
	 * SaveOnConnect.
	 */
	private class AuthTask extends AsyncTask<String, Integer, Boolean>{
    	boolean erg;
    	int status;
    	/**
    	 * Runs on the UI thread from whichever end callback fires. On success it writes the config
    	 * and the credentials store, then switches to CloudActivity. On failure it quits if
    	 * attempts is below 1; otherwise it clears the password and shows the 401 message or the
    	 * text tools.GetStatusCode gives for status.
    	 */
    	private void SaveOnConnect(){
    		 if(erg == true)
	   	        	{
	   	        		Toast.makeText(LoginActivity.this, "Authentifizierung Erfolgreich", Toast.LENGTH_LONG).show();
	   	        		Intent intent = new Intent();
	   	        		intent.setClass(LoginActivity.this, CloudActivity.class);
	   	        		if(check.isChecked()){
	   	        			cfg[2]="true";
	   	        			creds.add(new DavCreds(USER, PASS));
	   	        			// The existing EncFS config in the config directory is deleted before
	   	        			// CryptConfig sets up a volume with the chosen key.
	   	        			File f1 = new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/.encfs6.xml");
	   	        				if(f1.exists())
	   	        					System.out.println(f1.delete());
   	        				// Example: choosing the master password and entering a value gives
   	        				// cfg[0] = "2" and a volume keyed by that password. Otherwise the
   	        				// device ID is used and cfg[0] is "1".
   	        				if(masterpass.equalsIgnoreCase("")){
	   	        				TelephonyManager tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   	        				cfgvol=t.CryptConfig(new File(pidb.getParent()),tmanager.getDeviceId());
	   	        				cfg[0] = "1";
	   	        				t.ConfigWriter(configurationFile, cfg);
   	        				}
	   	        			else{
	   	        				cfgvol=t.CryptConfig(new File(pidb.getParent()),masterpass);
		   	        			cfg[0] = "2";
		   	        			t.ConfigWriter(configurationFile, cfg);}						
	   	        			t.saveAllToFile(pidb,creds,cfgvol);
	   	        		}
	   	        		else{
	   	        			// Without saving, the store is still written and keyed by the device
	   	        			// ID, but it holds only the user name with an empty password.
	   	        			cfg[2]="true";
	   	        			TelephonyManager tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   	        			cfgvol=t.CryptConfig(new File(pidb.getParent()),tmanager.getDeviceId());
		   	        		cfg[0] = "1";
	   	        			t.ConfigWriter(configurationFile, cfg);
	   	        			LinkedList<DavCreds>credslist = new LinkedList<DavCreds>();
		   	        		credslist.add(new DavCreds(USER,""));
		   	        		t.saveAllToFile(pidb,credslist,cfgvol);
	   	        		}	   	        		
	   	        		intent.putExtra("pass", PASS);
	   	        		intent.putExtra("user", USER);
	   	        		intent.putExtra("save", check.isChecked());
	   	        		intent.putExtra("creds", creds);
	   	        		// The key bytes let CloudActivity reopen the same volume; both branches
	   	        		// above set cfgvol.
	   	        		intent.putExtra("cfgvol", cfgvol.getPasswordKey());
	   	        		finish();
	   	        		startActivity(intent);
	   	        		cancel(true);
	   	        	}
         	        else{
	         	        if(attempts<1){
	         	        	Toast.makeText(LoginActivity.this, "zu viele falsche Eingaben", Toast.LENGTH_LONG).show();
	         	        	tools.quit(LoginActivity.this);
	         	        }
	         	        else{
	   		          		passwordInput.setText("");
	   		          		if(status==401){Toast.makeText(LoginActivity.this, "Falsche Nutzername/Password Kombination", Toast.LENGTH_LONG).show();}
		   		       	    else        Toast.makeText(LoginActivity.this,tools.GetStatusCode(status), Toast.LENGTH_LONG).show();                         	         
	         	        }
	         	        
         	        }
    	}
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		progdialog.dismiss();
    		SaveOnConnect();
    	}
    	@Override
    	protected Boolean doInBackground(String... params) {
    		// Reset here so an IOException, which sets no code, leaves status at 0.
    		status = 0;
			try {
				erg = authCheck(params[0], params[1], params[2]);
				// If the sleep is interrupted, Stop is skipped and the task ends in onPostExecute
				// instead.
				Thread.sleep(100);
				Stop();
			}
			catch (InterruptedException e) {
			}
			// The return value is not read; the outcome travels in erg.
			return true;
	    }    	    
    	@Override
		protected void onPostExecute(Boolean result) {
    		progdialog.dismiss();
    		SaveOnConnect();
    		cancel(true);
    		super.onPostExecute(result);
		}    
        @Override
		protected void onPreExecute() {
        	progdialog = ProgressDialog.show(LoginActivity.this, "Authentifizierung", "Bitte Warten...", true);        	
        	super.onPreExecute();
		}
        private void Stop(){
        	this.cancel(true);
        }
        /**
         * The credentials count as valid when listing Cloud succeeds. A SardineException keeps its
         * HTTP status, such as 401, and the connection manager is closed before both the success
         * and the failure return.
         */
        private boolean authCheck(String User, String Pass, String Cloud) {
	        Sardine tmp = SardineFactory.begin(User, Pass);
	        try {
				tmp.list(Cloud);
				tmp.CloseConnectionManager();
				return true;
			} catch (SardineException e) {
				status = e.getStatusCode();
			} catch (IOException e) {e.printStackTrace();}
	        tmp.CloseConnectionManager();
			return false;
		}}
	/**
	 * A Thread subclass whose run only delegates to Thread.run.
	 */
	class cThread extends Thread{
		@Override
		public void run() {
			super.run();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key quits through tools.quit; the method returns false for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			tools.quit(LoginActivity.this);
		}
		return false;
	}
}
