// Stands in for the Sardine library of this package (com.googlecode.sardine);
// hands on to com.github.lookfirst:sardine 5.13 (package com.github.sardine).
package com.googlecode.sardine;

public final class SardineFactory {

	private SardineFactory() {
	}

	public static Sardine begin(String username, String password) {
		return new Sardine(com.github.sardine.SardineFactory.begin(username, password));
	}
}
