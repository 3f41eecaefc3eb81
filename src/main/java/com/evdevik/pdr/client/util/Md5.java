package com.evdevik.pdr.client.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class Md5 {

	/**
	 * MD5 of the UTF-8 bytes, as 32 lowercase hex characters.
	 */
	public static String md5Encode(String str) {
		return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
	}

}
