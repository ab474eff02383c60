/*
 * Drives the album screen end to end under Robolectric with a paused main looper. Each test writes
 * small capture files into the JJhome folder on external storage and reaches the album through
 * visitor login, the device list and the account screen. It answers the storage permission prompt,
 * then checks the grid, the pager, edit-mode deletion or the refusal dialog. File names carry the
 * capture time in milliseconds, and the ordering and hour-grouping assertions rest on that.
 */
package com.galranix.auvilink.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.ImagePagerActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.PhotoActivity;
import com.galranix.auvilink.activity.UserInfoActivity;
import com.galranix.auvilink.testing.AppDriver;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** The album (PhotoActivity): snapshots and recordings in /JJhome, opened from the account menu. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AlbumTest {

    // file names are the capture times in ms: two in one hour, two in the next
    private static final long HOUR = 3600_000L;
    /**
     * Integer division followed by multiplication rounds the base time down to a whole hour:
     * 1_700_000_000_000 / 3_600_000 = 472_222, times 3_600_000 gives 1_699_999_200_000. So T0 +
     * 60_000 and T0 + 120_000 share one hour, and T0 + HOUR + 60_000 falls in the next.
     */
    private static final long T0 = 1_700_000_000_000L / HOUR * HOUR;
    private File dir;

    @Before
    public void setUp() {
        // Only the path is fixed here; capture() creates the folder on first use, so a test
        // without captures never creates it.
        dir = new File(Environment.getExternalStorageDirectory(), "JJhome");
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    /**
     * Writes a three-byte file named millis + ext, so T0 + 1_000 with ".jpg" becomes that number
     * followed by ".jpg"; the tests rely on the name for order and grouping.
     */
    private File capture(long millis, String ext) throws IOException {
        dir.mkdirs();
        File f = new File(dir, millis + ext);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    /** Visitor login, the account menu, then its album entry. */
    private PhotoActivity openAlbum() {
        // Each step allows 5000 ms for the next screen, and a null fails the test at the screen
        // that did not appear rather than later.
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        AppDriver.click("text_visitor");
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        AppDriver.click("common_header_right");
        assertNotNull(AppDriver.waitForActivity(UserInfoActivity.class, 5000));
        AppDriver.click("ll_device_photo");
        return AppDriver.waitForActivity(PhotoActivity.class, 5000);
    }

    private static int items() {
        // Counts the grid's items through AppDriver by resource name, so it reflects what has been
        // listed once loading has run.
        return AppDriver.itemCount("grid_view");
    }

    @Test
    public void browseListsCapturesNewestFirstGroupedByHour() throws IOException {
        capture(T0 + 60_000, ".jpg");
        capture(T0 + 120_000, ".jpg");
        capture(T0 + HOUR + 60_000, ".jpg");
        capture(T0 + HOUR + 120_000, ".mp4");
        // The .txt file is written but is not expected in the grid, so four of the five files
        // count.
        capture(T0, ".txt");
        openAlbum();
        // The album asks for storage access when it opens; granting it and pumping 300 ms lets the
        // listing load before counting.
        assertNotNull("storage permission asked", AppDriver.pendingPermissions());
        AppDriver.answerPermissions(true);
        AppDriver.pump(300);

        assertEquals(4, items());
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) AppDriver.view("grid_view");
        Set<String> heads = new HashSet<>();
        // Only laid-out children are walked, and the set merges repeated header texts, so a size
        // of two means the captures split into exactly two hour groups.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View head = grid.getHeaderAt(i);
            if (head != null) {
                heads.add(((TextView) head.findViewById(AppDriver.id("tv_head"))).getText().toString());
            }
        }
        assertEquals(2, heads.size());
    }

    @Test
    public void tapOpensPagerAtThatCaptureAndPagesThrough() throws IOException {
        // By capture time the .mp4 one hour later is newest, then the +2 s and +1 s photos; the
        // pager receives all three paths newest first, video included.
        File newest = capture(T0 + HOUR, ".mp4");
        File middle = capture(T0 + 2_000, ".jpg");
        capture(T0 + 1_000, ".jpg");
        openAlbum();
        AppDriver.answerPermissions(true);

        // Position 1 is the second item newest-first, so the pager opens on the middle capture and
        // its 1-based indicator reads "2/3".
        AppDriver.pick("grid_view", 1);
        ImagePagerActivity pager = AppDriver.waitForActivity(ImagePagerActivity.class, 5000);
        assertNotNull(pager);
        String[] urls = pager.getIntent().getStringArrayExtra("image_urls");
        assertEquals(newest.getAbsolutePath(), urls[0]);
        assertEquals(middle.getAbsolutePath(), urls[1]);
        assertEquals(3, urls.length);
        assertEquals("2/3", ((TextView) AppDriver.view("indicator")).getText().toString());

        ((ViewPager) AppDriver.view("pager")).setCurrentItem(2);
        // settle() lets the page change run, so the indicator reads "3/3" for index 2.
        AppDriver.settle();
        assertEquals("3/3", ((TextView) AppDriver.view("indicator")).getText().toString());
        // Back closes the pager and returns to the album rather than further back.
        AppDriver.back();
        assertTrue(AppDriver.current() instanceof PhotoActivity);
    }

    @Test
    public void editSelectDeleteAndSelectAll() throws IOException {
        File a = capture(T0 + 3_000, ".jpg");
        File b = capture(T0 + 2_000, ".jpg");
        File c = capture(T0 + 1_000, ".mp4");
        openAlbum();
        AppDriver.answerPermissions(true);
        AppDriver.pump(300);

        // The header's right button toggles edit mode: it shows the delete bar and reads "Cancel",
        // and after a delete it reads "Edit" again.
        AppDriver.click("common_header_right");
        assertTrue(AppDriver.view("ll_delete").isShown());
        assertEquals("Cancel", ((TextView) AppDriver.view("common_header_right")).getText().toString());
        AdapterView<?> grid = (AdapterView<?>) AppDriver.view("grid_view");
        // Grid children exist only after the looper runs, so it is pumped before the loop takes
        // the first child that carries a toggle button, passing over children without one.
        AppDriver.pump(100);
        View first = null;
        for (int i = 0; i < grid.getChildCount() && first == null; i++) {
            first = grid.getChildAt(i).findViewById(AppDriver.id("toggle_button"));
        }
        // Newest first, the first toggle belongs to a (T0 + 3_000), so only a is deleted and two
        // items remain.
        first.performClick();
        AppDriver.click("tv_delete");

        assertFalse(a.exists());
        assertTrue(b.exists() && c.exists());
        assertEquals(2, items());
        assertFalse(AppDriver.view("ll_delete").isShown());
        assertEquals("Edit", ((TextView) AppDriver.view("common_header_right")).getText().toString());

        AppDriver.click("common_header_right");
        // tv_checked selects every remaining capture, so the next delete removes both b and c and
        // empties the grid.
        AppDriver.click("tv_checked");
        AppDriver.click("tv_delete");
        assertFalse(b.exists() || c.exists());
        assertEquals(0, items());
    }

    @Test
    public void deleteWithNothingSelectedKeepsFilesAndLeavesEditMode() throws IOException {
        File a = capture(T0 + 1_000, ".jpg");
        openAlbum();
        AppDriver.answerPermissions(true);
        AppDriver.click("common_header_right");
        // Deleting with nothing picked removes no file yet still closes the delete bar.
        AppDriver.click("tv_delete");
        assertTrue(a.exists());
        assertEquals(1, items());
        assertFalse(AppDriver.view("ll_delete").isShown());
    }

    @Test
    public void emptyAlbumShowsNothingAndHasNoEditMode() {
        openAlbum();
        AppDriver.answerPermissions(true);
        assertEquals(0, items());
        // With no captures the edit button does not enter edit mode: no delete bar, and the label
        // stays "Edit".
        AppDriver.click("common_header_right");
        assertFalse(AppDriver.view("ll_delete").isShown());
        assertEquals("Edit", ((TextView) AppDriver.view("common_header_right")).getText().toString());
    }

    @Test
    public void refusedPermissionListsNothingAndPointsToSettings() throws IOException {
        capture(T0 + 1_000, ".jpg");
        openAlbum();
        // Refusing leaves the grid with no adapter at all, not an empty one, and a dialog about
        // storage access is showing.
        AppDriver.answerPermissions(false);
        assertNull(((AdapterView<?>) AppDriver.view("grid_view")).getAdapter());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(AppDriver.screen().contains("The album needs access to storage"));
    }
}
