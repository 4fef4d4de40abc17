/*
 * Robolectric tests start MainActivity through its launcher and share intents, then call the
 * JavaScript interface it registers on the WebView as "AndroidBridge". They check the results in
 * shared preferences, in files under the public Downloads folder, in toasts, in evaluated scripts
 * and in started activities. phoneStorage runs before each test. Tests that act through the bridge
 * idle the main looper before they assert on a toast or on a started intent.
 */
package com.torsato.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used to resolve intents against the manifest and to read the
     * app's shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File downloads;

    @Before
    public void phoneStorage() {
        // On a phone the public Downloads folder lies inside the external storage root
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder must exist because tests write fixture files into it.
        downloads.mkdirs();
        // Making its parent the external storage root puts Downloads inside external storage, as
        // on a phone.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
    }

    /**
     * Asserting that the intent resolves to MainActivity first means a missing intent filter fails
     * the test. buildActivity alone would start the class whatever the manifest says. setup() then
     * takes the activity through create, start and resume.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Fetches the object registered on the WebView under "AndroidBridge". It is null if nothing
     * was registered, which the first test checks.
     */
    private MainActivity.AndroidBridgeInterface bridge(MainActivity activity) {
        return (MainActivity.AndroidBridgeInterface) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("AndroidBridge");
    }

    private MainActivity start() {
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
    }

    /**
     * Limiting the ACTION_SEND intent to the app's package makes resolveActivity find only this
     * app's handler.
     */
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setPackage("com.torsato.mobile").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Idles the main looper first so that posted evaluations have run. Returns null when no script
     * was evaluated at all.
     */
    private static String evaluated(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : js.replace("\\/", "/"); // the same JS string, "/" unescaped
    }

    private static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    @Test
    public void launcherStartsActivityWithBridgeInWebView() {
        assertNotNull(bridge(start()));
    }

    @Test
    public void sharedLinkReachesPageAtLaunchAndWhileRunning() {
        ActivityController<MainActivity> controller = launch(share("  https://example.org/a  "));
        MainActivity activity = controller.get();
        assertTrue(evaluated(activity).contains("window.onSharedLinkReceived(\"https://example.org/a\")"));
        // A singleTask activity gets a later share through onNewIntent instead of a new instance,
        // which controller.newIntent simulates below.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                context.getPackageManager().resolveActivity(share("x"), 0).activityInfo.launchMode);

        controller.newIntent(share("https://example.org/b"));
        assertTrue(evaluated(activity).contains("window.onSharedLinkReceived(\"https://example.org/b\")"));
    }

    @Test
    public void blankShareEvaluatesNothing() {
        // Whitespace-only text must evaluate no script, so evaluated returns null.
        assertNull(evaluated(launch(share("   ")).get()));
    }

    @Test
    public void deviceIdAndModel() {
        MainActivity.AndroidBridgeInterface bridge = bridge(start());
        String hwid = bridge.getDeviceHwid();
        // The id is "NOVA-AND-" followed by exactly 20 uppercase hex digits. A second call returns
        // the same value.
        assertTrue(hwid, hwid.matches("NOVA-AND-[0-9A-F]{20}"));
        assertEquals(hwid, bridge.getDeviceHwid());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, bridge.getDeviceModel());
    }

    @Test
    public void trialTimeIsKeptInPrefsAndVault() {
        MainActivity.AndroidBridgeInterface bridge = bridge(start());
        long before = System.currentTimeMillis();
        // With nothing stored, the first read records the current time, so it falls between the
        // two clock readings.
        long ts = bridge.getPersistentTrialTimestamp();
        assertTrue(ts >= before && ts <= System.currentTimeMillis());
        // The same value is written both to the "NovaPrefs" preferences and to a non-empty vault
        // file in Downloads.
        assertEquals(ts, context.getSharedPreferences("NovaPrefs", Context.MODE_PRIVATE).getLong("trial_start_ts", 0));
        assertTrue(new File(downloads, ".nova_hwid_vault.dat").length() > 0);

        bridge.savePersistentTrialTimestamp(5000L);
        assertEquals(5000L, bridge.getPersistentTrialTimestamp());
    }

    @Test
    public void vaultOfThisDeviceWinsWhenEarlierAndOfAnotherIsIgnored() throws IOException {
        MainActivity.AndroidBridgeInterface bridge = bridge(start());
        bridge.savePersistentTrialTimestamp(5000L);
        File vault = new File(downloads, ".nova_hwid_vault.dat");

        // A vault line of the form hwid:timestamp:field whose hwid is not this device's. Its
        // earlier time 1000 is ignored and 5000 is kept.
        write(vault, "NOVA-AND-00000000000000000000:1000:x");
        assertEquals(5000L, bridge.getPersistentTrialTimestamp());

        // With this device's hwid, the vault's 1000 is earlier than 5000 and wins.
        write(vault, bridge.getDeviceHwid() + ":1000:x");
        assertEquals(1000L, bridge.getPersistentTrialTimestamp());
    }

    @Test
    public void downloadFolderIsSetAndDefaults() {
        MainActivity.AndroidBridgeInterface bridge = bridge(start());
        // With no folder chosen, the path defaults to Downloads/TorsaTo.
        assertEquals(new File(downloads, "TorsaTo").getAbsolutePath(), bridge.getDownloadPath());

        bridge.setDownloadFolder("Films");
        // Setting a folder creates it under Downloads and confirms it with a toast.
        assertTrue(new File(downloads, "Films").isDirectory());
        assertEquals("Download directory set to: Films", ShadowToast.getTextOfLatestToast());
        assertEquals(new File(downloads, "Films").getAbsolutePath(), bridge.getDownloadPath());

        // A blank name falls back to the default TorsaTo folder.
        bridge.setDownloadFolder("  ");
        assertTrue(bridge.getDownloadPath().endsWith("/TorsaTo"));
    }

    @Test
    public void openFileStartsChooserOverFileProviderUri() throws IOException {
        MainActivity activity = start();
        // openFile takes the name relative to the current download folder, here the default one.
        write(new File(downloads, "TorsaTo/movie.mp4"), "frames");
        bridge(activity).openFile("movie.mp4", "video/mp4");
        shadowOf(Looper.getMainLooper()).idle();

        // The chooser wraps a VIEW intent with a content URI from the app's FileProvider authority
        // and a read grant. The receiving app can read the file through that URI without a raw
        // file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.torsato.mobile.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/movie.mp4"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openingEmptyFileShowsDownloadsView() throws IOException {
        MainActivity activity = start();
        // A zero-length file gets a toast and the system downloads view instead of a chooser.
        write(new File(downloads, "TorsaTo/empty.mp4"), "");
        bridge(activity).openFile("empty.mp4", "video/mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("File is not downloaded yet or empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deleteFileRemovesOnlyInsideFolder() throws IOException {
        MainActivity.AndroidBridgeInterface bridge = bridge(start());
        File inside = write(new File(downloads, "TorsaTo/clip.mp4"), "frames");
        // A file with the same name one level up, outside the download folder.
        File beside = write(new File(downloads, "clip.mp4"), "frames");

        bridge.deleteFile("clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(inside.exists());
        assertEquals("Deleted: clip.mp4", ShadowToast.getTextOfLatestToast());

        // "../clip.mp4" would resolve to the file beside the folder. That file surviving shows
        // deletion stays inside the folder.
        bridge.deleteFile("../clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(beside.exists());
    }

    @Test
    public void openDownloadsFolderStartsDownloadsView() {
        MainActivity activity = start();
        bridge(activity).openDownloadsFolder();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
