/*
 * Installs APK files in one of two ways. The first runs pm through a root shell and maps pm's
 * textual failure name back to a numeric code. The second hands the file to the system installer
 * screen. installSilent relies on execRootCommand merging stderr into the captured output, so a
 * failure line is seen whichever stream pm writes it to.
 */
package com.selroza.market.util.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装工具类
 */
public class PackageUtils {

	/** pm输出的失败名称，下标i对应PackageManager的代码-(i+1)，即-1到-24 */
	private static final String[] INSTALL_FAILED = {
			"INSTALL_FAILED_ALREADY_EXISTS", "INSTALL_FAILED_INVALID_APK",
			"INSTALL_FAILED_INVALID_URI", "INSTALL_FAILED_INSUFFICIENT_STORAGE",
			"INSTALL_FAILED_DUPLICATE_PACKAGE", "INSTALL_FAILED_NO_SHARED_USER",
			"INSTALL_FAILED_UPDATE_INCOMPATIBLE", "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE",
			"INSTALL_FAILED_MISSING_SHARED_LIBRARY", "INSTALL_FAILED_REPLACE_COULDNT_DELETE",
			"INSTALL_FAILED_DEXOPT", "INSTALL_FAILED_OLDER_SDK",
			"INSTALL_FAILED_CONFLICTING_PROVIDER", "INSTALL_FAILED_NEWER_SDK",
			"INSTALL_FAILED_TEST_ONLY", "INSTALL_FAILED_CPU_ABI_INCOMPATIBLE",
			"INSTALL_FAILED_MISSING_FEATURE", "INSTALL_FAILED_CONTAINER_ERROR",
			"INSTALL_FAILED_INVALID_INSTALL_LOCATION", "INSTALL_FAILED_MEDIA_UNAVAILABLE",
			"INSTALL_FAILED_VERIFICATION_TIMEOUT", "INSTALL_FAILED_VERIFICATION_FAILURE",
			"INSTALL_FAILED_PACKAGE_CHANGED", "INSTALL_FAILED_UID_CHANGED" };

	/** 下标i对应代码-(100+i)，即-100到-110 */
	private static final String[] INSTALL_PARSE_FAILED = {
			"INSTALL_PARSE_FAILED_NOT_APK", "INSTALL_PARSE_FAILED_BAD_MANIFEST",
			"INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION", "INSTALL_PARSE_FAILED_NO_CERTIFICATES",
			"INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES", "INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING",
			"INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME", "INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID",
			"INSTALL_PARSE_FAILED_MANIFEST_MALFORMED", "INSTALL_PARSE_FAILED_MANIFEST_EMPTY",
			"INSTALL_FAILED_INTERNAL_ERROR" };

	/**
	 * 静默安装（root）。成功返回1；pm报告失败时返回对应的安装错误代码；
	 * 没有root、没有输出或无法识别的输出返回-1000000，调用者改为普通安装
	 */
	public static int installSilent(Context context, String apkPath) {
		StringBuilder output = new StringBuilder();
		// -r lets pm replace an already installed package, and the quotes keep a path with spaces
		// as one argument.
		ShellUtils.execRootCommand("pm install -r \"" + apkPath + "\"", output);
		String result = output.toString();
		// The test is case-sensitive and matches anywhere in the output, and it is checked before
		// any failure parsing.
		if (result.contains("Success")) {
			return 1;
		}
		// e.g. "Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]" or "Failure [INSTALL_FAILED_OLDER_SDK: ...]"
		int start = result.indexOf("Failure [");
		if (start >= 0) {
			start += "Failure [".length();
			int end = start;
			// The scan collects the run of upper-case letters and underscores after the bracket,
			// so it stops at ':' or ']'.
			while (end < result.length()
					&& (Character.isUpperCase(result.charAt(end)) || result.charAt(end) == '_')) {
				end++;
			}
			String name = result.substring(start, end);
			for (int i = 0; i < INSTALL_FAILED.length; i++) {
				if (INSTALL_FAILED[i].equals(name)) {
					// For example, INSTALL_FAILED_OLDER_SDK is at index 11 and returns -12, and
					// INSTALL_FAILED_INSUFFICIENT_STORAGE is at index 3 and returns -4.
					return -(i + 1);
				}
			}
			for (int i = 0; i < INSTALL_PARSE_FAILED.length; i++) {
				if (INSTALL_PARSE_FAILED[i].equals(name)) {
					// For example, INSTALL_PARSE_FAILED_NO_CERTIFICATES is at index 3 and returns
					// -103. INSTALL_FAILED_INTERNAL_ERROR appears only in this table, at index 10,
					// and returns -110.
					return -(100 + i);
				}
			}
		}
		// A failure name found in neither table lands here too, the same as having no root or
		// getting no output.
		return -1000000;
	}

	/**
	 * 调用系统安装界面；服务中调用也需要NEW_TASK
	 */
	public static void installNormal(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
