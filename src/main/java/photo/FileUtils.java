package photo;

import com.fenlazo.sys.SystemGlobalVar;

import java.io.File;

/** The folder of the comment photos' files (the app's external "photo" folder). */
public class FileUtils {
	private static File dir() {
		return SystemGlobalVar.getInstance().getExternalFilesDir("photo");
	}

	/** Deletes one photo file of the folder, by file name. */
	public static void delFile(String fileName) {
		File file = new File(dir(), fileName);
		if (file.isFile()) {
			file.delete();
		}
	}

	/** Deletes every photo file of the folder. */
	public static void deleteDir() {
		File[] files = dir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
