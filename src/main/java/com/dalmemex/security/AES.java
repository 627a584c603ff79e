/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, writing ciphertext as
 * lowercase hex and reading it back. The constructor derives a 16-byte key and IV from a string,
 * so instances built from the same string reverse each other's output. getDefaultInstance builds
 * one from an app string resource.
 */
package com.dalmemex.security;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	private SecretKeySpec secretKey;
	private IvParameterSpec ivSpec;

	public AES(String key) {
		try {
			byte[] textArr = key.getBytes();
			// Key bytes are copied into a fixed 16-byte array: longer keys keep only their first
			// 16 bytes and shorter ones are padded with zeros, giving an AES-128 key in every
			// case.
			byte[] bArr = new byte[16];
			for (int i = 0; i < textArr.length; i++) {
				if (i >= bArr.length) {
					break;
				}
				bArr[i] = textArr[i];
			}
			secretKey = new SecretKeySpec(bArr, "AES");
			ivSpec = new IvParameterSpec(bArr);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String encrypt(String text) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			// Padding rounds up to whole 16-byte blocks, so a 5-byte text gives 16 bytes, or 32
			// hex characters.
			byte[] cipherText = cipher.doFinal(text.getBytes());
			return bytesToHex(cipherText);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public String decrypt(String codeText) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			// Bad input, such as the wrong key or corrupted hex, ends in null from the catch.
			byte[] decryptedText = cipher.doFinal(toByte(codeText));
			return new String(decryptedText, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public String bytesToHex(byte[] in) {
		final StringBuffer hexString = new StringBuffer();
		for (int i = 0, j = in.length; i < j; i++) {
			hexString.append(Integer.toString((in[i] & 0xFF) + 0x100, 16).substring(1));
		}
		return hexString.toString();
	}

	public static byte[] toByte(String hexString) {
		// Reads two hex characters per byte and ignores an odd trailing one, so "0a1" gives a
		// single byte 0x0a.
		int len = hexString.length()/2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
		}
		return result;
	}

	public static AES getDefaultInstance(){
		return new AES(MainApplication.getInstance().getString(R.string.drop_call_jp));
	}

}
