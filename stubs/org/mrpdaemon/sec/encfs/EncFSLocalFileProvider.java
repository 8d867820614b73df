// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

import java.io.File;

/**
 * The local folder that holds a volume's config file.
 */
public class EncFSLocalFileProvider {

	private final File	folder;

	public EncFSLocalFileProvider(File folder) {
		this.folder = folder;
	}

	File getFolder() {
		return folder;
	}
}
