/*
 * Checks the update prompt that appears after login when CloudServer reports a newer app version.
 * Accepting it asks for storage permission, downloads the package to app.apk on external storage
 * and starts an ACTION_VIEW intent through the app's file provider with the package-archive type.
 * The same version offers nothing, and refusing the permission shows a toast and starts nothing.
 * tearDown sets the server version back to 1, so a raised version does not carry into later tests.
 */
package com.galranix.auvilink.list;

import static com.galranix.auvilink.testing.AppDriver.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.CloudServer;

/** App update: the dialog for a newer version, the download and the hand-over to the installer. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateTest {

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        CloudServer.clear();
        CloudServer.addUser("ann@example.org", "secret123");
    }

    @After
    public void tearDown() {
        CloudServer.setAppVersion(1);
        AppDriver.stop();
    }

    /**
     * Waits for a showing AlertDialog whose message is the update title, then returns the latest
     * dialog, or null if it is not an AlertDialog. A timeout still returns whatever AlertDialog is
     * latest, so callers only check that one exists.
     */
    private static AlertDialog updateDialog() {
        String title = AppDriver.app().getString(R.string.UMUpdateTitle);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getMessage().toString()), 10000);
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void downloadsANewerVersionAndHandsItToTheInstaller() throws Exception {
        CloudServer.setAppVersion(2);
        login("ann@example.org", "secret123");
        AlertDialog dialog = updateDialog();
        assertNotNull("a newer version is offered", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // The download waits on the storage permission request, and answering true lets it
        // proceed.
        assertNotNull("storage is asked for", AppDriver.pendingPermissions());
        AppDriver.answerPermissions(true);

        File apk = new File(Environment.getExternalStorageDirectory(), "app.apk");
        assertTrue(AppDriver.waitFor(() -> AppDriver.externalStarts().stream()
                .anyMatch(s -> s.contains(Intent.ACTION_VIEW)), 15000));
        // The newest external start is taken as the installer launch. It must use a content URI of
        // the app's file provider and the package-archive MIME type, and the file must hold the
        // body the server serves for version 2.
        String install = AppDriver.externalStarts().get(AppDriver.externalStarts().size() - 1);
        assertTrue(install, install.contains("content://com.galranix.auvilink.vscam.fileProvider/"));
        assertTrue(install, install.contains("application/vnd.android.package-archive"));
        assertEquals("apk 2", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void noDialogForTheSameVersion() {
        login("ann@example.org", "secret123");
        // Pumps 1.5 seconds so that a version check has time to show a dialog, then scans every
        // dialog shown, not just the latest.
        AppDriver.pump(1500);
        String title = AppDriver.app().getString(R.string.UMUpdateTitle);
        assertTrue("same version: nothing offered", ShadowDialog.getShownDialogs().stream().noneMatch(d ->
                d instanceof AlertDialog && title.equals(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void noDownloadWithoutStorageAccess() {
        CloudServer.setAppVersion(2);
        login("ann@example.org", "secret123");
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Refusing storage gives the permission-failure toast, and even a second later no
        // ACTION_VIEW start exists.
        AppDriver.answerPermissions(false);
        assertEquals(AppDriver.app().getString(R.string.request_permission_fail), AppDriver.latestToast());
        AppDriver.pump(1000);
        assertTrue(AppDriver.externalStarts().toString(),
                AppDriver.externalStarts().stream().noneMatch(s -> s.contains(Intent.ACTION_VIEW)));
    }
}
