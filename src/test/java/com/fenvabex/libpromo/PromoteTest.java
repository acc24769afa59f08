/*
 * Exercises the promote module under Robolectric: the interstitial's show, click and close cycle,
 * PromoteUtils.openUrl for store links and APK downloads, and the small PromoteUtils helpers.
 * Views in the ad dialog are found by their tags and clicked, and the main looper is idled after
 * each tap so posted work runs. The download test serves bytes from a local HTTP server and waits
 * for the request to open the install-sources setting. It then grants that right and follows the
 * install intent into ApkFileProvider to check the saved file.
 */
package com.fenvabex.libpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.fenvabex.libpromo.provider.ApkFileProvider;
import com.fenvabex.libpromo.utils.PromoteUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The promote interstitial and the links it opens. */
@RunWith(RobolectricTestRunner.class)
public class PromoteTest {
    /**
     * PromoteUtils methods take no context, so the activities and toasts they produce are read
     * back from this application and its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Listener callbacks in arrival order, checked as a whole at the end of the interstitial test.
     */
    private final List<String> events = new ArrayList<>();

    private void tap(Dialog dialog, String tag) {
        // If no view carries the tag, findViewWithTag gives null and the click throws, so a
        // renamed tag fails the test here.
        dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void promotionShowsAndItsClickOpensTheWebPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromoteInterstitialAd ad = new PromoteInterstitialAd(activity);
        ad.setPromoteAdListener(new IPromoteAdListener() {
            public void onClose() { events.add("close"); }
            public void onShown() { events.add("shown"); }
            public void onClick() { events.add("click"); }
        });
        ad.loadAd();
        ad.show();
        // Tapping the content counts as a click, closes the dialog and opens the promotion's page,
        // giving shown, click, close in that order.
        tap(ShadowDialog.getLatestDialog(), PromoteInterstitialAd.TAG_CONTENT);
        Intent web = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.taptap.cn/", web.getDataString());
        // closing loads the next promotion; its close button closes it without a click
        assertTrue(ad.isLoaded());
        ad.show();
        Dialog second = ShadowDialog.getLatestDialog();
        tap(second, PromoteInterstitialAd.TAG_CLOSE);
        assertFalse(second.isShowing());
        // No started activity means the close button opened nothing.
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals(List.of("shown", "click", "close", "shown", "close"), events);
    }

    @Test
    public void appLinkOpensTheStore() {
        // With type app the market link is started as given, unchanged.
        PromoteUtils.openUrl("market://details?id=com.example.game", "app");
        assertEquals("market://details?id=com.example.game", shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void missingStoreShowsToast() {
        // checkActivities makes a start fail when nothing resolves the intent, as with this market
        // link, so openUrl falls back to the toast.
        shadowApp.checkActivities(true);
        PromoteUtils.openUrl("market://details?id=com.example.game", "app");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.promote_failed_open_app_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksInstallRightThenInstallsThroughApkFileProvider() throws Exception {
        byte[] apk = "not really an apk".getBytes();
        // Port 0 lets the system pick a free loopback port; the URL below reads the chosen port
        // back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game.apk", ex -> {
            // The declared length is the exact byte count, so the saved file can be checked by
            // size later.
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.start();
        try {
            // Type download fetches the file off the main thread, so the loop polls for up to 20
            // seconds for the next started activity.
            PromoteUtils.openUrl("http://localhost:" + server.getAddress().getPort() + "/game.apk", "download");
            Intent ask = null;
            for (long end = System.currentTimeMillis() + 20000; ask == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
                ShadowLooper.idleMainLooper();
                ask = shadowApp.getNextStartedActivity();
            }
            // While the install right is not granted, the app first opens the unknown-sources
            // settings page for its own package.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
            assertEquals("package:" + app.getPackageName(), ask.getDataString());
        } finally {
            // The server is stopped before the install step, which only needs the copy already
            // saved on the device.
            server.stop(0);
        }
        // Granted before another activity resumes, so the return from the settings page can go on
        // to the install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.buildActivity(Activity.class).setup(); // back from the settings page
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The content URI authority is the package name plus .apk.cache, and the read grant lets
        // the installer open it.
        assertEquals(app.getPackageName() + ".apk.cache", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ProviderInfo info = new ProviderInfo();
        info.authority = uri.getAuthority();
        info.grantUriPermissions = true;
        // Created with the authority taken from the intent, so the provider resolves that same
        // URI.
        ApkFileProvider provider = Robolectric.buildContentProvider(ApkFileProvider.class).create(info).get();
        try (Cursor c = provider.query(uri, null, null, null, null)) { // the provider maps it to the saved file
            c.moveToFirst();
            // The reported size equals the served byte count, which shows the whole body was
            // saved.
            assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void helpers() {
        // A fixed input and its expected hex digest pin the signature function.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PromoteUtils.getSign("abc"));
        Locale locale = Locale.getDefault();
        try {
            // Taiwan counts as a Chinese locale, while US does not.
            Locale.setDefault(Locale.TAIWAN);
            assertTrue(PromoteUtils.isChineseLocal());
            Locale.setDefault(Locale.US);
            assertFalse(PromoteUtils.isChineseLocal());
        } finally {
            // Restored in finally so a failed assertion cannot leave a changed default locale for
            // later tests.
            Locale.setDefault(locale);
        }

        String pkg = "com.example.game";
        // A package counts as installed only once it has a launcher activity.
        assertFalse(PromoteUtils.isAlreadyInstall(pkg));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // An activity answering MAIN with the LAUNCHER category is what isAlreadyInstall needs to
        // see.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        assertTrue(PromoteUtils.isAlreadyInstall(pkg));

        // no OAID here: ANDROID_ID, else an id made from the build fields
        String made = PromoteUtils.getDeviceIdentifiers();
        // 36 characters of lowercase hex and dashes, the shape of a UUID string, and the same on
        // each call.
        assertTrue(made.matches("[0-9a-f-]{36}") && made.equals(PromoteUtils.getDeviceIdentifiers()));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Once ANDROID_ID is set, it is returned as is instead of the id built from build fields.
        assertEquals("a1b2c3", PromoteUtils.getDeviceIdentifiers());
    }
}
