/*
 * Checks a cloud account name and password against a WebDAV server and, on success, opens
 * CloudActivity with the credentials and the key of the encrypted credential store. onCreate opens
 * an EncFS volume over the config directory, using a key from the intent, a saved state, or the
 * device ID. It loads the stored accounts from the database file through that volume and offers
 * them in a chooser, with a final entry for typing a new one. The checkbox dialogs decide whether
 * the password is stored and whether the store is re-encrypted with the device ID or a master
 * password. AuthTask runs the check off the UI thread, and SaveOnConnect then rewrites the store
 * and config or reports the failure.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class LoginActivity2 extends Activity
{
  // Views //
  private Button btn_Choose;
  /**
   * Shared between the decryption wait in onCreate and AuthTask; onPreExecute replaces it with a
   * new dialog, so dismiss calls always hit the latest one.
   */
  private ProgressDialog progdialog;
  private EditText p;
  private CheckBox check;
  
  // Daten //
  private byte attempts = 3;
  /**
   * Filled from the form when OK is clicked and read later by SaveOnConnect on the UI thread,
   * after the background check finishes.
   */
  private String USER, PASS;
  /**
   * WebDAV URL that authCheck lists to test the credentials.
   */
  private String CLOUD = "https://drive.cloud.example/";
  /**
   * Account names for the chooser; the last slot always holds the entry for adding a new account.
   */
  private String[] cfg, CloudIDs;
  
  // SpezialObjekte
  private EncFSVolume cfgvol;
  /**
   * The parent directory of this file is also the root of the EncFS volume and holds the
   * credential database below.
   */
  private File configurationFile = new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/eldabex.cfg");
  private File pidb = new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/eldabex.db");
  
  private LinkedList<DavCreds> creds = new LinkedList<DavCreds>();    
  private tools t = new tools();
  
  /**
   * Index picked in the encryption choice dialog: 0 for device ID, 1 for master password, -1 while
   * nothing is picked.
   */
  private int selected = -1;
  /**
   * An empty value makes SaveOnConnect encrypt with the device ID instead of a master password.
   */
  private String masterpass = "";

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {    
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.login2);   
    
    this.setTitle("Pinetix Cloud");
    // Index 0 holds the encryption mode and index 2 is set to "true"; both are rewritten in
    // SaveOnConnect.
    this.cfg = t.ConfigReader(configurationFile);
    
    this.progdialog = ProgressDialog.show(this,"Entschlüsselung","Bitte Warten...", true);
    this.btn_Choose = (Button)findViewById(R.id.btn_Choose);
    this.p = (EditText)findViewById(R.id.inp_Passwort);  
    
    // A null state means a fresh start, so the key comes from the intent or the device; otherwise
    // it comes from what onSaveInstanceState stored.
    if(savedInstanceState == null)
    {
      if(this.getIntent().getExtras() != null)
      {
        Bundle b = this.getIntent().getExtras();
        // Key bytes under "master" are handed over by the activity that started this one.
        this.cfgvol = t.makeVol(new File(configurationFile.getParent()), b.getByteArray("master"));
      }
      else
      {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        // With no extras, the device ID is the volume password, matching encryption mode "1".
        this.cfgvol = t.makeVol(new File(configurationFile.getParent()), telephonyManager.getDeviceId());
      }
    }
    else
    {
      this.p.setText(savedInstanceState.getString("pass"));
      this.btn_Choose.setText(savedInstanceState.getString("user"));
      
      // Raw key bytes are preferred; the master password string is the fallback when no key was
      // saved.
      if(savedInstanceState.getByteArray("cfgvol") != null)
      {
        this.cfgvol = t.makeVol(new File(configurationFile.getParent()), savedInstanceState.getByteArray("cfgvol"));
      }
      else
      {
        this.cfgvol = t.makeVol(new File(configurationFile.getParent()), savedInstanceState.getString("masterpass"));
      }
    }  
    
    // A null volume means it could not be opened: a new config is written and the user is sent to
    // LoginActivity. finish() does not stop this method, so the code below still runs.
    if(this.cfgvol != null)
    {
      creds = t.loadAllFromFile(pidb, this.cfgvol);    
    }
    else
    {
      new File(this.configurationFile.getParent()).mkdirs();      
      Intent i = new Intent();
      t.ConfigWriter(this.configurationFile);
      i.setClass(this, LoginActivity.class);
      this.startActivity(i);
      this.finish();      
    }
    
    
    
    // Guards against loadAllFromFile returning null and against the branch above, which never
    // assigns creds.
    if(creds == null) creds = new LinkedList<DavCreds>();
    
    // One extra slot for the new-account entry, e.g. two stored accounts give length 3 with index
    // 2 as "Neuer Zugang".
    this.CloudIDs = new String[creds.size() +1];       
    
    for(int i = 0; i < creds.size(); i ++)
    {
      this.CloudIDs[i] = creds.get(i).getDavName(); 
    } 
      
    progdialog.dismiss();
    
    this.CloudIDs[this.CloudIDs.length -1] = "Neuer Zugang";
    
    this.btn_Choose.setOnClickListener(new OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        final CharSequence[] items = CloudIDs;
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity2.this);
        builder.setTitle("");
        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int item) 
          {
            String pass = "";
            // The last item opens the input dialog; any other item puts the stored name on the
            // button and reads its saved password.
            if(item == (CloudIDs.length -1))
            {
              Input();
            }
            else
            {
              pass = creds.get(item).getDavPass();
              btn_Choose.setText(items[item]);
            }
            
            // Only a non-empty stored password fills the field and ticks the checkbox, since a
            // non-empty password means it was saved before.
            if(!pass.equalsIgnoreCase(""))
            {
              p.setText(pass);
              check.setChecked(true);
            }     
          }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
      }
    });    
    
    // Assigned after the chooser listener is registered; that listener only reads check on a
    // click, after onCreate has returned.
    this.check = (CheckBox)findViewById(R.id.checkBox1);
    findViewById(R.id.checkBox1).setOnClickListener(new OnClickListener()
    {
      public void onClick(View paramView)
      {
        // Wenn eine haekchen gesetzt wird...
        if(check.isChecked())
        {
        // ...hole den Kontext der Activity:
          AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity2.this);
          // Not cancelable, so the user must pick one of the two buttons and the checkbox ends up
          // in a definite state.
          alert.setTitle("Wichtig!").setCancelable(false).setMessage("Das Speichern Ihrer Zugangsdaten kann bei verlust Ihres Mobiltelefons ein Sicherheitsrisiko darstellen." + "\n\n" + "Sind sie sich sicher?");
        
          alert.setPositiveButton("Speichern", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)  
            //Speichern
            {

              final CharSequence[] items = {"Gerätekennung", "Master-Passwort"};
              //Speichern bleibt angeklickt
              check.setChecked(true);
              //verschlüsseln der Daten?
              AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity2.this);                   
              alert.setTitle("Wie möchten Sie die Zugangsdaten verschlüsseln?").setCancelable(false)
              .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() 
              {
                public void onClick(DialogInterface dialog, int item) 
                {
                  // Only records the choice; acting on it waits for the positive button.
                  selected = item;                
                }
              });
                
              alert.setPositiveButton("Speichern", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int whichButton)            
                {
                  if(selected >= 0)
                  {
                    System.out.println(items[selected]);
                  }
                  // Only the master-password choice asks for a password; choosing the device ID
                  // leaves masterpass unchanged.
                  if(selected == 1)
                  {
                    Activity context = LoginActivity2.this;
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Masterpasswort").setMessage("Geben sie ein Masterpasswort ein.").setView(input).setCancelable(false)

                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int whichButton)
                      {
                        //Eingegebenes Masterpasswort
                        Editable value = input.getText();
                        // SaveOnConnect reads this value later to pick encryption mode "2".
                        masterpass = value.toString();
                      }
                    }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
                    {
                      // Cancelling clears the value, so saving falls back to the device ID.
                      public void onClick(DialogInterface dialog, int whichButton)        
                      {
                        //Eingabe abgebrochen
                        masterpass = "";
                      }
                    }).show();                          
                  }
                }
              });

              // Declining at this second step also clears the checkbox, so the password is not
              // stored.
              alert.setNegativeButton("Nicht Speichern", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int whichButton)        
                {
                  //Speichern wird deaktiviert
                  check.setChecked(false);
                  
                }
              });                  
              alert.show();
            }
          });

          alert.setNegativeButton("Nicht Speichern", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              //Speichern wird deaktiviert, schliesse input dialog
              check.setChecked(false);
              
            }
          });
          // Zeige Dialog
          alert.show();
        }
      }
    });
    Button btn_Ok = (Button)this.findViewById(R.id.btn_Ok);
    btn_Ok.setOnClickListener(new OnClickListener() 
    {    
      public void onClick(View paramView) 
      {
        t.LockScreen(LoginActivity2.this);
        //speichere Passwort und Benutzername aus den Feldern
        PASS = p.getText().toString();
        // The chooser button's label doubles as the user name field, set either from the list or
        // from Input.
        USER = btn_Choose.getText().toString();
        //wie viele Versuche haben wir noch?
        if(attempts > 0)
        {        
          try
          {       
            AT = new AuthTask();
            // Arguments are read back in this order as params[0..2] in doInBackground.
            AT.execute(USER, PASS, CLOUD);                 
          }
          catch(CancellationException e)
          {
            System.out.println("Canceled");
          }
          catch(Exception e)
          {
            System.out.println(e.getMessage());
            e.printStackTrace(); 
          }
        }
        else//Wir haben zu viele fehleingaben
        {
          t.unLockScreen(LoginActivity2.this);
          tools.quit(LoginActivity2.this);
        }
        // Decremented right after the task is started, before its result arrives. Starting at 3,
        // the third click leaves 0, and a failed third check makes SaveOnConnect quit; with 0
        // left, the next click quits at once.
        attempts--;
        // Runs right after the task is started, not when it finishes.
        t.unLockScreen(LoginActivity2.this);
      }     
    });  
    Button btn_Cancel = (Button)this.findViewById(R.id.btn_Cancel);
    btn_Cancel.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        tools.quit(LoginActivity2.this);
      }
    });  
    
    cThread t = new cThread();
    t.run();
 }  
  
  /**Öffnet einen Eingabedialog und nimmt die neue CloudID auf*/
 public void Input()
  {
    // set up textinput
    final EditText input = new EditText(this);
    AlertDialog.Builder alert = new AlertDialog.Builder(this);   
    alert.setTitle("CloudID Hinzufügen").setMessage("Bitte geben die die CloudID ein").setView(input);
    
    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        //eingabe gespeichert, setze Wert
        Editable value = input.getText();
        // The typed name becomes the button label and so the USER sent to the check.
        btn_Choose.setText(value.toString());               
      }
    });
    
    alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int whichButton) 
      {
        // Abbgebrochen, bleibe beim Standard Wert
      }
    });
    // starte Dialog
    alert.show();   
  }  

  @Override
  protected void onSaveInstanceState(Bundle outState) 
  {
    System.out.println("SaveInstance");
    super.onSaveInstanceState(outState);    
    
    // These keys are read back in onCreate when the activity is recreated.
    outState.putString("pass", p.getText().toString());
    outState.putString("user", btn_Choose.getText().toString());
    outState.putString("cloud", this.CLOUD);
    outState.putString("masterpass", this.masterpass);
    
    if(cfgvol != null)
    {
      // Storing the volume key lets onCreate reopen the volume without asking for the password
      // again.
      outState.putByteArray("cfgvol", cfgvol.getPasswordKey());
    }
    else
    {
      outState.putByteArray("cfgvol", null);
    }    
  } 
 
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key always quits the app and the event is reported as not handled.
    if (keyCode == KeyEvent.KEYCODE_BACK )
    {
      tools.quit(this);
    }
    return false;      
  }
      
  class cThread extends Thread
  {
    public cThread()
    {
      super();
    }
    public void run()
    {
      super.run();         
    }
  }; 
  
  private AuthTask AT;
  /**
   * doInBackground cancels the task itself after the check. On Android, a cancelled AsyncTask gets
   * onCancelled instead of onPostExecute, so both callbacks dismiss the dialog and call
   * SaveOnConnect, and the result is handled once on the UI thread.
   */
  private class AuthTask extends AsyncTask<String, Integer, Boolean>
  {    
    /**
     * HTTP status from a failed WebDAV request; it stays 0 when the failure was an IOException.
     */
    private int status;
    /**
     * Result of authCheck, written in the background thread and read by SaveOnConnect.
     */
    private boolean erg;
   
    @Override
    protected void onCancelled()
    {
      super.onCancelled();
      LoginActivity2.this.progdialog.dismiss();
      SaveOnConnect();
    }
    private void SaveOnConnect()
    {
      if(erg)
      {
        Toast.makeText(LoginActivity2.this, "Authentifizierung Erfolgreich", Toast.LENGTH_LONG).show();
        
        Intent Intent2 = new Intent();          
        Intent2.setClass(LoginActivity2.this,CloudActivity.class);
        
        if(check.isChecked())
        {
          cfg[2] = "true";
          // Reloads from the file so that accounts stored meanwhile are merged rather than
          // overwritten.
          creds = t.loadAllFromFile(pidb,cfgvol);  
          if(creds == null) creds = new LinkedList<DavCreds>();
                
          boolean found = false;                      
          for(int i = 0; i < creds.size(); i++)
          {            
            // Names match regardless of case, and every matching entry gets the new password.
            if(creds.get(i).getDavName().equalsIgnoreCase(USER))         
            {
              found = true;
              creds.get(i).setDavPass(PASS);
            }
          }          
          if(!found)
          {            
            creds.add(new DavCreds(USER, PASS));
          }                                
          // Removes the volume configuration file in the config directory before CryptConfig
          // builds a new volume there.
          if(new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/.encfs6.xml").exists())
          {
            System.out.println(new File(Environment.getExternalStorageDirectory().getPath() + "/eldabex/config/.encfs6.xml").delete());
          }
          // Mode "1" means device ID and mode "2" means master password; MainActivity sends mode
          // "2" to the Masterpass screen.
          if(masterpass.equalsIgnoreCase(""))
          {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
            cfgvol = t.CryptConfig(new File(pidb.getParent()), telephonyManager.getDeviceId() );
            cfg[0] = "1";
            t.ConfigWriter(configurationFile, cfg);
          }
          else
          {
            cfgvol = t.CryptConfig(new File(pidb.getParent()), masterpass);
            cfg[0] = "2";
            t.ConfigWriter(configurationFile, cfg);
          }
          // Written with the volume just created, so the store is re-encrypted under the chosen
          // secret.
          t.saveAllToFile(pidb, creds, cfgvol);
        }
        else
        {
          //check nicht gesetzt!                    
          cfg[2] = "true";
          // Without the checkbox the account name is kept but its password is stored as an empty
          // string, and the existing volume is reused.
          creds = t.loadAllFromFile(pidb,cfgvol);  
          if(creds == null) creds = new LinkedList<DavCreds>();
                
          boolean found = false;                      
          for(int i = 0; i < creds.size(); i++)
          {            
            if(creds.get(i).getDavName().equalsIgnoreCase(USER))         
            {
              found = true;
              creds.get(i).setDavPass("");
            }
          }          
          if(!found)
          {            
            creds.add(new DavCreds(USER, ""));
          }   
          t.saveAllToFile(pidb, creds, cfgvol);
        }
        Intent2.putExtra("pass",PASS);
        Intent2.putExtra("user", USER);
        Intent2.putExtra("save", check.isChecked());        
        Intent2.putExtra("creds", creds);  
        // Passing the key bytes lets CloudActivity open the same volume.
        Intent2.putExtra("cfgvol", cfgvol.getPasswordKey());
        LoginActivity2.this.finish();
        LoginActivity2.this.startActivity(Intent2);
        cancel(true);
      }     
      else
      {    
        // attempts was already decremented on the click, so 0 here means this was the last allowed
        // try.
        if(attempts < 1)
        {
          Toast.makeText(LoginActivity2.this, "zu viele falsche Eingaben", Toast.LENGTH_LONG).show();
          tools.quit(LoginActivity2.this);
        }
        else
        {
          p.setText("");
          // 401 means the server rejected the credentials; other codes, and 0 for I/O failures, go
          // through GetStatusCode.
          if(status == 401)
          {
            Toast.makeText(LoginActivity2.this, "Falsche Nutzername/Password Kombination", Toast.LENGTH_LONG).show();
          }
          else
          {            
            Toast.makeText(LoginActivity2.this, tools.GetStatusCode(status), Toast.LENGTH_LONG).show();
          }          
        }     
      }
    }
    @Override
    protected Boolean doInBackground(String... params) 
    {
      // Reset so a code from an earlier run cannot leak into this result.
      status = 0;
     try
     {
       erg = authCheck(params[0], params[1], params[2]);
       // Stop comes after the sleep, so the interrupt from cancel(true) cannot break the sleep.
       Thread.sleep(100);
       Stop();      
     }
     catch(InterruptedException e)
     {
        System.out.println("Interupted");
     }      
      // The return value is not used; the outcome travels in erg and status.
      return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) 
    {  
      LoginActivity2.this.progdialog.dismiss();
      SaveOnConnect();
      cancel(true);
      super.onPostExecute(result);      
    }

    @Override
    protected void onPreExecute() {
      // Shown on the UI thread before the background work starts.
      LoginActivity2.this.progdialog = ProgressDialog.show(LoginActivity2.this,"Authentifizierung","Bitte Warten...", true);
      super.onPreExecute();
    }

    /**Bricht den Task ab*/      
    private void Stop() throws InterruptedException 
    {
     cancel(true);
    }

    /**Macht den Authentifizierungstest gegen die Cloud
     * 
     * @param User Username mit dem die Verbindung gemstest werden soll
     * @param Pass Passowrt mit dem die Verbindung getestet werden soll
     * @param Cloud Host der angefragte werden soll
     * @return true bei erfolg, sonst false
     */
    private boolean authCheck(String User, String Pass, String Cloud)
    {
     // Sardine client carrying the user's name and password for the request.
     Sardine tmp = SardineFactory.begin(User, Pass);
     //Sardine mit Nutzername und Password initialisieren 
     try
     {
       // A successful directory listing proves the credentials are accepted.
       tmp.list(Cloud);
       //Liste Inhalt
       tmp.CloseConnectionManager();
       return true;
     }
     catch(SardineException e) 
     {
       // Keeps the server's HTTP status for the message shown in SaveOnConnect.
       status = e.getStatusCode();
       //wenn verbinden nicht möglich: Fehlercode steht in status
       
     }
     catch(IOException e)
     {
       e.printStackTrace();
     }                
     // Reached only on failure; the success path closes the connection before it returns.
     tmp.CloseConnectionManager();
     return false;    
    }  
   
 }
}
