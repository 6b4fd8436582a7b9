/*
 * Collects module names from the .jar files in a directory or an assets folder, and copies one
 * asset file into a directory. Both traverseFolder overloads only list file names and hand them to
 * addModuleNames. That method strips the suffix and adds each name to the caller's set, so names
 * from several folders merge without duplicates.
 */
package com.elrerel.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class FilesUtils {
	private final static String TAG = FilesUtils.class.getName();
	private final static String JAR = ".jar";

	// 目录中的模块名（去掉 .jar 的文件名）
	public static void traverseFolder(String dir, HashSet<String> names) {
		String[] files = new File(dir).list();
		// File.list gives null when dir is not a readable directory, and the set is then left as
		// it was.
		if (files != null) {
			addModuleNames(files, names);
		}
	}

	// assets 目录中的模块名
	public static void traverseFolder(Context ctx, String assetDir, HashSet<String> names) {
		try {
			String[] files = ctx.getAssets().list(assetDir);
			if (files != null) {
				addModuleNames(files, names);
			}
		} catch (Exception e) {
			Logger.e(TAG, "traverseFolder " + assetDir + " " + e.toString());
		}
	}

	private static void addModuleNames(String[] files, HashSet<String> names) {
		for (String name : files) {
			// The match is case-sensitive: "core.jar" adds "core", while "core.JAR" and
			// "readme.txt" are skipped.
			if (name.endsWith(JAR)) {
				names.add(name.substring(0, name.length() - JAR.length()));
			}
		}
	}

	// 把 assets/assetDir/fileName 拷到 destDir/fileName
	public static boolean CopyFile(Context ctx, String fileName, String assetDir, String destDir, int type) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = ctx.getAssets().open(assetDir + "/" + fileName);
			// Missing parent directories are created, and an existing file of the same name is
			// overwritten.
			new File(destDir).mkdirs();
			out = new FileOutputStream(new File(destDir, fileName));
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			// Cleared after a successful close so the finally block does not close it a second
			// time.
			out = null;
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "CopyFile " + fileName + " " + e.toString());
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}
}
