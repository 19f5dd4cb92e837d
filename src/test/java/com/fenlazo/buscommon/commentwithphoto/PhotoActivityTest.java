/*
 * Tests two photo-viewer screens against the static lists and count in PhotoStore. Before each
 * test, three empty JPEG files are created, each with a matching 8x8 bitmap, so that bitmaps,
 * paths and count start in step at 3. Each test opens a screen on the page given by the "ID"
 * extra, deletes pages with the delete button, and checks the store and the files on disk. With
 * PhotoActivity, deletions reach the store only after the enter button. With PhotoActivity2, a
 * deletion reaches the store right after the dialog's positive button. The last test checks that
 * no main-looper task is still scheduled once PhotoActivity2 is destroyed.
 */
package com.fenlazo.buscommon.commentwithphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import photo.PhotoStore;

public class PhotoActivityTest extends AppTestBase {
    /**
     * The test keeps these files so that it can later check which photos still exist on disk after
     * a deletion.
     */
    private final File[] files = new File[3];

    /** Three chosen photos, as the comment screen leaves them: bitmaps, and files named name.JPEG. */
    @Before
    public void choosePhotos() throws Exception {
        // The PhotoStore fields are static and outlive a single test, so they get new lists here.
        // Without this, one test's deletions would change the next test's starting data.
        PhotoStore.bitmaps = new ArrayList<>();
        PhotoStore.paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The files sit in the app's external "photo" directory. The second test relies on
            // this when it requires that directory to be empty.
            files[i] = new File(app().getExternalFilesDir("photo"), "p" + i + ".JPEG");
            files[i].createNewFile();
            PhotoStore.bitmaps.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            PhotoStore.paths.add(files[i].getPath());
        }
        PhotoStore.count = 3;
    }

    /**
     * Puts the page position in the "ID" extra and drives the activity through setup and visible.
     * The tests pass 0, 1 and 2 to start on the first, middle and last photo.
     */
    private <T extends android.app.Activity> T start(Class<T> type, int position) {
        return Robolectric.buildActivity(type, new Intent(app(), type).putExtra("ID", position)).setup().visible().get();
    }

    /**
     * Taps delete and, when confirm is set, presses the positive button of the latest dialog. It
     * then idles the main looper so that posted work finishes before the caller asserts.
     */
    private void delete(android.app.Activity activity, boolean confirm) {
        activity.findViewById(R.id.photo_bt_del).performClick();
        if (confirm) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletesPagesAndKeepsTheRestOnConfirm() {
        // Starting on the last photo, two deletions leave one page in the pager, yet the store
        // still holds all three paths.
        PhotoActivity activity = start(PhotoActivity.class, 2);
        delete(activity, false);
        delete(activity, false);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(3, PhotoStore.paths.size());
        // Enter commits the deletions. Only p0 stays, in the paths, in the bitmaps and on disk,
        // and the count drops from 3 to 1.
        activity.findViewById(R.id.photo_bt_enter).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(files[0].getPath()), PhotoStore.paths);
        assertEquals(1, PhotoStore.bitmaps.size());
        assertEquals(1, PhotoStore.count);
        assertTrue(files[0].exists());
        assertFalse(files[1].exists() || files[2].exists());
    }

    @Test
    public void exitDiscardsAndDeletingTheLastPhotoEmptiesTheStore() {
        PhotoActivity activity = start(PhotoActivity.class, 0);
        delete(activity, false);
        // Exit after a deletion finishes the screen, and the store keeps all three paths.
        activity.findViewById(R.id.photo_bt_exit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(3, PhotoStore.paths.size());

        // Trims both lists to the first photo while count stays 3. Deleting the only page then
        // finishes the screen, and the sum of 1 + 1 + 3 drops to 0.
        PhotoStore.paths.subList(1, 3).clear();
        PhotoStore.bitmaps.subList(1, 3).clear();
        activity = start(PhotoActivity.class, 0);
        delete(activity, false);
        assertTrue(activity.isFinishing());
        assertEquals(0, PhotoStore.paths.size() + PhotoStore.bitmaps.size() + PhotoStore.count);
        // The check covers the whole photo directory. So p1 and p2, which were removed only from
        // the lists, must be gone from disk too.
        assertEquals(0, app().getExternalFilesDir("photo").listFiles().length);
    }

    @Test
    public void photoActivity2DeletesFromTheStoreAfterConfirmAndShowsItsBarOnTap() {
        // Starts on the middle photo. A negative answer to the dialog leaves all three paths in
        // place.
        PhotoActivity2 activity = start(PhotoActivity2.class, 1);
        View bar = activity.findViewById(R.id.photo_relativeLayout);
        activity.findViewById(R.id.photo_bt_del).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, PhotoStore.paths.size());
        // After a confirmed deletion, only p1 is gone, from the list, the count (now 2) and the
        // disk.
        delete(activity, true);
        assertEquals(Arrays.asList(files[0].getPath(), files[2].getPath()), PhotoStore.paths);
        assertEquals(2, PhotoStore.count);
        assertFalse(files[1].exists());

        // The bar is hidden first, so the assertion shows that the page tap is what brings it
        // back.
        bar.setVisibility(View.GONE);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void photoActivity2LeavesNothingRunningWhenGone() {
        // Taps a page and lets three seconds pass, then tears the activity down and lets three
        // more pass. A next scheduled time of zero means the main looper has nothing left pending.
        ActivityController<PhotoActivity2> controller = Robolectric.buildActivity(PhotoActivity2.class).setup().visible();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).getChildAt(0).performClick();
        passTime(Duration.ofSeconds(3));
        controller.pause().stop().destroy();
        passTime(Duration.ofSeconds(3));
        assertEquals("nothing left to run", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
