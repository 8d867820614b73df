/*
 * Shows a login dialog with user and password fields and holds the calling thread until Ok or
 * Cancel. showDialog installs a handler, shows the dialog and runs a nested Looper.loop().
 * endDialog dismisses the dialog, stores the result and posts a message whose handler throws,
 * which ends that loop so showDialog can return the stored result. getFields reads the entered
 * text afterwards.
 */
package de.eldabex.picloud;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

public class InputDialog extends Dialog {
	private Handler mHandler;
	 private DialogResult dialogResult;
	
	/**
	 * onCreate runs inside the constructor, so buttons and listeners are wired before showDialog
	 * can be called.
	 */
	public InputDialog(Activity context) {
        super(context);
        this.setOwnerActivity(context);
        this.setTitle(context.getString(R.string.txt_AppName));
        onCreate();
    }
	public enum DialogResult {Cancel, Ok};


	
	 public DialogResult getDialogResult() {
		return dialogResult;
	}

	private void setDialogResult(DialogResult dialogResult) {
		this.dialogResult = dialogResult;
	}

	public void onCreate() {
		setContentView(R.layout.login);
		View btnCancel = findViewById(R.id.btn_Cancel);
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				endDialog(DialogResult.Cancel);

			}
		});

		View btnOk = findViewById(R.id.btn_Ok);
		btnOk.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				endDialog(DialogResult.Ok);

			}
		});
		// Any focus change, gained or lost, on the view focused at creation ends the dialog as
		// Cancel.
		View focus = super.getCurrentFocus();

		View root = findViewById(focus.getId());
		root.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				endDialog(DialogResult.Cancel);
			}
		});
	}
	
	/**
	 * The result is stored before the message is sent, so it is ready when showDialog leaves the
	 * loop; mHandler must already be set by showDialog.
	 */
	public void endDialog(DialogResult result) {
		this.dismiss();
		this.setDialogResult(result);
		Message m= this.getmHandler().obtainMessage();
		this.getmHandler().sendMessage(m);
	};
	
	public DialogResult showDialog() {
		// The handler throws to break out of the nested Looper.loop() below once the dialog ends
		setmHandler(new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		});
		super.show();
		try {
			Looper.loop();
		} catch (RuntimeException e) {
		}
	
		 return this.dialogResult;
	}
	    /**
	     * Returns {user, password} in that order.
	     */
	    public String[] getFields(){
	    	EditText u,p;
	    	u=((EditText) this.findViewById(R.id.inp_User));
	    	p=((EditText) this.findViewById(R.id.inp_Passwort));
			String[] fields={u.getText().toString(),p.getText().toString()};
			return fields;
			
	    }
		public Handler getmHandler() {
			return mHandler;
		}
		public void setmHandler(Handler mHandler) {
			this.mHandler = mHandler;
		}
	
}
