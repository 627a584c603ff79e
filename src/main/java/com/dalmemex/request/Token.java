/*
 * Produces Base64 HMAC-SHA256 signatures and hexadecimal message digests of UTF-8 text. The two
 * getToken overloads differ only in where the key comes from, and getHash uses bytesToHex to
 * render the digest. getToken and getHash print any exception and return null.
 */
package com.dalmemex.request;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Token {
	
	public static final String KEY_NORMAL = "YOUR_HMAC_KEY";

	private static final String UTF_8_ENCODING= "UTF-8";
	private static final String HmacSHA256 = "HmacSHA256";

	/**
	 * Signs message with the built-in KEY_NORMAL key and returns the Base64 MAC on one line, or
	 * null if anything throws, including a null message.
	 */
	public static String getToken(String message){
		try{
			Mac sha256_HMAC = Mac.getInstance(HmacSHA256);
			SecretKeySpec secret_key = new SecretKeySpec(KEY_NORMAL.getBytes(UTF_8_ENCODING), HmacSHA256);
			sha256_HMAC.init(secret_key);
			String hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes(UTF_8_ENCODING)), Base64.DEFAULT);
			if (hash != null) {
				// Base64.DEFAULT wraps lines and ends with a newline, so all newlines are stripped
				// to give one continuous token string.
				return hash.replace("\n", "");
			}
			return "";
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Same as the single-argument version but keyed with keySecret; a null keySecret ends in null
	 * from the catch.
	 */
	public static String getToken(String keySecret, String message){
		try{
			Mac sha256_HMAC = Mac.getInstance(HmacSHA256);
			SecretKeySpec secret_key = new SecretKeySpec(keySecret.getBytes(UTF_8_ENCODING), HmacSHA256);
			sha256_HMAC.init(secret_key);
			String hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes(UTF_8_ENCODING)), Base64.DEFAULT);
			if (hash != null) {
				return hash.replace("\n", "");
			}
			return "";
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * SHA-256 gives 32 bytes, so the result is 64 lowercase hex characters.
	 */
	public static String getHash(String message){
		return Token.getHash("SHA-256", message);
	}

	/**
	 * algorithm is any name MessageDigest accepts; an unknown name ends in null.
	 */
	public static String getHash(String algorithm, String message){
		try{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.reset();
			digest.digest(message.getBytes(UTF_8_ENCODING));
			String hash = Token.bytesToHex(digest.digest(message
					.getBytes(UTF_8_ENCODING)));
			if (hash != null) {
				return hash.replace("\n", "");
			}
			return "";
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static String bytesToHex(byte[] in) {
		final StringBuffer hexString = new StringBuffer();
		for (int i = 0, j = in.length; i < j; i++) {
			// Adding 0x100 forces a three-digit hex string and substring(1) drops the leading 1,
			// so byte 0x0A gives "10a" and then "0a" rather than "a".
			hexString.append(Integer.toString((in[i] & 0xFF) + 0x100, 16).substring(1));
		}
		return hexString.toString();
	}
}
