/*
 * Holds one login name and password together with an ordered list of encCreds entries, all
 * serializable as a unit. The addEC overloads chain downward: the two-argument form reuses the
 * name as title and the three-argument form passes a null key. Lookups walk the list from the
 * front and return the first match or null.
 */
package de.eldabex.picloud;

import java.io.Serializable;
import java.util.LinkedList;

public class DavCreds implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedList<encCreds> eC;
	
	private String DavName; 
	private String DavPass;
	
	public DavCreds(String DavName, String Pass){
		this.DavName = DavName;
		this.DavPass = Pass;
		eC = new LinkedList<encCreds>();
	}
	
	public DavCreds(String DavName){
		this(DavName,"");
	}
	
	public DavCreds(){
		this("","");
	}
	
	public void addEC(String Name, String pass, String Titel, byte[] Key){
		eC.add(new encCreds(Name, pass, Titel, Key));
	}

	public void addEC(String Name, String pass, String Titel){
		addEC(Name, pass, Titel, null);
	}
	
	/**
	 * Title defaults to the name, so addEC("a","p") stores name "a", title "a" and a null key.
	 */
	public void addEC(String Name, String pass){
		addEC(Name, pass, Name);
	}
	
	/**
	 * Case-sensitive match; with duplicate names the earliest added entry wins.
	 */
	public String[] getECString(String Name){
		for (int i=0; i<eC.size(); i++){
			if (eC.get(i).getName().contentEquals(Name)){
				return eC.get(i).getEC();
			}
		}
		return null;
	}
	
	/**
	 * Unlike getECString, names are compared ignoring case, so "Foo" finds an entry added as
	 * "foo".
	 */
	public encCreds getEC(String Name){
		String temp;
		for (int i=0; i<eC.size(); i++){
			temp = eC.get(i).getName();
			if (temp.equalsIgnoreCase(Name)){
				return eC.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Index follows insertion order; values outside 0 to getSize()-1 make LinkedList.get throw.
	 */
	public encCreds getEC(int i){
		return eC.get(i);
	}

	public int getSize(){
		return eC.size();
	}
	
	public String getDavName() {
		return DavName;
	}
	public void setDavName(String davName) {
		DavName = davName;
	}

	public String getDavPass() {
		return DavPass;
	}
	public void setDavPass(String pass) {
		DavPass = pass;
	}
}
