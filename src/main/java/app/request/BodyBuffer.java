package app.request;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Holds one object for its kind: a request body's ByteArrayOutputStream for new BodyBuffer(), the
 * service for kind 1, and the device keystore for kind 0, whose keys encrypt and decrypt stored
 * secrets.
 */
public final class BodyBuffer {
	public final Object output;
	public final int kind;

	public BodyBuffer() {
		this(new ByteArrayOutputStream(), -1);
	}

	public BodyBuffer(Object output, int kind) {
		this.output = output;
		this.kind = kind;
	}

	/**
	 * AES-GCM with the keystore's key of that alias, made on first use. The result is Base64 of
	 * the 12-byte IV followed by the cipher text.
	 */
	public String encrypt(byte[] data, String alias) throws Exception {
		KeyStore keyStore = (KeyStore) output;
		if (!keyStore.containsAlias(alias)) {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStore.getProvider());
			generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			generator.generateKey();
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(alias, null));
		byte[] iv = cipher.getIV();
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public byte[] decrypt(String encoded, String alias) throws Exception {
		byte[] data = Base64.decode(encoded, Base64.DEFAULT);
		Key key = ((KeyStore) output).getKey(alias, null);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
		return cipher.doFinal(data, 12, data.length - 12);
	}
}
