/*
 * Handles clicks on a share's title view by offering a dialog to rename its display title. The
 * dialog is prefilled with the title stored in the in-memory credentials, or else with the last
 * path segment of the share. On OK the view shows the new text, which is kept in Caption, and the
 * change flag is set. saveTitel then writes the title into the encrypted credential file through
 * cfgvol. setFreigabe must be called first, because a click with no share set does nothing.
 */
package de.eldabex.picloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.eldabex.picloud.tools.tools;

import java.io.File;
import java.util.LinkedList;

import org.mrpdaemon.sec.encfs.EncFSVolume;

class MyOwnClickListener implements View.OnClickListener {
	/**
	 * Set to true only by the OK button; callers read it with changed() and reset it with
	 * setchanged.
	 */
	private boolean		change;
	private String		Freigabe;
	private String		Caption;
	private Activity	context;
	private String		USER;
	private DavCreds	credentials;
	private File		credFile;
	private EncFSVolume	cfgvol;
	private tools		toolHelper;

	public MyOwnClickListener(Activity context, DavCreds credentials, final File credFile, final EncFSVolume cfgvol, String USER) {
		this.credentials = credentials;

		this.context = context;
		this.change = false;
		this.credFile = credFile;
		this.cfgvol = cfgvol;
		this.toolHelper = new tools();
		this.USER = USER;
	}

	public void setFreigabe(String Freigabe) {
		this.Freigabe = Freigabe;
	}

	public void setCfgvol(EncFSVolume cfgvol) {
		this.cfgvol = cfgvol;
	}

	public boolean changed() {
		return this.change;
	}

	public void setchanged(boolean change) {
		this.change = change;
	}

	public String getCaption() {
		return this.Caption;
	}

	public void saveTitel() {
		System.out.println("SaveTitel");
		// Reloads the full list from the encrypted file rather than using the credentials field,
		// so the edit lands in the stored data.
		LinkedList<DavCreds> c = toolHelper.loadAllFromFile(credFile, cfgvol);

		// Names are matched ignoring case, and every matching user and share receives the title;
		// if none match, the unchanged list is still written back.
		for (int i = 0; i < c.size(); i++) {
			if (c.get(i).getDavName().equalsIgnoreCase(USER)) {
				System.out.println("Username gefunden");
				for (int j = 0; j < c.get(i).getSize(); j++) {

					if ((c.get(i).getEC(j).getName().equalsIgnoreCase(Freigabe))) {
						System.out.println("Save Titel");
						c.get(i).getEC(j).setTitel(Caption);
					}
				}
			}
		}
		toolHelper.saveAllToFile(credFile, c, cfgvol);

	}

	public void onClick(final View v) {
		// Clicks on views with any other id are ignored.
		if (v.getId() == R.id.Title) {
			if (Freigabe != null) {
				// For "docs/urlaub" the split gives ["docs", "urlaub"], so the fallback title is
				// "urlaub"; a trailing slash adds no empty last element, because split drops
				// trailing empty strings.
				final String s[] = Freigabe.split("/");
				// When v itself carries the Title id, findViewById returns v.
				final TextView tV = (TextView) v.findViewById(R.id.Title);
				final EditText input = new EditText(context);
				// The prefill comes from the credentials passed to the constructor, not from the
				// file that saveTitel writes.
				if (credentials.getEC(Freigabe) != null) {
					if (credentials.getEC(Freigabe).getTitel() != null) {
						input.setText(credentials.getEC(Freigabe).getTitel());
					} else {
						input.setText(s[s.length - 1]);
					}
				} else {
					input.setText(s[s.length - 1]);
				}
				
				new AlertDialog.Builder(context).
				setTitle("Anzeigenamen ändern").
				setMessage("Geben sie einen Anzeigenamen für ihre Freigabe ein.").
				setView(input).
				setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						tV.setText(value.toString());
						Caption = value.toString();
						change = true;
						saveTitel();
					}
				}).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					// Cancel leaves Caption, the change flag and the file untouched.
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();

			}

		}

	}
}
