/*
 * Runs the update flow under Robolectric against a local HTTPS portal from PortalStub that offers
 * exactly one release. release restarts that server with a new version. AppUpdateManager answers
 * on another thread, so waitFor polls while pumping the main looper, and the two helpers click the
 * menu item and wait for the resulting dialog or toast. One test checks that a downloaded APK
 * reaches an installer only when its signatures match the app's. The other checks when a release
 * is offered, skipped or reported as failed.
 */
package com.jaltevia.lms.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private HttpsServer portal;
    private MainActivity activity;

    @After
    public void stopPortal() {
        // Each server binds the same fixed port, so it must be stopped before the next test or
        // release starts another.
        if (portal != null) portal.stop(0);
    }

    private void release(String version, int versionCode) throws Exception {
        stopPortal();
        // An empty APK is enough, because the test sets the archive's package info directly on the
        // shadow package manager.
        portal = PortalStub.start(version, versionCode, Files.write(Path.of("target/lumina.apk"), new byte[0]), "Faster quizzes");
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 200 passes 50 ms apart (about ten seconds). Each pass idles the main looper so
        // work posted through runOnUiThread runs; if the wait times out, the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private AlertDialog checkFromMenu() throws Exception {
        // The wait compares against the dialog that existed before the click, so an older dialog
        // can't end the wait early.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.action_check_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String toastFromMenuCheck() throws Exception {
        // Reset so a toast from an earlier step doesn't end the wait at once.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_check_update);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void installsOnlyADownloadSignedLikeThisApp() throws Exception {
        release("1.0.4", 5);
        activity = Robolectric.setupActivity(MainActivity.class);
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // The installed app and the archive get two different signatures, so the first install
        // attempt must toast a mismatch, delete the file and start nothing.
        app.signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.packageName;
        archive.signatures = new Signature[] {new Signature("0c0d")};
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Lumina-1.0.4.apk");
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        checkFromMenu().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed: package signature mismatch", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With matching signatures, the install is handed off as a content URI from the file
        // provider with read permission granted.
        archive.signatures = app.signatures;
        checkFromMenu().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.jaltevia.lms.mobile.fileprovider/downloads/Lumina-1.0.4.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void offersANewerReleaseAtStartAndFromTheMenuUnlessSkipped() throws Exception {
        release("1.0.4", 5);
        activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(atStart).getMessage().toString().startsWith("Version 1.0.4 is available.\n\nWhat's new:\nFaster quizzes"));
        // The neutral button skips this version, so the next menu check reports no update for the
        // same release.
        atStart.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No update available", toastFromMenuCheck());

        // A newer release is still offered after a skip, an older one is not, and a stopped server
        // turns into a failure toast.
        release("1.0.5", 6);
        assertTrue(shadowOf(checkFromMenu()).getMessage().toString().startsWith("Version 1.0.5"));
        release("1.0.3", 4);
        assertEquals("No update available", toastFromMenuCheck());
        stopPortal();
        assertTrue(toastFromMenuCheck().startsWith("Update check failed: "));
    }
}
