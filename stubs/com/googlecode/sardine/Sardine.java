// Stands in for the Sardine library of this package (com.googlecode.sardine);
// hands on to com.github.lookfirst:sardine 5.13 (package com.github.sardine).
package com.googlecode.sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

import com.googlecode.sardine.impl.SardineException;

public class Sardine {

	private final com.github.sardine.Sardine delegate;

	Sardine(com.github.sardine.Sardine delegate) {
		this.delegate = delegate;
	}

	/** PROPFIND depth 1: the resource at url itself first, then its children. */
	public List<DavResource> list(String url) throws IOException {
		List<com.github.sardine.DavResource> found;
		try {
			found = delegate.list(url);
		} catch (IOException e) {
			throw convert(e);
		}
		List<DavResource> out = new ArrayList<DavResource>(found.size());
		for (com.github.sardine.DavResource r : found) {
			out.add(new DavResource(r));
		}
		return out;
	}

	public InputStream get(String url) throws IOException {
		try {
			return delegate.get(url);
		} catch (IOException e) {
			throw convert(e);
		}
	}

	/** Ends the client; an IOException while closing is ignored. */
	public void CloseConnectionManager() {
		try {
			delegate.shutdown();
		} catch (IOException ignored) {
			// nothing left to do with a client being closed
		}
	}

	/**
	 * An HTTP error from lookfirst's Sardine (its SardineException, or any other
	 * HttpResponseException) becomes our SardineException with the same status;
	 * any other IOException is handed back unchanged.
	 */
	private static IOException convert(IOException e) {
		if (e instanceof HttpResponseException) {
			return new SardineException(e.getMessage(), ((HttpResponseException) e).getStatusCode(), e);
		}
		return e;
	}
}
