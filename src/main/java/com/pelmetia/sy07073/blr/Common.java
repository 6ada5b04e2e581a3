/*
 * Finds the channel value for the installed package by scanning its own archive for an entry name
 * with the marker prefix, and falls back to the default when there is no such entry.
 */
package com.pelmetia.sy07073.blr;

import android.content.Context;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Common {
	private static final String CHANNEL_PREFIX = "META-INF/tgid_";

	/**
	 * 从安装包读取渠道号：空文件 META-INF/tgid_<渠道号>，没有时用 Constant.dfTgid
	 */
	public static String getChannelFromApk(Context context) {
		// The archive is closed on every path; any failure, such as an unreadable or missing file,
		// skips the scan and lands on the default.
		try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
			Enumeration<? extends ZipEntry> entries = apk.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith(CHANNEL_PREFIX)) {
					// The first match in archive order wins; META-INF/tgid_7788 yields 7788.
					return name.substring(CHANNEL_PREFIX.length());
				}
			}
		} catch (Exception e) {
		}
		return Constant.dfTgid;
	}
}
