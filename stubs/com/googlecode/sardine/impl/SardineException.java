// Stands in for the Sardine library of this package (com.googlecode.sardine);
// hands on to com.github.lookfirst:sardine 5.13 (package com.github.sardine).
package com.googlecode.sardine.impl;

import java.io.IOException;

/** A WebDAV request that the server answered with an error status. */
public class SardineException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public SardineException(String message, int statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
