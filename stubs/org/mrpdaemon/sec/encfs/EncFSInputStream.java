// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Decrypts a whole file written by EncFSOutputStream.
 */
public class EncFSInputStream extends InputStream {

	private static final int	CHUNK	= 8192;

	private final InputStream	in;
	private final Cipher		cipher;
	private final byte[]		inBuffer	= new byte[CHUNK];
	private final byte[]		outBuffer	= new byte[CHUNK + 32];
	private final byte[]		single		= new byte[1];
	private int					pos;
	private int					end;
	private boolean				done;

	/**
	 * This stub decrypts the whole file as one AES/CTR stream that follows a 16-byte IV, and it
	 * checks no MAC. EncFS instead encrypts file content in blocks of the volume's configured
	 * block size.
	 */
	public EncFSInputStream(EncFSVolume volume, InputStream in) throws EncFSCorruptDataException,
			EncFSUnsupportedException, IOException {
		byte[] iv = new byte[EncFSCrypto.IV_LENGTH];
		for (int got = 0, n; got < iv.length; got += n) {
			n = in.read(iv, got, iv.length - got);
			if (n == -1)
				throw new EncFSCorruptDataException("File too short for its header");
		}
		try {
			this.cipher = EncFSCrypto.ctrCipher(Cipher.DECRYPT_MODE, volume.getContentKey(), iv);
		} catch (GeneralSecurityException e) {
			throw new EncFSUnsupportedException("Crypto not available: " + e);
		}
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return read(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		try {
			while (pos == end) {
				if (done)
					return -1;
				int n = in.read(inBuffer, 0, inBuffer.length);
				pos = 0;
				if (n == -1) {
					done = true;
					end = cipher.doFinal(outBuffer, 0);
				} else {
					end = cipher.update(inBuffer, 0, n, outBuffer, 0);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		int n = Math.min(len, end - pos);
		System.arraycopy(outBuffer, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		return end - pos;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
