package dk.dalretec.customers.vd.core.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a response body into a String.
 */
public class HttpUtil {

	/**
	 * Reads the whole stream with the given charset (UTF-8 when null or empty), line breaks
	 * included as they arrive. The stream is not closed here; the caller closes it.
	 */
	public String convertStreamToString(InputStream in, String charset) throws IOException {
		if (charset == null || charset.trim().length() == 0) {
			charset = "UTF-8";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset.trim()));
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, read);
		}
		return sb.toString();
	}
}
