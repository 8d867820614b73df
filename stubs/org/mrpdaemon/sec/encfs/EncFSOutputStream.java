// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Encrypts a whole file: a random 16-byte IV, then the content under AES/CTR with the volume's
 * content key.
 */
public class EncFSOutputStream extends OutputStream {

	private static final int	CHUNK	= 8192;

	private final OutputStream	out;
	private final Cipher		cipher;
	private final byte[]		buffer	= new byte[CHUNK + 32];
	private boolean				closed;

	/**
	 * This stub writes one AES/CTR stream behind a 16-byte random IV and ignores the volume's
	 * blockSize. EncFS instead encrypts file content block by block at that size.
	 */
	public EncFSOutputStream(EncFSVolume volume, OutputStream out) throws EncFSUnsupportedException, IOException {
		byte[] iv = new byte[EncFSCrypto.IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		try {
			this.cipher = EncFSCrypto.ctrCipher(Cipher.ENCRYPT_MODE, volume.getContentKey(), iv);
		} catch (GeneralSecurityException e) {
			throw new EncFSUnsupportedException("Crypto not available: " + e);
		}
		this.out = out;
		out.write(iv);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Stream closed");
		try {
			while (len > 0) {
				int n = Math.min(len, CHUNK);
				out.write(buffer, 0, cipher.update(b, off, n, buffer, 0));
				off += n;
				len -= n;
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		try {
			out.write(buffer, 0, cipher.doFinal(buffer, 0));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}
}
