// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

public class EncFSInvalidConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncFSInvalidConfigException(String message) {
		super(message);
	}
}
