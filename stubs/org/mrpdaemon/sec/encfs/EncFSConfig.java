// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

/**
 * Settings of a new volume. They are stored in the volume's config file. Names do not depend on
 * the folder and every file gets its own random IV, whatever uniqueIV and chainedNameIV say.
 */
public class EncFSConfig {

	private int		volumeKeySize	= 256;
	private int		blockSize		= 4096;
	private boolean	uniqueIV		= true;
	private boolean	chainedNameIV	= false;

	public void setVolumeKeySize(int bits) {
		this.volumeKeySize = bits;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setUniqueIV(boolean uniqueIV) {
		this.uniqueIV = uniqueIV;
	}

	public void setChainedNameIV(boolean chainedNameIV) {
		this.chainedNameIV = chainedNameIV;
	}

	int getVolumeKeySize() {
		return volumeKeySize;
	}

	int getBlockSize() {
		return blockSize;
	}

	boolean isUniqueIV() {
		return uniqueIV;
	}

	boolean isChainedNameIV() {
		return chainedNameIV;
	}
}
