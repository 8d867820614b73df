package de.eldabex.picloud;

/**
 * Holds one share's name, password, display title and encrypted-password bytes as a DavCreds. The
 * shorter constructors chain down to the full one, so the title defaults to the name and the bytes
 * default to null.
 */
public class encCreds extends DavCreds {

	private static final long	serialVersionUID	= 1L;
	private String				Name;
	private String				Pass;
	private String				Titel;
	private byte[]				EncPass;

	public encCreds(String Name, String Pass, String Titel, byte[] EncPass) {
		this.Name = Name;
		this.Pass = Pass;
		this.Titel = Titel;
		this.EncPass = EncPass;
	}

	public encCreds(String Name, String Pass) {
		// Titel starts equal to Name, so a share shows its name until setTitel replaces it.
		this(Name, Pass, Name, null);
	}

	public encCreds(String Name) {
		this(Name, "");
	}

	public encCreds() {
		this("");
	}

	/**
	 * Builds a new two-element array, name then password, on each call.
	 */
	public String[] getEC() {
		return new String[] { this.Name, this.Pass };
	}
	
	public byte[] getEnc() {
		return EncPass;
	}

	public void setEnc(byte[] enc) {
		EncPass = enc;
	}

	public String getName() {
		return this.Name;

	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getTitel() {
		return this.Titel;
	}

	public void setTitel(String titel) {
		this.Titel = titel;
	}

	public String getPass() {
		return Pass;
	}

	public void setPass(String pass) {
		this.Pass = pass;
	}
}
