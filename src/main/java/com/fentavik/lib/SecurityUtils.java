package com.fentavik.lib;

import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {

	/**
	 * The MD5 hash of value as 32 lower-case hex digits. An empty or null value gives "", so an empty
	 * password stays empty (and is cleared on the server).
	 */
	public static String md5(String value) {
		if (TextUtils.isEmpty(value)) return "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
