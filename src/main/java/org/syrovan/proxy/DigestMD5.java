/*
 * Computes digest authentication values as lowercase hex MD5. digestCalcHashOne hashes user, realm
 * and password, and digestCalcResponse combines that hash with the nonce and the hash of method
 * and URI.
 */
package org.syrovan.proxy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest authentication (RFC 2617 without qop)
 */
public class DigestMD5 {

	public static String digestCalcHashOne(String username, String realm, String password) throws NoSuchAlgorithmException {
		return md5(username + ":" + realm + ":" + password);
	}

	public static String digestCalcResponse(String ha1, String nonce, String method, String uri) throws NoSuchAlgorithmException {
		return md5(ha1 + ":" + nonce + ":" + md5(method + ":" + uri));
	}

	private static String md5(String text) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		// The text is encoded as ISO-8859-1, and each digest byte becomes two hex digits, so the
		// result has 32 characters.
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
