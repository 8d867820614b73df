// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

public class EncFSChecksumException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncFSChecksumException(String message) {
		super(message);
	}
}
