/*
 * Loads a PKCS#8 RSA private key and decrypts Base64 text using PKCS#1 v1.5 padding, reading the
 * plain text as UTF-8.
 */
package com.briravex.utilities;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {

	/**
	 * Reads a PKCS#8 private key, PEM or DER. The stream is closed.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream inputStream) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			if (! FileUtilities.copy(inputStream, outputStream)) throw new Exception("Can't read the key");
		} finally {
			// The stream is closed even when the copy fails.
			inputStream.close();
		}
		byte[] key = outputStream.toByteArray();
		String text = new String(key, StandardCharsets.US_ASCII);
		// PEM text has its BEGIN and END lines cut out, which leaves Base64 that Base64.DEFAULT
		// decodes across line breaks. DER bytes pass through unchanged.
		if (text.contains("-----BEGIN")) key = Base64.decode(text.replaceAll("-----[^-]*-----", ""), Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	public static String rsaDecrypt(PrivateKey key, String base64Text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(base64Text, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}
}
