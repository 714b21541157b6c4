/*
 * Tests the settings screen against a server that offers release 1.1 as a file of known bytes. The
 * update check must show the new-version mark and offer the release in a dialog. Accepting the
 * offer downloads the file, and the app hands it to the installer only when the package manager
 * reports the app's own package with the app's own signer. A download with any other signer ends
 * in a refusal toast instead. A further test switches the server environment with quick triple
 * taps on the about screen's version text and checks the headers that later requests carry.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.utils.CacheFileUtil;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, opened from the main menu: the update check against the server stand-in's release and
 * the hand-over of the downloaded package to the installer; the about screen's server switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    private static final String PHONE = "13800138132";
    private static final byte[] APK = "an update package".getBytes(StandardCharsets.UTF_8);
    /**
     * The app's installed package is given this signer in setup, so a download reporting the same
     * signer passes the check and any other fails it.
     */
    private static final Signature SIGNER = new Signature(new byte[]{1, 3, 1, 3});
    private final ServerFixture fixture = new ServerFixture();

    @Before
    public void setUp() throws Exception {
        fixture.start();
        fixture.server.addUser(PHONE, "rider");
        fixture.login(PHONE, "secret1");
        // The release's version name and notes appear in the offer dialog, and the file's bytes
        // must end up unchanged in the downloaded package.
        fixture.server.setAppRelease("1.1", 2, fixture.server.addFile("qws-1.1.apk", APK), "Faster maps", false);
        // Sets the signatures of the app's own package in Robolectric's package manager; these are
        // what a downloaded package's signer is compared with.
        shadowOf(fixture.app.getPackageManager()).getInternalMutablePackageInfo(fixture.app.getPackageName())
                .signatures = new Signature[]{SIGNER};
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Polls up to 10 s, about every 10 ms, and fails with the given description on timeout. Any
     * exception thrown by the condition ends the wait at once.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the callbacks queued on the paused main looper, so work posted from background
            // answers is done before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no " + what + " within 10 s");
    }

    /** The main screen's menu, then its settings entry. */
    private SetActivity openSettings() {
        // setup() takes the activity through create, start and resume; idling then lets its posted
        // startup work run before the buttons are tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnLeft).performClick();
        main.findViewById(R.id.btnSet).performClick();
        // Robolectric records started activities without launching them, so the settings screen is
        // built from the intent that the main screen sent.
        Intent set = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SetActivity.class, set).setup().get();
    }

    /** What the package manager reads from the downloaded file: its package and signer. */
    private void downloadedPackageIs(SetActivity activity, String packageName, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[]{signer};
        // Registers this info for the path where the download is stored, so the package manager
        // returns it when the app inspects the downloaded file.
        shadowOf(fixture.app.getPackageManager()).setPackageArchiveInfo(
                new File(CacheFileUtil.getApkDir(activity), "360qws.apk").getAbsolutePath(), info);
    }

    private void startUpdate(final SetActivity activity) throws Exception {
        activity.findViewById(R.id.btnAppUpdate).performClick();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        // The message must hold the version name and, on the next line, the notes given to
        // setAppRelease.
        assertTrue(((TextView) offer.findViewById(R.id.tvMsg)).getText().toString().contains("1.1\nFaster maps"));
        offer.findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void updateCheckOffersTheNewerReleaseAndHandsItsDownloadToTheInstaller() throws Exception {
        final SetActivity activity = openSettings();
        waitFor("new-version mark", () -> activity.findViewById(R.id.ivVersionMark).getVisibility() == View.VISIBLE);

        downloadedPackageIs(activity, fixture.app.getPackageName(), SIGNER);
        startUpdate(activity);
        // A one-element array carries the intent out of the lambda, because a lambda cannot assign
        // to a local variable.
        final Intent[] install = new Intent[1];
        waitFor("installer", () -> (install[0] = shadowOf(fixture.app).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        assertEquals("com.elmetra.qws.fileProvider", install[0].getData().getAuthority());
        // The installer gets read access to the content URI only through this flag.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stored file must hold exactly the bytes of the release on the server.
        assertArrayEquals(APK, Files.readAllBytes(new File(CacheFileUtil.getApkDir(activity), "360qws.apk").toPath()));
    }

    @Test
    public void packageSignedByAnotherIsNotInstalled() throws Exception {
        SetActivity activity = openSettings();
        // Same package name but a different signer, so only the signature check can cause the
        // refusal.
        downloadedPackageIs(activity, fixture.app.getPackageName(), new Signature(new byte[]{9, 9}));
        startUpdate(activity);
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("您下载的不是"));
        // The refusal must come without any activity being started, so nothing reaches the
        // installer.
        assertNull(shadowOf(fixture.app).getNextStartedActivity());
    }

    @Test
    public void tripleTapOnTheVersionSwitchesTheServerToTestAndBack() throws Exception {
        SetActivity set = openSettings();
        set.findViewById(R.id.btnAbout).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(set).getNextStartedActivity())
                .setup().get();
        TextView version = (TextView) about.findViewById(R.id.tvAppVerName);

        // taps further apart than half a second don't count
        for (int i = 0; i < 3; i++) {
            version.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        }
        assertTrue(BaseInfoStorage.getInstance().getEnvironment());

        // Three taps with no time between them form a triple tap and turn the environment flag to
        // false.
        version.performClick();
        version.performClick();
        version.performClick();
        assertFalse(BaseInfoStorage.getInstance().getEnvironment());
        assertTrue(version.getText().toString().endsWith("公测模式"));
        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().getBikeList(answer);
        ServerFixture.await(answer);
        // Requests made after the switch carry this environment header and a User-Agent that
        // begins with the test prefix.
        assertEquals("betateam", fixture.server.lastRequestHeader("TY-Env"));
        assertTrue(fixture.server.lastRequestHeader("User-Agent").startsWith("QWSDEV/"));

        // Moves the clock past half a second so the next three taps are not joined to the earlier
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        version.performClick();
        version.performClick();
        version.performClick();
        assertTrue(BaseInfoStorage.getInstance().getEnvironment());
        fixture.http().getBikeList(answer = new ServerFixture.Answer());
        ServerFixture.await(answer);
        // Back in the first environment, the environment header is sent empty.
        assertEquals("", fixture.server.lastRequestHeader("TY-Env"));
    }
}
