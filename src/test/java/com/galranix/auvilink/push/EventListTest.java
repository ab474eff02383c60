package com.galranix.auvilink.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galranix.auvilink.activity.EventImageActivity;
import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.VideoReplayActivity;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.CloudServer;
import standin.PushServer;

/** A device's event list (pages, refresh, picture, replay, edit mode). */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    @Before
    public void setUp() {
        PushSupport.freshAccounts();
        byte[] jpeg = PushSupport.jpeg();
        // 20 events, oldest first, so the newest (a visitor with a picture) is listed first
        for (int i = 0; i < 20; i++) {
            // Odd indexes add type 1 with the JPEG and even ones add type 3 with no picture, so
            // index 19, the newest, is a type 1 event with a picture.
            CloudServer.addEvent(PushSupport.BELL, i % 2 == 1 ? 1 : 3, time(i), i % 2 == 1 ? jpeg : null);
        }
    }

    @After
    public void tearDown() {
        PushSupport.stop();
    }

    private static String time(int minute) {
        // The index fills three zero-padded digits before the trailing "00": time(19) gives
        // "20181216101900" and time(30) gives "20181216103000". A larger index therefore gives a
        // string that sorts later, as long as it stays below 1000.
        return String.format(Locale.US, "201812161%03d00", minute);
    }

    private static int events() {
        // Counts the events the server still holds, independent of what the list shows; the
        // deletion tests compare both.
        return CloudServer.device(PushSupport.BELL).getJSONArray("events").size();
    }

    /** From the device list's event button of the doorbell. */
    private EventListActivity openEventList() {
        PushSupport.login(PushSupport.OWNER);
        View row = AppDriver.deviceRow(PushSupport.BELL);
        assertNotNull(AppDriver.screen(), row);
        PushSupport.tap(row, "img_event");
        EventListActivity screen = AppDriver.waitForActivity(EventListActivity.class, 30000);
        assertNotNull(screen);
        // Only 15 of the 20 seeded events come in the first page; the rest need a scroll.
        assertTrue("the first page arrives", AppDriver.waitFor(() -> count() == 15, 30000));
        return screen;
    }

    private static ListView list() {
        return (ListView) AppDriver.view("list_check_event");
    }

    private static int count() {
        ListView l = list();
        // Gives 0 while the list or its adapter does not exist yet, so waitFor can poll it before
        // the screen is built.
        return l == null || l.getAdapter() == null ? 0 : l.getAdapter().getCount();
    }

    @Test
    public void listsPagesOnScrollAndRefreshes() {
        EventListActivity screen = openEventList();
        // scrolled to the end: the list asks for the next page
        ListView l = list();
        // Row 14 is the last row of the first page. The onScroll call reports all 15 items as
        // loaded, and the idle scroll state that follows is what asks for the next page. That page
        // adds the remaining 5 rows, for 20 in all.
        l.setSelection(14);
        AppDriver.settle();
        screen.onScroll(l, l.getFirstVisiblePosition(), l.getChildCount(), 15);
        screen.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(AppDriver.waitFor(() -> count() == 20, 30000));

        // The new event at time(30) is newer than every seeded one. Refresh must drop the second
        // page and reload page 1, so the count is back to 15 and row 0 carries time(30).
        CloudServer.addEvent(PushSupport.BELL, 5, time(30), null);
        screen.onRefresh();
        assertTrue("refresh shows page 1 again, newest first", AppDriver.waitFor(() -> count() == 15
                && ((com.galranix.auvilink.bean.HttpEventListBean) list().getAdapter().getItem(0))
                .getCreate_time().equals(time(30)), 30000));
    }

    @Test
    public void eventsAfterAnEmptyFirstPageAreListedOnScroll() {
        // The camera has no seeded events, so its first page is empty and the activity shows the
        // no-events toast.
        PushSupport.login(PushSupport.OWNER);
        PushSupport.tap(AppDriver.deviceRow(PushSupport.CAMERA), "img_event");
        EventListActivity screen = AppDriver.waitForActivity(EventListActivity.class, 30000);
        assertNotNull(screen);
        String none = AppDriver.app().getString(com.galranix.auvilink.vscam.R.string.device_none_event);
        assertTrue(AppDriver.waitFor(() -> none.equals(AppDriver.latestToast()), 30000));
        for (int i = 0; i < 16; i++) {
            CloudServer.addEvent(PushSupport.CAMERA, 3, time(i), null);
        }
        // After 16 events are added, the scroll with zero counts followed by idle loads the next
        // page. With 15 per page, page 2 of 16 holds 1 event, hence a count of 1.
        screen.onScroll(list(), 0, 0, 0);
        screen.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(AppDriver.waitFor(() -> count() == 1, 30000));
    }

    @Test
    public void pictureOpensPagerAndReplayOpensClipAtEventTime() {
        long at = System.currentTimeMillis();
        PushServer.alarm(PushSupport.BELL, 4, 0, at); // the newest event: the doorbell's picture, a clip from then
        openEventList();
        View first = list().getChildAt(0);
        // The first row is the newest event, the alarm just raised, and its picture button opens
        // the picture pager.
        first.findViewById(AppDriver.id("img_event1")).performClick();
        EventImageActivity pictures = AppDriver.waitForActivity(EventImageActivity.class, 30000);
        assertNotNull(pictures);
        ViewPager pager = (ViewPager) AppDriver.view("vp_event_img");
        // The pager has an adapter with one page only once the picture has been downloaded.
        assertTrue("the picture is downloaded and paged",
                AppDriver.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1, 30000));
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(EventListActivity.class, 30000));

        list().getChildAt(0).findViewById(AppDriver.id("tv_replay")).performClick();
        VideoReplayActivity replay = AppDriver.waitForActivity(VideoReplayActivity.class, 30000);
        assertNotNull(replay);
        assertEquals(PushSupport.BELL, replay.getIntent().getStringExtra("deviceId"));
        // The test expects the replay title to show the time 2000 ms after the alarm's timestamp,
        // formatted to the second.
        String shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(at + 2000));
        assertTrue("the clip plays from the event's time", AppDriver.waitFor(
                () -> ((TextView) AppDriver.view("device_name")).getText().toString().equals(shown), 30000));

        // a day picked afterwards is played, not the event's day
        AppDriver.click("img_search");
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 5 is June, which is why the pattern below
        // expects month 06 and a time in the first seconds after 08:00.
        dlg.updateDate(2024, 5, 1);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> ((TextView) AppDriver.view("device_name")).getText().toString()
                .matches("2024-06-01 08:00:0[1-9]"), 30000));
    }

    @Test
    public void editModeDeletesSelectedThenAll() {
        openEventList();
        // The header's right button switches the list into edit mode, which shows the delete bar.
        AppDriver.click("common_header_right");
        assertTrue(AppDriver.view("ll_delete").isShown());
        list().getChildAt(0).findViewById(AppDriver.id("toggle_button")).performClick();
        AppDriver.click("tv_delete");
        // Deleting the one selected row leaves 19 events on the server and 14 of the page's 15
        // rows on screen.
        assertTrue(AppDriver.waitFor(() -> events() == 19, 30000));
        assertTrue(AppDriver.waitFor(() -> count() == 14, 30000));

        // Edit mode is entered again for the delete-all action, which empties both the server and
        // the list.
        AppDriver.click("common_header_right");
        AppDriver.click("tv_delete_all");
        assertTrue(AppDriver.waitFor(() -> events() == 0, 30000));
        assertTrue(AppDriver.waitFor(() -> count() == 0, 30000));
    }

    @Test
    public void deleteWithNothingSelectedAsksForASelection() {
        openEventList();
        AppDriver.click("common_header_right");
        // Pressing delete with no row selected shows the selection toast. Half a second later the
        // server still holds all 20 events, so no delete request went out.
        AppDriver.click("tv_delete");
        assertEquals(AppDriver.app().getString(com.galranix.auvilink.vscam.R.string.warm_delete_check),
                AppDriver.latestToast());
        AppDriver.pump(500);
        assertEquals(20, events());
    }
}
