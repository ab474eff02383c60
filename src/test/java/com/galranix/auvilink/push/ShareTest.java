/*
 * Drives the share screen against CloudServer and PushServer: each test starts from
 * PushSupport.freshAccounts, logs an account in and opens the doorbell's share entry through
 * openShare, then checks the screen and the cloud records. Results are read from two sides: the
 * shared list's adapter on screen and the doorbell's "shares" array in CloudServer. A UDP socket
 * set up by shareePhone receives the pushes the sharee's phone would get, and the Contacts
 * provider answers the contact picker's lookups. tearDown goes through PushSupport.stop, which
 * waits out the binding packets sent after login so they do not reach the next test.
 */
package com.galranix.auvilink.push;

import static com.galranix.auvilink.testing.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.galranix.auvilink.activity.CountryCodeActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.ShareActivity;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import standin.CloudServer;
import standin.PushServer;

/** Sharing a device (list, share, unshare by swipe, contacts, country code, checks). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** The contacts the phone has: one person with two numbers (the last one is taken). */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true tells Android the provider is ready to answer queries.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Lookups are told apart by URI prefix: the phone-number table, or anything else,
            // which is answered as the contact list.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Numbers exist only for contact 7: a selection ending in "= 7" gets both rows in
                // this order, and any other selection gets an empty cursor.
                if (selection.endsWith("= 7")) {
                    c.addRow(new Object[]{"139 0000 0000"});
                    c.addRow(new Object[]{"138 0013 8000"});
                }
                return c;
            }
            // Any other URI, such as the picked contact's, gets one row with id 7 and name Mum,
            // the id the number lookup above matches.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[]{"7", "Mum"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert gives no URI, and delete and update report zero rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        PushSupport.freshAccounts();
    }

    @After
    public void tearDown() {
        // Returns only once 7 s have passed since the last login, so this phone id's binding
        // packets reach the push server before the next test reuses the id.
        PushSupport.stop();
    }

    /** From the device list's menu of the doorbell: "share". */
    private static void openShare(String user) {
        // login returns once the device grid has a row, so the doorbell's row can be looked up at
        // once; a missing row fails with the screen dumped.
        PushSupport.login(user);
        View row = AppDriver.deviceRow(PushSupport.BELL);
        assertNotNull(AppDriver.screen(), row);
        PushSupport.tap(row, "more");
        AppDriver.click("event_share");
    }

    private static ShareActivity share() {
        // Waits up to 30 s for ShareActivity and fails with a screen dump if it never comes; also
        // used to get the share screen back after the country-code picker closes.
        ShareActivity screen = AppDriver.waitForActivity(ShareActivity.class, 30000);
        assertNotNull(AppDriver.screen(), screen);
        return screen;
    }

    private static ListView sharedList() {
        return (ListView) AppDriver.view("shared_list");
    }

    private static int rows() {
        ListView l = sharedList();
        // The adapter is set only once the shared accounts have loaded, so a missing adapter
        // counts as zero rows; tests poll this until it reaches the count they expect.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
    }

    private static JSONArray shares() {
        // The doorbell's record in CloudServer, which the app's share and unshare requests change.
        return CloudServer.device(PushSupport.BELL).getJSONArray("shares");
    }

    private static String userId(String name) {
        // Shares are compared by this id, not by the name typed on screen.
        return CloudServer.user(name).getString("user_id");
    }

    /** The sharee's phone: listens on the push server and is bound to the sharee's account. */
    private static DatagramSocket shareePhone() throws Exception {
        // A fixed MD5 digest is the phone's 16-byte id, so every run registers the same phone.
        byte[] uuid = MessageDigest.getInstance("MD5").digest("sharee phone".getBytes(StandardCharsets.UTF_8));
        // The 10 s receive timeout makes nextPush fail instead of hanging when no push arrives.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(10000);
        // A 21-byte packet: 1 and 1 in the first two bytes, the id from offset 3. It is sent from
        // the same socket that later receives, so replies come back to it.
        byte[] beat = new byte[21];
        beat[0] = 1;
        beat[1] = 1;
        System.arraycopy(uuid, 0, beat, 3, 16);
        socket.send(new DatagramPacket(beat, beat.length, InetAddress.getByName("127.0.0.1"), PushServer.UDP_PORT));
        // 29 bytes of content: two zero bytes, the phone id at offset 2, and the sharee's id
        // padded with '0' to 11 characters at offset 18 (2 + 16 + 11), e.g. id 42 becomes
        // 00000000042.
        byte[] bind = new byte[29];
        System.arraycopy(uuid, 0, bind, 2, 16);
        System.arraycopy(PushSupport.pad(userId(PushSupport.SHAREE), 11).getBytes(StandardCharsets.US_ASCII), 0, bind, 18, 11);
        // Command 102 over TCP; sendPacket returns only after reading one reply byte, so the
        // server has the bind before the test goes on.
        PushSupport.sendPacket(2, 102, "0000000000000000", bind);
        return socket;
    }

    /** The next push the phone gets: its command and the device id it names. */
    private static String nextPush(DatagramSocket phone) throws Exception {
        byte[] buf = new byte[512];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        phone.receive(p);
        // Byte 2 is read unsigned as the command, and bytes 5 to 20 as the 16-character device id,
        // giving for example "103 AUVI000000000002".
        return (buf[2] & 0xff) + " " + new String(Arrays.copyOfRange(buf, 5, 21), StandardCharsets.US_ASCII);
    }

    @Test
    public void listsTheAccountsTheDeviceIsSharedWith() {
        // The share exists in the cloud before login, so the list is loaded from the server rather
        // than built on this screen.
        CloudServer.shareDevice(PushSupport.BELL, PushSupport.SHAREE, "Mum");
        openShare(PushSupport.OWNER);
        share();
        assertTrue(AppDriver.waitFor(() -> rows() == 1, 30000));
        TextView name = (TextView) sharedList().getChildAt(0).findViewById(AppDriver.id("shared_name"));
        assertEquals("Mum", name.getText().toString());
    }

    @Test
    public void shareWithAccountThenUnshareBySwipe() throws Exception {
        // The sharee's phone is registered before sharing, so the push for the new share can reach
        // it.
        DatagramSocket sharee = shareePhone();
        openShare(PushSupport.OWNER);
        share();
        AppDriver.type("share_name", PushSupport.SHAREE);
        AppDriver.type("share_remark", "Mum");
        AppDriver.click("child_btn1");
        assertTrue(AppDriver.waitFor(() -> rows() == 1, 30000));
        assertEquals(app().getString(R.string.share_success), AppDriver.latestToast());
        assertEquals(userId(PushSupport.SHAREE), shares().getJSONObject(0).getString("user_id"));
        // Command 103 naming the doorbell is the push for the new share.
        assertEquals("the sharee's phone is told", "103 " + PushSupport.BELL, nextPush(sharee));

        // swipe the row to the left, then tap its delete button
        ViewGroup row = (ViewGroup) sharedList().getChildAt(0);
        // One gesture with a shared down time: a 200-px drag to the left, from x 250 to 50 over 60
        // ms, with a slight vertical drift.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 22, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, 22, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 22, 0));
        // A positive scrollX means the row has scrolled sideways to uncover its menu.
        assertTrue("the row slides open", row.getScrollX() > 0);
        // The delete button is found by its content description, searched through the row's views.
        byDescription(row, "swipe menu item 0").performClick();
        AppDriver.settle();
        // Both sides must empty: the cloud's shares and the on-screen list.
        assertTrue(AppDriver.waitFor(() -> shares().isEmpty() && rows() == 0, 30000));
        assertEquals("the sharee's phone is told", "104 " + PushSupport.BELL, nextPush(sharee));
        // Besides the 104 push, the push server must also see a command 107 packet within 30 s.
        assertNotNull("and the sharee is unbound from the device", PushServer.waitForPacket(107, 30000));
        sharee.close();
    }

    @Test
    public void pickAccountFromContacts() {
        // Registers the Contacts provider under the contacts authority so the app's queries reach
        // it; the contacts permission is granted up front.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openShare(PushSupport.OWNER);
        ShareActivity screen = share();
        AppDriver.click("img_address_book");
        // the phone's contact picker (another app) is asked for a contact
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The latest external start is the picker request; its action and authority are checked,
        // since no picker app runs here.
        String asked = AppDriver.externalStarts().get(AppDriver.externalStarts().size() - 1);
        assertTrue(asked, asked.contains(Intent.ACTION_PICK) && asked.contains(ContactsContract.AUTHORITY));
        // Hands back the picker's answer, the URI of contact 7, whose two numbers the provider
        // lists; the field must end up with the second one.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AppDriver.settle();
        assertEquals("138 0013 8000", ((TextView) AppDriver.view("share_name")).getText().toString());
    }

    @Test
    public void countryCodeIsPrefixedToAPhoneNumber() {
        // The account exists only in international form, so the share can only succeed if the
        // chosen code is joined to the typed number.
        CloudServer.addUser("+447700900123", PushSupport.PASS);
        openShare(PushSupport.OWNER);
        share();
        AppDriver.type("share_name", "7700900123");
        // Typing a number brings up the country selector.
        assertTrue(AppDriver.view("ll_country").isShown());
        AppDriver.click("ll_country");
        assertNotNull(AppDriver.waitForActivity(CountryCodeActivity.class, 30000));
        String[] codes = app().getResources().getStringArray(R.array.country_codes);
        // The UK entry is picked by its index in the same string array the picker is expected to
        // list.
        int uk = Arrays.asList(codes).indexOf("United Kingdom +44");
        AppDriver.pick("lv_country_code", uk);
        share();
        assertEquals("+44", ((TextView) AppDriver.view("tv_country_code")).getText().toString());
        AppDriver.type("share_remark", "Uncle");
        AppDriver.click("child_btn1");
        assertTrue(AppDriver.waitFor(() -> !shares().isEmpty(), 30000));
        // The share names +447700900123, that is +44 followed by the typed 7700900123.
        assertEquals(userId("+447700900123"), shares().getJSONObject(0).getString("user_id"));
    }

    // ---- checks ----

    @Test
    public void accountAndRemarkAreRequired() {
        openShare(PushSupport.OWNER);
        share();
        // With both fields empty, the account is checked first.
        AppDriver.click("child_btn1");
        assertEquals(app().getString(R.string.hint_number), AppDriver.latestToast());
        AppDriver.type("share_name", PushSupport.SHAREE);
        AppDriver.click("child_btn1");
        assertEquals(app().getString(R.string.enter_remark), AppDriver.latestToast());
        // Half a second for any request to reach the cloud before checking that none did.
        AppDriver.pump(500);
        assertTrue(shares().isEmpty());
    }

    @Test
    public void sharingWithAnUnknownAccountFails() throws Exception {
        openShare(PushSupport.OWNER);
        share();
        AppDriver.type("share_name", "nobody@example.com");
        AppDriver.type("share_remark", "Nobody");
        AppDriver.click("child_btn1");
        // Any toast other than success counts, so the failure's wording does not matter.
        assertTrue(AppDriver.waitFor(() -> AppDriver.latestToast() != null
                && !AppDriver.latestToast().equals(app().getString(R.string.share_success)), 30000));
        assertTrue(shares().isEmpty());
        // No 103 push within 500 ms: a failed share notifies no phone.
        assertNull(PushServer.waitForPacket(103, 500));
    }

    @Test
    public void aDeviceSharedToMeCannotBeShared() {
        CloudServer.shareDevice(PushSupport.BELL, PushSupport.SHAREE, "Mum");
        openShare(PushSupport.SHAREE);
        // The sharee cannot pass on a device shared to them; the refusal comes as a toast and the
        // device list stays current.
        assertEquals(app().getString(R.string.no_permission_share), AppDriver.latestToast());
        assertTrue(AppDriver.current() instanceof DeviceListActivity);
    }

    /** The view under v with this content description, or null. */
    private static View byDescription(View v, String description) {
        // Depth-first and pre-order: the view itself is checked before its children, and the first
        // match wins. A view without a description is compared as an empty one.
        if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) v).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
