package photo;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** The photos chosen for a comment: their pictures and file paths, shown and pruned by the photo pagers. */
public class PhotoStore {
	public static List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	public static List<String> paths = new ArrayList<String>();
	public static int count = 0;
}
