package com.fenlazo.utils;

import android.os.Environment;

/** Where the app keeps its files on the device. */
public class StorageConfig {
	/** The shared storage's root folder, ending in "/". */
	public static String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
}
