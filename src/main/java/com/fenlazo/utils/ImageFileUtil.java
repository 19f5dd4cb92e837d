package com.fenlazo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Photo files of the screens that take, pick and upload pictures. */
public class ImageFileUtil {
	/** A new, not yet existing JPEG file in the app's picture folder, named after the given prefix. */
	public static File createImageFile(Context context, String prefix) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return new File(dir, prefix + "_" + System.nanoTime() + ".jpg");
	}

	public static Bitmap decodeBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static void saveBitmap(Bitmap bitmap, String dirPath, String fileName) {
		File dir = new File(dirPath);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			LogUtil.i(e.toString());
		}
	}

	/** Copies a picked picture into a file of its own; null when it cannot be read. */
	public static File getFileFromUri(Uri uri, Context context) {
		File file = createImageFile(context, "pick");
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (IOException e) {
			LogUtil.i(e.toString());
			return null;
		}
	}
}
