/*
 * Static helpers over one shared SecureRandom: filling arrays with random bytes, and DES
 * encryption in ECB mode without padding.
 */
package com.common.lib.base.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Fills the array with random bytes.
	 */
	public static void fill(byte[] bytes) {
		RANDOM.nextBytes(bytes);
	}

	/**
	 * Encrypts one 8-byte block with DES under the 8-byte key.
	 */
	public static byte[] transform(byte[] key, byte[] text) throws NoSuchAlgorithmException {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(text);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
