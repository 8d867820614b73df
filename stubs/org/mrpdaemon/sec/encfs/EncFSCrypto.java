// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File name encryption. An encoded name is base64url (no padding) of a 16-byte tag followed by
 * the UTF-8 name under AES/CTR, the tag being HMAC-SHA256 of the name cut to 16 bytes and also
 * serving as the IV. The same name always gives the same encoded name within a volume; the
 * folder path is not used.
 */
public class EncFSCrypto {

	static final int	IV_LENGTH	= 16;

	public static String encodeName(EncFSVolume volume, String name, String folderPath) throws EncFSCorruptDataException {
		if (name == null || name.length() == 0)
			throw new EncFSCorruptDataException("Empty file name");
		byte[] plain = name.getBytes(StandardCharsets.UTF_8);
		try {
			byte[] out = new byte[IV_LENGTH + plain.length];
			System.arraycopy(nameTag(volume, plain), 0, out, 0, IV_LENGTH);
			ctrCipher(Cipher.ENCRYPT_MODE, volume.getNameKey(), Arrays.copyOf(out, IV_LENGTH))
					.doFinal(plain, 0, plain.length, out, IV_LENGTH);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new EncFSCorruptDataException("Cannot encode name: " + e);
		}
	}

	public static String decodeName(EncFSVolume volume, String encodedName, String folderPath)
			throws EncFSCorruptDataException, EncFSChecksumException {
		if (encodedName == null)
			throw new EncFSCorruptDataException("No name given");
		byte[] in;
		try {
			in = Base64.getUrlDecoder().decode(encodedName);
		} catch (IllegalArgumentException e) {
			throw new EncFSCorruptDataException("Not an encoded name: " + encodedName);
		}
		// Only the exact form encodeName writes counts (no padding, no stray bits).
		if (in.length <= IV_LENGTH || !Base64.getUrlEncoder().withoutPadding().encodeToString(in).equals(encodedName))
			throw new EncFSCorruptDataException("Not an encoded name: " + encodedName);
		try {
			byte[] tag = Arrays.copyOf(in, IV_LENGTH);
			byte[] plain = ctrCipher(Cipher.DECRYPT_MODE, volume.getNameKey(), tag).doFinal(in, IV_LENGTH,
					in.length - IV_LENGTH);
			if (!MessageDigest.isEqual(tag, nameTag(volume, plain)))
				throw new EncFSChecksumException("Name checksum mismatch: " + encodedName);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new EncFSCorruptDataException("Cannot decode name: " + e);
		}
	}

	private static byte[] nameTag(EncFSVolume volume, byte[] plain) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(volume.getNameMacKey());
		return Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
	}

	static Cipher ctrCipher(int mode, SecretKeySpec key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}
}
