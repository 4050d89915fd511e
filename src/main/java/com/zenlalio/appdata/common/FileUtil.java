/*
 * Manages the SDK's on-disk event batches plus general file helpers. write2UploadTempFile appends
 * events as an unterminated JSON array inside a new timestamp-named ".tmp" directory under
 * files/appdata_<package>/upload; getUnpackedDir and getUnpackedListDir later find such
 * directories, and readFromFile(File, int) closes the array when reading one file back. Pending
 * uploads are regular files with all-digit names in the same upload directory, found by
 * getPendingFile and read whole as bytes. The remaining methods resolve cache and external storage
 * paths, query partition sizes, delete trees recursively with retries, and keep the cuid string in
 * a file on external storage.
 */
package com.zenlalio.appdata.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileUtil {

	private final static String LOG_TAG = "FileUtil";
	
	/**
	 * Selectors for getPartitionSize's type argument.
	 */
	public static final int PARTITION_FREE_SIZE = 0;
	public static final int PARTITION_TOTAL_SIZE = 1;
	
	/**
	 * FILE_TYPE_* and DIR_TYPE_* values share one int space in getFile and getFiles, so they must
	 * stay distinct.
	 */
	public static final int FILE_TYPE_APP = 0;
	public static final int FILE_TYPE_CONTENT = 1;
	public static final int FILE_TYPE_PAYMENT = 2;
	public static final int FILE_TYPE_PENDING = 3;
	
	public static final int DIR_TYPE_BASE = 4;
	public static final int DIR_TYPE_UPLOAD = 6;
	
	public static final int DIR_TYPE_TEMPORARY = 7;
	
	private static final String BASE_DIR_PREFIX = "appdata_";
	private static final String UPLOAD_DIR_NAME = "upload";
	
	private static final String APP_FILE = "app";
	private static final String CONTENT_FILE = "content";
	private static final String PAYMENT_FILE = "payment";
	
	/**
	 * Marks batch directories made by write2UploadTempFile; the DIR_TYPE_TEMPORARY filter matches
	 * on it.
	 */
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	
	private static final String CUID_FILE = "coolpad_cuid";
	private static final String CUID_PATH = "coolmart";

	/**
	 * Get the app cache directory, replacing the last two path segments with "cache".
	 * @param context The context to use
	 * @return The cache dir
	 */
	public static String getDiskCacheDir(Context context) {
		String cachePath = null;
		// External cache is used when media is mounted or the storage is not removable, and the
		// external cache exists. Otherwise the internal cache is used.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		// Drops the last two segments and appends "/cache", which needs at least two '/' in the
		// path: for "/data/data/pkg/cache" endindex is 14, the search in "/data/data/pk" finds 10,
		// giving "/data/data/cache".
		int endindex = cachePath.lastIndexOf('/');
		int startindex = cachePath.substring(0, endindex-1).lastIndexOf('/');
		cachePath = cachePath.substring(0, startindex) + "/cache";
		LogUtil.i(LOG_TAG, "cachePath is " + cachePath);
		return cachePath;
	}
	
	public static String getAppDataCacheDir(Context context) {
		// Appends only the prefix "appdata_", with no package name, to the path computed by
		// getDiskCacheDir.
		String appdataCachePath = getDiskCacheDir(context) + File.separator + BASE_DIR_PREFIX;
		return appdataCachePath;
	}
	
	/**
	 * Get the external sdcard storage directory.
	 * @return The SDCard storage directory, or null if it is not available.
	 */
	public static String getSDCardDir() {
		// Returns null only when storage is both unmounted and removable; non-removable external
		// storage is returned even when not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.isExternalStorageRemovable()) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Resolves files/appdata_<package> and, for DIR_TYPE_UPLOAD, its upload child; every other
	 * type maps to the base directory. Missing directories are created with mkdirs before
	 * returning.
	 */
	private static File getDir(Context context, int type) {
		File base = new File(context.getFilesDir(), BASE_DIR_PREFIX + context.getPackageName());
		File file = null;
		switch (type) {
			case DIR_TYPE_UPLOAD: {
				file = new File(base, UPLOAD_DIR_NAME);
				break;
			}
			
			default: {
				file = base;
				break;
			}
		}
		if(file != null && !file.exists()) {
			file.mkdirs();
		} else {
			LogUtil.i(LOG_TAG, file + " is exist ");
		}
		return file;
	}
	
	/**
	 * Each call makes a new directory named by the current milliseconds plus ".tmp" and appends
	 * eventList to the app, content or payment file inside it, writing '[' first when the file is
	 * empty and ',' after every event, so "{a}" and "{b}" give "[{a},{b},". Returns false for a
	 * null or empty list or an unknown type.
	 */
	public static boolean write2UploadTempFile(Context context, List<String> eventList, int type, final int  maxErrorCount) {
		if(eventList == null || eventList.isEmpty()) {
			LogUtil.w(LOG_TAG, "Null or empty event list while writting to file, abort.");
			return false;
		}
		context = context.getApplicationContext();
		File bizFile = new File(getDir(context, DIR_TYPE_UPLOAD), System.currentTimeMillis() + TEMP_FILE_SUFFIX);
		if(!bizFile.exists()) {
			bizFile.mkdirs();
		}
		switch (type) {
			case FILE_TYPE_APP: {
				bizFile = new File(bizFile, APP_FILE);
				break;
			}
			case FILE_TYPE_CONTENT: {
				bizFile = new File(bizFile, CONTENT_FILE);
				break;
			}
			case FILE_TYPE_PAYMENT: {
				bizFile = new File(bizFile, PAYMENT_FILE);
				break;
			}
			default: {
				LogUtil.e(LOG_TAG, "Unsupported file type while writting to file:" + type);
				return false;
			}
		}
		
		// The loop runs max(maxErrorCount, 1) times: with 3, --errorCount yields 2, 1, 0, allowing
		// three attempts; 0 or 1 gives a single attempt.
		int errorCount = maxErrorCount;
		
		do{
			BufferedWriter bufferedWriter = null;
			FileWriter fileWriter = null;
			try {
				if(!bizFile.exists()) {
					bizFile.createNewFile();
					LogUtil.w(LOG_TAG, "Illegal file status, " + bizFile + " should have been created formerly.");
				}
				// Opened in append mode, so a file already holding entries keeps them and gets no
				// second '['.
				fileWriter = new FileWriter(bizFile, true);
				bufferedWriter = new BufferedWriter(fileWriter);
				if(bizFile.length() == 0) {
					// The closing bracket is set when the file is read back
					bufferedWriter.append('[');
				}
				for (String jObj : eventList) {
					bufferedWriter.append(jObj);
					bufferedWriter.append(',');
				}
				bufferedWriter.flush();
				return true;
			} catch (Exception e) {
				LogUtil.e(LOG_TAG, "An error occured while writting to file " + bizFile, e);
				if(bizFile != null) {
					// Removing the partial file makes the next attempt start from an empty file
					// and write a fresh '['.
					bizFile.delete();
				}
			} finally {
				CommonUtil.close(bufferedWriter, fileWriter);
			}
		} while(--errorCount > 0);
		return false;
	}

	/**
	 * Writes content as the whole of bizFile, deleting an existing file first with up to two
	 * retries; returns false for null or empty content or on any exception.
	 */
	public static boolean write2File(byte[] content, File bizFile) {
		if(content == null || content.length == 0) {
			return false;
		}
		BufferedOutputStream bufferedOutput = null;
		FileOutputStream output = null;
		try {
			if(bizFile.exists()) {
				LogUtil.w(LOG_TAG, "Illegal state while writting to file " + bizFile + ", already exists!");
				delete(bizFile, 2);
			}
			bizFile.createNewFile();
			output = new FileOutputStream(bizFile);
			bufferedOutput = new BufferedOutputStream(output);
			bufferedOutput.write(content);
			bufferedOutput.flush();
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "An error occured while writting to file " + bizFile, e);
			return false;
		} finally {
			CommonUtil.close(bufferedOutput, output);
		}
		return true;
	}
	
	/**
	 * Get the size in bytes of a partition.
	 * 
	 * @param partition The path of the partition.
	 * @param type The type of size, including total size and free size.
	 * 
	 * @return The partition size in bytes.
	 */
	public static long getPartitionSize(String partition, int type) {
		if (TextUtils.isEmpty(partition)) {
			return 0L;
		}
		StatFs stat = null;
		try {
			stat = new StatFs(partition);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "An error occured while access " + partition, e);
			return 0L;
		}

		switch (type) {
			case PARTITION_FREE_SIZE: {// Free size
				// Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096
				// bytes is 4,096,000,000, above Integer.MAX_VALUE.
				return  ((long)stat.getAvailableBlocks() * stat.getBlockSize());
			}
			case PARTITION_TOTAL_SIZE: {// Total size
				return  ((long)stat.getBlockCount() * stat.getBlockSize());
			}
			default:
				break;
		}
		// Unknown types, empty paths and paths StatFs cannot open all give 0.
		return 0L;
	}
	
	/**
	 * Get the file that is waiting for uploading.
	 */
	public static File getPendingFile(Context context) {
		return getFile(context, FILE_TYPE_PENDING);
	}
	
	public static File getUnpackedDir(Context context) {
		return getFile(context, DIR_TYPE_TEMPORARY);
	}
	
	public static File[] getUnpackedListDir(Context context) {
		return getFiles(context, DIR_TYPE_TEMPORARY);
	}
	
	/**
	 * Lists the upload directory through a filter: DIR_TYPE_TEMPORARY accepts directories ending
	 * in ".tmp", FILE_TYPE_PENDING accepts regular files whose names are all digits, any other
	 * type accepts nothing. Returns the first match in File.listFiles order, which is unspecified,
	 * or null when there is none.
	 */
	private static File getFile(Context context, final int type) {
		
		if(context == null) {
			return null;
		}
		
		File[] dirs = getDir(context, DIR_TYPE_UPLOAD).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				switch (type) {
					case DIR_TYPE_TEMPORARY: {
						if (file.isDirectory() && file.getName().endsWith(TEMP_FILE_SUFFIX)) {
							return true;
						}
						break;
					}
					case FILE_TYPE_PENDING: {
						if(file.isFile() && TextUtils.isDigitsOnly(file.getName())) {
							return true;
						}
						break;
					}
				}
				return false;
			}
		});
		
		if(dirs != null && dirs.length > 0) {
			return dirs[0];
		}
		return null;
	}
	
	/**
	 * Same filter as getFile but returns every match; no match gives null rather than an empty
	 * array.
	 */
	private static File[] getFiles(Context context, final int type) {
		
		if(context == null) {
			return null;
		}
		
		File[] dirs = getDir(context, DIR_TYPE_UPLOAD).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				switch (type) {
					case DIR_TYPE_TEMPORARY: {
						if (file.isDirectory() && file.getName().endsWith(TEMP_FILE_SUFFIX)) {
							return true;
						}
						break;
					}
					case FILE_TYPE_PENDING: {
						if(file.isFile() && TextUtils.isDigitsOnly(file.getName())) {
							return true;
						}
						break;
					}
				}
				return false;
			}
		});
		
		if(dirs != null && dirs.length > 0) {
			return dirs;
		}
		return null;
	}
	
	/**
	 * Reads the app, content or payment file of one batch directory and swaps its final character,
	 * the trailing ',' left by write2UploadTempFile, for ']': "[{a},{b}," becomes "[{a},{b}]".
	 * Returns null for an unknown type or an empty or missing file, since File.length is 0 for a
	 * missing file.
	 */
	public static String readFromFile(File unpackDir, int type) {
		File bizFile  = null;
		switch (type) {
			case FILE_TYPE_APP: {
				bizFile = new File(unpackDir, APP_FILE);
				break;
			}
			case FILE_TYPE_CONTENT: {
				bizFile = new File(unpackDir, CONTENT_FILE);
				break;
			}
			case FILE_TYPE_PAYMENT: {
				bizFile = new File(unpackDir, PAYMENT_FILE);
				break;
			}
			default: {
				LogUtil.e(LOG_TAG, "Unsupported file type while reading from file:" + type);
				return null;
			}
		}
		if(bizFile.length() == 0) {
			LogUtil.i(LOG_TAG, "File " + bizFile + " is empty.");
			return null;
		}
		StringBuilder strBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		FileReader fileReader  = null;
		try {
			fileReader = new FileReader(bizFile);
			bufferedReader = new BufferedReader(fileReader);
			char[] buffer = new char[1024];
			int len = -1;
			while((len = bufferedReader.read(buffer)) != -1) {
				strBuilder.append(buffer, 0, len);
			}
			// Replace the trailing comma to close the JSON array
			strBuilder.setCharAt(strBuilder.length() - 1, ']');
		} catch (Exception e) {
			// The catch only logs, so whatever was appended before the error is returned.
			LogUtil.e(LOG_TAG, "An error occured while reading file " + bizFile, e);
		} finally {
			CommonUtil.close(bufferedReader, fileReader);
		}
		return strBuilder.toString();
	}

	/**
	 * Reads a whole file as bytes. A null or empty file goes to delete, which removes an empty
	 * file from disk, and null is returned; read errors also give null.
	 */
	public static byte[] readFromFile(File bizFile) {
		if(bizFile == null || bizFile.length() == 0) {
			LogUtil.i(LOG_TAG, "Invalid file while reading from file " + bizFile);
			delete(bizFile, 2);
			return null;
		}
		byte[] total = new byte[0];
		BufferedInputStream bufferedInput = null;
		FileInputStream input = null;
		try {
			input = new FileInputStream(bizFile);
			bufferedInput = new BufferedInputStream(input);
			total = readBytes(bufferedInput, 4096);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "An error occured while reading file " + bizFile, e);
			return null;
		} finally {
			CommonUtil.close(bufferedInput, input);
		}
		return total;
	}
	
	/**
	 * Collects the stream until end of input, copying each chunk into a new array through
	 * mergeArray, so reads of 4096, 4096 and 100 bytes give an 8292-byte result. The stream is
	 * left open for the caller.
	 */
	public static byte[] readBytes(InputStream in, int bufSize) throws IOException {
		byte[] buf = new byte[bufSize];
		byte[] total = new byte[0];
		int len = -1;
		while ((len = in.read(buf)) != -1) {
			byte[] tmp = new byte[len];
			System.arraycopy(buf, 0, tmp, 0, len);
			total = mergeArray(total, tmp);
		}
		return total;
	}
	
	/**
	 * Concatenates in argument order and skips null arguments: {1,2}, null, {3} gives {1,2,3}.
	 */
	public static byte[] mergeArray(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			if(array != null) {
				length += array.length;
			}
		}
		byte[] total = new byte[length];
		int index = 0;
		for (byte[] array : arrays) {
			if(array != null) {
				System.arraycopy(array, 0, total, index, array.length);
				index += array.length;
			}
		}
		return total;
	}
	
	/**
	 * Deletes a file or directory tree depth-first and returns whether dir itself was removed; a
	 * null or missing dir gives false. Each child is called with the same errorCount.
	 */
	public static boolean delete(File dir, int errorCount) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		boolean hasDeleted = true;
		if (dir.isDirectory() && dir.list().length != 0) {
			File[] files = dir.listFiles();
			for (File file : files) {
				// && short-circuits, so once one child fails the remaining siblings are not tried
				// and dir is kept.
				hasDeleted = hasDeleted && delete(file, errorCount);
			}
		} 
		final boolean childrenDeleted = hasDeleted;
		// dir.delete is tried up to errorCount+1 times: with 2, the post-decrement checks 2 and 1
		// pass and 0 stops, three tries in all.
		do{
			hasDeleted = childrenDeleted && dir.delete();
		}while(hasDeleted == false && errorCount-->0);
		if(hasDeleted != true) {
			LogUtil.e(LOG_TAG, "An error occured while deleting file " + dir);
		}
		return hasDeleted;
	}
	
	/**
	 * Stores cuid, passed through SecurityUtil.encodeBase64, in a fixed file inside a fixed folder
	 * of external storage, creating both when missing; writeString2File then replaces any earlier
	 * value.
	 */
	public static void writeCuidToStorage(Context ctx, String cuid) {
	
		String path = getSDCardDir()+File.separator+CUID_PATH;
		
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		File fCuid = new File(file,CUID_FILE);
		if(fCuid != null && !fCuid.exists()){
			try {
				fCuid.createNewFile();
			} catch (IOException e) {
				LogUtil.e(LOG_TAG, "An error occured while create file " + fCuid, e);
			}
		}
		//encode
		String enCuid = SecurityUtil.encodeBase64(cuid);
		writeString2File(ctx,fCuid.getPath(),enCuid);
	}
	
	/**
	 * Reads the file written by writeCuidToStorage and decodes it with SecurityUtil.decodeBase64;
	 * returns null if the file is missing or empty.
	 */
	public static String readCuidFromStorage(Context ctx) {
		String cuid = null;
		String path = getSDCardDir()+File.separator+CUID_PATH;
		
		File file = new File(path, CUID_FILE);
		if(file != null && file.exists()){
			String enCuid = readStringFromFile(file);
			if(TextUtils.isEmpty(enCuid)){
				return cuid;
			}
			cuid = SecurityUtil.decodeBase64(enCuid);
			return cuid;
		}
		return cuid;
	}
	
	/**
	 * FileWriter is opened without append, so the file's content is replaced by string; IO errors
	 * are only logged.
	 */
	public static void writeString2File(Context context,String path, String string) {

		File bizFile	= new File(path);
		FileWriter wr = null;
		try {
			if(bizFile != null && !bizFile.exists()) {
				bizFile.createNewFile();
			}
			wr = new FileWriter(bizFile);
			wr.write(string);
			wr.flush();
		} catch (IOException e) {
			LogUtil.e(LOG_TAG, "An error occured while writting to file " + bizFile, e);
		} finally {
			CommonUtil.close(wr);
		}
		
	}
	/**
	 * Returns the whole file as text, or null for an empty or missing file; read errors are logged
	 * and the text read so far is returned.
	 */
	public static String readStringFromFile(File file) {
		if(file.length() == 0) {
			LogUtil.i(LOG_TAG, "File " + file + " is empty.");
			return null;
		}
		StringBuilder strBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		FileReader fileReader  = null;
		try {
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			char[] buffer = new char[1024];
			int len = -1;
			while((len = bufferedReader.read(buffer)) != -1) {
				strBuilder.append(buffer, 0, len);
			}
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "An error occured while reading file " + file, e);
		} finally {
			CommonUtil.close(bufferedReader, fileReader);
		}
		return strBuilder.toString();
	}


	/**
	 * True when the free bytes reported by getPartitionSize are at least Threshold; since that
	 * method returns 0 on failure, any positive Threshold makes an unreadable path report false.
	 */
	public static boolean isStorageAvailable(Context context, String path, long Threshold) {
		
		long partitionFreeSize = FileUtil.getPartitionSize(path, FileUtil.PARTITION_FREE_SIZE);
		if(partitionFreeSize < Threshold) {
			return false;
		}
		return true;
	}
}
