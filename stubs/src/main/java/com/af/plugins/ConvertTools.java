/*
 * Stand-in for the plugin library's ConvertTools, which is not served: Base64 through
 * commons-codec.
 */
package com.af.plugins;

import org.apache.commons.codec.binary.Base64;

public class ConvertTools {

	public static String base64Encode(byte[] bytes) {
		return Base64.encodeBase64String(bytes);
	}
}
