/*
 * Compresses a string or a whole input stream into an in-memory gzip byte array, returning null
 * when an IOException occurs.
 */
package com.zenlalio.appdata.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {

	public static byte[] gzip(String str) {
		// Uses UTF-8 to turn the string into bytes before compressing.
		return gzip(str,"UTF-8");
	}
	
	/**
	 * An unsupported charset makes getBytes throw UnsupportedEncodingException, which is an
	 * IOException, so the method returns null.
	 */
	public static byte[] gzip(String str, String charset) {
		ByteArrayOutputStream baos = null;
		GZIPOutputStream gzos = null;
		byte[] compressed = null;
		try {
			baos = new ByteArrayOutputStream();
			gzos = new GZIPOutputStream(baos);
			gzos.write(str.getBytes(charset));
			// finish writes the gzip trailer into baos, so toByteArray must come after it to get
			// complete data.
			gzos.finish();
			compressed = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CommonUtil.close(gzos, baos);
		}
		return compressed;
	}
	
	public static byte[] gzip(InputStream in) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream bis = null;
		GZIPOutputStream gzos = null;
		byte[] compressed = null;
		try {
			bis = new BufferedInputStream(in);
			gzos = new GZIPOutputStream(baos);
			// The whole stream is read into memory with FileUtil.readBytes before compression
			// begins.
			gzos.write(FileUtil.readBytes(bis, 4096));
			gzos.finish();
			compressed = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CommonUtil.close(bis, gzos,baos);
		}
		return compressed;
	}
}
