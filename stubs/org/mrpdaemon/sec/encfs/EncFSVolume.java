// Stands in for the EncFS Java library (a small replacement written for this project).
package org.mrpdaemon.sec.encfs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A volume: a folder whose config file holds a random volume key, sealed with AES/GCM under a key
 * derived from the password with PBKDF2. Content and names use separate keys derived from the
 * volume key.
 *
 * The config file is UTF-8 text of "name=value" lines (base64url for bytes): version,
 * volumeKeySize, blockSize, uniqueIV, chainedNameIV, iterations, salt, keyNonce, volumeKey.
 */
public class EncFSVolume {

	/**
	 * The config keeps EncFS's file name, but this stub writes and reads plain UTF-8 name=value
	 * lines under it. EncFS stores this file as XML.
	 */
	static final String			CONFIG_FILE		= ".encfs6.xml";
	private static final int	VERSION			= 1;
	private static final int	ITERATIONS		= 50000;
	private static final int	PASSWORD_KEY_BYTES	= 32;
	private static final int	SALT_BYTES		= 16;
	private static final int	NONCE_BYTES		= 12;
	private static final int	TAG_BYTES		= 16;

	private final byte[]		passwordKey;
	private final SecretKeySpec	contentKey;
	private final SecretKeySpec	nameKey;
	private final SecretKeySpec	nameMacKey;

	public EncFSVolume(EncFSLocalFileProvider provider, String password) throws EncFSInvalidPasswordException,
			EncFSInvalidConfigException, EncFSCorruptDataException, EncFSUnsupportedException, IOException {
		this(provider.getFolder(), password, null);
	}

	public EncFSVolume(EncFSLocalFileProvider provider, byte[] passwordKey) throws EncFSInvalidPasswordException,
			EncFSInvalidConfigException, EncFSCorruptDataException, EncFSUnsupportedException, IOException {
		this(provider.getFolder(), null, passwordKey);
	}

	public EncFSVolume(String folderPath, String password) throws EncFSInvalidPasswordException,
			EncFSInvalidConfigException, EncFSCorruptDataException, EncFSUnsupportedException, IOException {
		this(new File(folderPath), password, null);
	}

	public EncFSVolume(String folderPath, byte[] passwordKey) throws EncFSInvalidPasswordException,
			EncFSInvalidConfigException, EncFSCorruptDataException, EncFSUnsupportedException, IOException {
		this(new File(folderPath), null, passwordKey);
	}

	/**
	 * This stub seals the volume key with AES/GCM under a PBKDF2-HMAC-SHA256 key and derives
	 * separate content and name keys from it by HMAC. EncFS derives its password key with
	 * PBKDF2-HMAC-SHA1 and wraps the volume key in its own format with a checksum.
	 */
	private EncFSVolume(File folder, String password, byte[] key) throws EncFSInvalidPasswordException,
			EncFSInvalidConfigException, EncFSCorruptDataException, EncFSUnsupportedException, IOException {
		if (password == null && key == null)
			throw new EncFSInvalidPasswordException("No password given");
		if (key != null && key.length != PASSWORD_KEY_BYTES)
			throw new EncFSInvalidPasswordException("Invalid password key");

		Map<String, String> cfg = readConfig(new File(folder, CONFIG_FILE));
		if (intValue(cfg, "version") != VERSION)
			throw new EncFSUnsupportedException("Unsupported config version");
		int keyBytes = keyBytes(intValue(cfg, "volumeKeySize"));
		int iterations = intValue(cfg, "iterations");
		byte[] salt = bytesValue(cfg, "salt");
		byte[] nonce = bytesValue(cfg, "keyNonce");
		byte[] sealed = bytesValue(cfg, "volumeKey");
		if (iterations <= 0 || salt.length == 0 || nonce.length != NONCE_BYTES
				|| sealed.length != keyBytes + TAG_BYTES)
			throw new EncFSInvalidConfigException("Invalid key parameters");

		try {
			if (key == null)
				key = deriveKey(password, salt, iterations);
			byte[] volumeKey;
			try {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BYTES * 8, nonce));
				volumeKey = cipher.doFinal(sealed);
			} catch (AEADBadTagException e) {
				throw new EncFSInvalidPasswordException("Invalid password");
			} catch (InvalidKeyException e) {
				throw new EncFSInvalidPasswordException("Invalid password");
			}
			this.passwordKey = key.clone();
			this.contentKey = new SecretKeySpec(subKey(volumeKey, "content", keyBytes), "AES");
			this.nameKey = new SecretKeySpec(subKey(volumeKey, "name", keyBytes), "AES");
			this.nameMacKey = new SecretKeySpec(subKey(volumeKey, "name-mac", 32), "HmacSHA256");
		} catch (GeneralSecurityException e) {
			throw new EncFSUnsupportedException("Crypto not available: " + e);
		}
	}

	/**
	 * Writes a new config file with a new random volume key into the provider's folder,
	 * replacing any config file there.
	 */
	public static void createVolume(EncFSLocalFileProvider provider, EncFSConfig config, String password)
			throws EncFSInvalidPasswordException, EncFSInvalidConfigException, EncFSCorruptDataException,
			EncFSUnsupportedException, IOException {
		if (password == null)
			throw new EncFSInvalidPasswordException("No password given");
		int keyBytes = keyBytes(config.getVolumeKeySize());

		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_BYTES];
		byte[] nonce = new byte[NONCE_BYTES];
		byte[] volumeKey = new byte[keyBytes];
		random.nextBytes(salt);
		random.nextBytes(nonce);
		random.nextBytes(volumeKey);
		byte[] sealed;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(password, salt, ITERATIONS), "AES"),
					new GCMParameterSpec(TAG_BYTES * 8, nonce));
			sealed = cipher.doFinal(volumeKey);
		} catch (GeneralSecurityException e) {
			throw new EncFSUnsupportedException("Crypto not available: " + e);
		}

		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String text = "# volume config\n"
				+ "version=" + VERSION + "\n"
				+ "volumeKeySize=" + config.getVolumeKeySize() + "\n"
				+ "blockSize=" + config.getBlockSize() + "\n"
				+ "uniqueIV=" + config.isUniqueIV() + "\n"
				+ "chainedNameIV=" + config.isChainedNameIV() + "\n"
				+ "iterations=" + ITERATIONS + "\n"
				+ "salt=" + b64.encodeToString(salt) + "\n"
				+ "keyNonce=" + b64.encodeToString(nonce) + "\n"
				+ "volumeKey=" + b64.encodeToString(sealed) + "\n";
		OutputStream out = new FileOutputStream(new File(provider.getFolder(), CONFIG_FILE));
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * The key derived from the password; the byte[] constructors open the volume with it.
	 */
	public byte[] getPasswordKey() {
		return passwordKey.clone();
	}

	SecretKeySpec getContentKey() {
		return contentKey;
	}

	SecretKeySpec getNameKey() {
		return nameKey;
	}

	SecretKeySpec getNameMacKey() {
		return nameMacKey;
	}

	private static int keyBytes(int bits) throws EncFSUnsupportedException {
		if (bits != 128 && bits != 192 && bits != 256)
			throw new EncFSUnsupportedException("Unsupported volume key size: " + bits);
		return bits / 8;
	}

	private static byte[] deriveKey(String password, byte[] salt, int iterations) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, PASSWORD_KEY_BYTES * 8);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} finally {
			spec.clearPassword();
		}
	}

	private static byte[] subKey(byte[] volumeKey, String label, int length) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(volumeKey, "HmacSHA256"));
		mac.update(label.getBytes(StandardCharsets.UTF_8));
		mac.update((byte) 1);
		byte[] out = new byte[length];
		System.arraycopy(mac.doFinal(), 0, out, 0, length);
		return out;
	}

	private static Map<String, String> readConfig(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		Map<String, String> cfg = new HashMap<String, String>();
		for (String line : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith("#"))
				cfg.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return cfg;
	}

	private static String value(Map<String, String> cfg, String name) throws EncFSInvalidConfigException {
		String v = cfg.get(name);
		if (v == null)
			throw new EncFSInvalidConfigException("Config lacks " + name);
		return v;
	}

	private static int intValue(Map<String, String> cfg, String name) throws EncFSInvalidConfigException {
		try {
			return Integer.parseInt(value(cfg, name));
		} catch (NumberFormatException e) {
			throw new EncFSInvalidConfigException("Invalid " + name + " in config");
		}
	}

	private static byte[] bytesValue(Map<String, String> cfg, String name) throws EncFSInvalidConfigException {
		try {
			return Base64.getUrlDecoder().decode(value(cfg, name));
		} catch (IllegalArgumentException e) {
			throw new EncFSInvalidConfigException("Invalid " + name + " in config");
		}
	}
}
