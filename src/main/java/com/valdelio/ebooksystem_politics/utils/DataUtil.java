/*
 * Reads whole files into byte arrays from the app's assets, its private files directory or an
 * absolute path, writes to the private directory, and copies, deletes and logs file trees
 * recursively. All reads go through readAll, which buffers a stream in memory, and each stream is
 * closed through close in a finally block. Failures do not throw: readFromAssets and readFile
 * return null, readFromInternalStorageWithFileName returns an empty array, and write, copy and
 * delete return false. showFileOrDir walks the assets tree instead of the file system when the
 * path has the asset prefix.
 */
package com.valdelio.ebooksystem_politics.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 数据读写工具: assets、内部存储、外部存储的读取, 内部存储写入, 文件/目录的拷贝、删除和列出
 */
public class DataUtil {
	private static final String TAG = "DataUtil";

	/**
	 * A path with this prefix is read from the APK assets; the prefix is cut off before the
	 * AssetManager is queried.
	 */
	private static final String ASSETS_FILE_PREFIX = "file:///android_asset/";

	/**
	 * 读取assets中的文件
	 * 
	 * @param context
	 * @param assetPath assets下的相对路径
	 * @return 文件内容; 出错时返回null
	 */
	public static byte[] readFromAssets(Context context, String assetPath) {
		if (context == null || assetPath == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(assetPath);
			return readAll(in);
		} catch (IOException e) {
			Log.e(TAG, "readFromAssets() error: " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 读取内部存储中的文件
	 * 
	 * @param context
	 * @param absPath 文件绝对路径
	 * @return 文件内容; 出错时返回null
	 */
	public static byte[] readFromInternalStorageWithFilePath(Context context, String absPath) {
		return readFile(absPath);
	}

	/**
	 * 读取外部存储中的文件
	 * 
	 * @param context
	 * @param absPath 文件绝对路径
	 * @return 文件内容; 出错时返回null
	 */
	public static byte[] readFromExternalStorageWithFilePath(Context context, String absPath) {
		return readFile(absPath);
	}

	/**
	 * 读取应用私有目录(files)中的文件
	 * 
	 * @param context
	 * @param fileName 文件名
	 * @return 文件内容; 文件不存在或出错时返回空数组(不返回null)
	 */
	public static byte[] readFromInternalStorageWithFileName(Context context, String fileName) {
		if (context == null || fileName == null) {
			return new byte[0];
		}
		InputStream in = null;
		try {
			in = context.openFileInput(fileName);
			return readAll(in);
		} catch (FileNotFoundException e) {
			return new byte[0];
		} catch (IOException e) {
			Log.e(TAG, "readFromInternalStorageWithFileName() error: " + e);
			return new byte[0];
		} finally {
			close(in);
		}
	}

	/**
	 * 写入(覆盖)应用私有目录(files)中的文件
	 * 
	 * @param context
	 * @param fileName 文件名
	 * @param data 内容
	 * @return 是否成功
	 */
	public static boolean writeToInternalStorage(Context context, String fileName, byte[] data) {
		if (context == null || fileName == null || data == null) {
			return false;
		}
		OutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "writeToInternalStorage() error: " + e);
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * 拷贝文件或目录; 源为目录时把其内容递归拷贝到目标目录中
	 * 
	 * @param fromPath 源路径
	 * @param toPath 目标路径
	 * @return 是否全部成功
	 */
	public static boolean copyFileOrDir(String fromPath, String toPath) {
		if (fromPath == null || toPath == null) {
			return false;
		}
		return copy(new File(fromPath), new File(toPath));
	}

	/**
	 * Returns true only if every file under from was copied. A source directory's target is
	 * created with its parents, and each child is copied to the same name under it.
	 */
	private static boolean copy(File from, File to) {
		if (!from.exists()) {
			return false;
		}
		if (from.isDirectory()) {
			if (!to.exists() && !to.mkdirs()) {
				return false;
			}
			boolean result = true;
			File[] children = from.listFiles();
			if (children != null) {
				for (File child : children) {
					// copy runs before the && so that one failed child does not stop the rest from
					// being copied.
					result = copy(child, new File(to, child.getName())) && result;
				}
			}
			return result;
		}

		// A file copied onto an existing directory is placed inside it under its own name;
		// otherwise to is the target file itself. If mkdirs fails, FileOutputStream throws and the
		// method returns false.
		File target = to.isDirectory() ? new File(to, from.getName()) : to;
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copyFileOrDir() error: " + e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * 删除文件或目录(递归)
	 * 
	 * @param path
	 * @return 是否删除成功
	 */
	public static boolean delete(String path) {
		if (path == null || path.equals("")) {
			return false;
		}
		return delete(new File(path));
	}

	/**
	 * Children are removed first because File.delete fails on a directory that is not empty.
	 */
	private static boolean delete(File file) {
		if (!file.exists()) {
			return false;
		}
		boolean result = true;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// delete(child) runs first so that every child is tried even after a failure.
					result = delete(child) && result;
				}
			}
		}
		// A child that could not be removed leaves its directory non-empty, so that directory's
		// delete also fails and false is returned.
		return file.delete() && result;
	}

	/**
	 * 列出(日志输出)文件或目录内容, 用于调试; 支持file:///android_asset/前缀
	 * 
	 * @param context
	 * @param path
	 * @return 路径是否存在
	 */
	public static boolean showFileOrDir(Context context, String path) {
		if (path == null) {
			return false;
		}
		if (path.startsWith(ASSETS_FILE_PREFIX)) {
			if (context == null) {
				return false;
			}
			// Every trailing slash is removed, so the prefix followed by "docs//" becomes "docs",
			// and the bare prefix becomes the empty string, which is the assets root.
			String assetPath = path.substring(ASSETS_FILE_PREFIX.length());
			while (assetPath.endsWith("/")) {
				assetPath = assetPath.substring(0, assetPath.length() - 1);
			}
			return showAsset(context.getAssets(), assetPath);
		}
		File file = new File(path);
		if (!file.exists()) {
			Log.d(TAG, "not exists: " + path);
			return false;
		}
		showFile(file);
		return true;
	}

	/**
	 * An entry that lists no children is logged as a file, so an empty asset directory also looks
	 * like a file. Child paths are joined with "/", except at the root, where the path is empty.
	 */
	private static boolean showAsset(AssetManager assetManager, String assetPath) {
		try {
			String[] children = assetManager.list(assetPath);
			if (children == null || children.length == 0) {
				Log.d(TAG, "asset: " + assetPath);
				return true;
			}
			Log.d(TAG, "asset dir: " + assetPath);
			for (String child : children) {
				showAsset(assetManager, assetPath.equals("") ? child : assetPath + "/" + child);
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "showFileOrDir() error: " + e);
			return false;
		}
	}

	private static void showFile(File file) {
		if (file.isDirectory()) {
			Log.d(TAG, "dir: " + file.getPath());
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					showFile(child);
				}
			}
		} else {
			Log.d(TAG, "file: " + file.getPath() + ", size: " + file.length());
		}
	}

	private static byte[] readFile(String absPath) {
		if (absPath == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(absPath);
			return readAll(in);
		} catch (IOException e) {
			Log.e(TAG, "readFile() error: " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Copies 8 KB chunks until read returns -1, so the whole content is held in memory at once.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * Close errors are only printed, so they never change the caller's result.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
