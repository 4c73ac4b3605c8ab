/*
 * Turns an int into a 64-character lowercase hex string by hashing a fixed prefix plus the number
 * with SHA-256, keeping no state between calls.
 */
package telvezo.app.usbcamera.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The developer payload sent with a purchase and checked when it returns. The same n always gives
 * the same payload: the hex SHA-256 digest of the package name and n.
 */
public class PayloadUtil {
	public static String buildPayload(int n) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					("telvezo.app.usbcamera:" + n).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops sign extension, so byte -1 gives "ff" rather than a
				// negative number; 32 digest bytes give 64 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
