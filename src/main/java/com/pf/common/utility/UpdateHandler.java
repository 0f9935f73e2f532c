package com.pf.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes the values of a URL's query.
 */
public final class UpdateHandler {
	private UpdateHandler() {
	}

	/**
	 * "a%20b" and "a+b" give "a b".
	 */
	public static String decodeValue(String value) throws UnsupportedEncodingException {
		return URLDecoder.decode(value, "UTF-8");
	}
}
