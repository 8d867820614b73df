// Stands in for the Sardine library of this package (com.googlecode.sardine);
// hands on to com.github.lookfirst:sardine 5.13 (package com.github.sardine).
package com.googlecode.sardine;

import java.util.Date;

public class DavResource {

	private final com.github.sardine.DavResource delegate;

	DavResource(com.github.sardine.DavResource delegate) {
		this.delegate = delegate;
	}

	public String getName() {
		return delegate.getName();
	}

	public String getPath() {
		return delegate.getPath();
	}

	public Date getModified() {
		return delegate.getModified();
	}

	/** "httpd/unix-directory" for folders, as lookfirst's DavResource gives it. */
	public String getContentType() {
		return delegate.getContentType();
	}
}
