/*
 * Hosts the Capacitor web app and registers a JavaScript object named AndroidBridge. Through it
 * the page reads a device identifier and a trial start time, chooses the download folder, and
 * starts, cancels, opens and deletes downloads. The identifier is a truncated SHA-256 of MediaDrm,
 * secure-settings and build values, cached in cachedHwid. The trial time lives both in private
 * preferences and in a hidden file in Downloads, and every read writes both stores back. Downloads
 * run on a shared thread pool and report progress, completion or errors by evaluating window
 * callbacks in the WebView, while activeTasks lets a cancel call reach a running task by its id.
 */
package com.torsato.mobile;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Holds the identifier after the first getHardwareId call; an empty value is treated like
     * null, so the identifier is computed again.
     */
    private String cachedHwid = null;
    
    // Multi-segment accelerated download manager
    private final ConcurrentHashMap<Long, DownloadTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * A cached pool adds a thread whenever none is idle, so segment jobs started by a running
     * download do not queue behind the download job that waits for them.
     */
    private final ExecutorService downloadExecutor = Executors.newCachedThreadPool();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The interface is registered here and again in onResume, and each call adds a new
        // AndroidBridgeInterface under the same name.
        setupBridge();

        // Process initial Intent if launched from a share menu
        handleSendIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBridge();
    }

    private void setupBridge() {
        // Nothing is registered while the bridge or its WebView is still null; the next onResume
        // tries again.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().addJavascriptInterface(new AndroidBridgeInterface(), "AndroidBridge");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one the
        // activity was launched with.
        setIntent(intent);
        handleSendIntent(intent);
    }

    private void handleSendIntent(Intent intent) {
        // Only plain-text ACTION_SEND intents are handled; every other action or type is ignored
        // without feedback.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null && !sharedText.trim().isEmpty()) {
                // JSONObject.quote adds surrounding double quotes and escapes quotes, backslashes
                // and control characters, so the text can be placed in the script as a JavaScript
                // string literal.
                final String safeLink = JSONObject.quote(sharedText.trim());
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().post(new Runnable() {
                        @Override
                        public void run() {
                            // The 600 ms timeout gives the page time to load, and the call is made
                            // only if window.onSharedLinkReceived exists by then; otherwise the
                            // shared link is dropped.
                            getBridge().eval("setTimeout(function() { if (window.onSharedLinkReceived) window.onSharedLinkReceived(" + safeLink + "); }, 600);", null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the input's UTF-8 bytes, or the shorter
     * hex of String.hashCode if the digest cannot be computed.
     */
    private String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                // toHexString drops leading zeros, so each byte is padded to exactly two digits;
                // byte 0x0a yields "0a", not "a".
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // Fallback to basic hashcode hex string if MessageDigest fails
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * Builds a device identifier from the MediaDrm device ID, ANDROID_ID and static
     * build properties. The result is cached after the first call.
     */
    public String getHardwareId() {
        // Returns the cached identifier, so the MediaDrm and settings lookups run at most once per
        // activity instance while they produce a value.
        if (cachedHwid != null && !cachedHwid.isEmpty()) return cachedHwid;
        
        // Both parts start empty, so a failure in either lookup still leaves a usable field in the
        // hashed string.
        String drmId = "";
        String androidId = "";
        
        // 1. Retrieve the Widevine MediaDrm deviceUniqueId
        try {
            UUID widevineUuid = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
            MediaDrm mediaDrm = new MediaDrm(widevineUuid);
            // Reads the raw "deviceUniqueId" property as bytes; any exception is caught below and
            // leaves drmId empty.
            byte[] drmIdBytes = mediaDrm.getPropertyByteArray("deviceUniqueId");
            
            if (Build.VERSION.SDK_INT >= 28) {
                mediaDrm.release();
            } else {
                mediaDrm.release();
            }
            
            if (drmIdBytes != null && drmIdBytes.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : drmIdBytes) {
                    // "%02x" gives two lowercase hex digits per byte, so a 32-byte ID becomes 64
                    // characters.
                    sb.append(String.format("%02x", b));
                }
                drmId = sb.toString();
            }
        } catch (Exception e) {}

        // 2. Fetch Settings.Secure.ANDROID_ID as a secondary identifier
        try {
            // getString may return null, which is turned into an empty string so the concatenation
            // never contains the text "null".
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) androidId = "";
        } catch (Exception e) {}

        // 3. Combine static device build metadata
        String staticDeviceMetadata = Build.BOARD + ":" + Build.BRAND + ":" + Build.DEVICE + ":" +
                                      Build.HARDWARE + ":" + Build.MANUFACTURER + ":" + Build.MODEL +
                                      ":" + Build.PRODUCT;
                                      
        // The '|' separators keep field boundaries in the hashed text, so shifting characters from
        // one field to the next changes the hash.
        String rawString = "NOVA|" + drmId + "|" + androidId + "|" + staticDeviceMetadata;
        // Keeps the first 20 hex characters of the digest (80 bits) and upper-cases them, giving
        // "NOVA-AND-" followed by 20 characters from 0-9 and A-F.
        String hash = sha256(rawString).substring(0, 20).toUpperCase();
        
        // Format and cache
        cachedHwid = "NOVA-AND-" + hash;
        return cachedHwid;
    }

    // ── Trial start timestamp, kept in prefs and mirrored to a vault file in Downloads ──
    private static final String VAULT_FILE_NAME = ".nova_hwid_vault.dat";

    /**
     * The vault file sits in the root of public Downloads, not in the chosen download subfolder,
     * so changing the folder does not move it.
     */
    private File getVaultFile() {
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadsFolder, VAULT_FILE_NAME);
    }

    /**
     * Returns the earliest positive start time found in either store; because it always saves the
     * result, a first call with both stores empty records the current time as the trial start.
     */
    public long getPersistentTrialTimestamp() {
        // Read from standard private prefs
        SharedPreferences prefs = getSharedPreferences("NovaPrefs", Context.MODE_PRIVATE);
        // A stored value of 0, or no key at all, means no start time has been recorded in
        // preferences.
        long privTs = prefs.getLong("trial_start_ts", 0L);
        
        // Read from the vault file in Downloads; only accepted if it matches this device's HWID
        long vaultTs = 0L;
        try {
            File vaultFile = getVaultFile();
            if (vaultFile.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(vaultFile))) {
                    String line = br.readLine();
                    if (line != null && !line.trim().isEmpty()) {
                        // The line has the form hwid:timestamp:digest; only the first two fields
                        // are used here.
                        String[] parts = line.trim().split(":");
                        if (parts.length >= 2) {
                            String savedHwid = parts[0];
                            long tss = Long.parseLong(parts[1]);
                            // The vault time counts only when it is positive and its identifier
                            // equals this device's; a foreign file, or a number that fails to
                            // parse (caught below), leaves vaultTs at 0.
                            if (tss > 0 && savedHwid.equals(getHardwareId())) {
                                vaultTs = tss;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        
        long finalTs;
        // Example: prefs 1000 and vault 800 give 800; prefs 0 and vault 800 give 800; both 0 give
        // the current time.
        if (privTs > 0 && vaultTs > 0) {
            finalTs = Math.min(privTs, vaultTs); // Pick the earliest start timestamp
        } else if (privTs > 0) {
            finalTs = privTs;
        } else if (vaultTs > 0) {
            finalTs = vaultTs;
        } else {
            finalTs = System.currentTimeMillis();
        }
        
        // Sync back to both storage types
        savePersistentTrialTimestamp(finalTs);
        return finalTs;
    }

    /**
     * Preferences are always updated, with apply writing asynchronously; a failure writing the
     * vault file is swallowed, so the two stores can differ until the next read.
     */
    public void savePersistentTrialTimestamp(long ts) {
        // Save to normal private prefs
        SharedPreferences.Editor editor = getSharedPreferences("NovaPrefs", Context.MODE_PRIVATE).edit();
        editor.putLong("trial_start_ts", ts);
        editor.apply();
        
        // Save to the vault file in Downloads
        try {
            File vaultFile = getVaultFile();
            // Passing false truncates the file, so it holds only the newest single line.
            try (FileWriter fw = new FileWriter(vaultFile, false)) {
                String hwid = getHardwareId();
                // Format: hwid:timestamp:sha256(hwid:timestamp)
                String payload = hwid + ":" + ts + ":" + sha256(hwid + ":" + ts);
                fw.write(payload);
                fw.flush();
            }
        } catch (Exception e) {}
    }

    // ── Download Folder Helpers ────────────────────────────────────────────────
    private File getDownloadFolder() {
        SharedPreferences prefs = getSharedPreferences("NovaPrefs", Context.MODE_PRIVATE);
        // The folder name defaults to "TorsaTo" until setDownloadFolder stores another one.
        String savedFolderName = prefs.getString("download_folder", "TorsaTo");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), savedFolderName);
        if (!folder.exists()) {
            // The result of mkdirs is not checked, so callers may receive a folder that does not
            // exist.
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; adding the separator stops
     * a sibling such as TorsaTo2 from matching base TorsaTo, and the folder itself does not count
     * as inside.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void doOpenFile(String fileName, String mimeType) {
        try {
            File folder = getDownloadFolder();
            File file = new File(folder, fileName);
            // Rejects names that leave the folder, such as "../x", as well as missing or
            // zero-length files, then falls back to showing the downloads view.
            if (!isInsideFolder(folder, file) || !file.exists() || file.length() <= 0) {
                Toast.makeText(MainActivity.this, "File is not downloaded yet or empty.", Toast.LENGTH_SHORT).show();
                doOpenFolder();
                return;
            }

            // Scan file in standard media library so video/thumbnail providers index it
            MediaScannerConnection.scanFile(this,
                new String[]{file.getAbsolutePath()},
                new String[]{mimeType != null ? mimeType : "*/*"},
                null);

            // Open through FileProvider so the intent can be resolved by a viewer app
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String openMimeType = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "*/*";
            intent.setDataAndType(uri, openMimeType);
            // The read grant lets the chosen app open the content URI, which it could not read
            // without it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // A chooser is shown instead of launching a default app, and it needs NEW_TASK of its
            // own because flags on the inner intent do not apply to it.
            Intent chooser = Intent.createChooser(intent, "Open " + fileName);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, "No video player found. Opening Downloads folder.", Toast.LENGTH_SHORT).show();
            doOpenFolder();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Opening Downloads folder...", Toast.LENGTH_SHORT).show();
            doOpenFolder();
        }
    }

    /**
     * Tries three things in order: the system downloads screen, then a viewer for the folder
     * through FileProvider, then a long toast showing the folder path.
     */
    private void doOpenFolder() {
        try {
            // 1. Try the system Downloads view
            Intent downloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            downloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(downloads);
        } catch (Exception e) {
            try {
                // 2. Fall back to viewing the folder through the FileProvider
                File folder = getDownloadFolder();
                Uri uri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".fileprovider",
                        folder
                );
                Intent folderIntent = new Intent(Intent.ACTION_VIEW);
                folderIntent.setDataAndType(uri, "*/*");
                folderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(folderIntent);
            } catch (Exception e2) {
                // Last resort when no activity can be started: the path is only displayed.
                Toast.makeText(MainActivity.this, "Downloads folder: " + getDownloadFolder().getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when the file lies inside the download folder, existed and was deleted;
     * the path is scanned after deletion so the media index drops it.
     */
    private boolean doDeleteFile(String fileName) {
        try {
            File folder = getDownloadFolder();
            File file = new File(folder, fileName);
            if (isInsideFolder(folder, file) && file.exists()) {
                boolean deleted = file.delete();
                // Notify scanner so file is removed from MediaStore indices
                MediaScannerConnection.scanFile(this,
                    new String[]{file.getAbsolutePath()}, null, null);
                return deleted;
            }
        } catch (Exception e) {}
        return false;
    }

    private String formatBytes(long bytes) {
        // Zero and negative sizes both print as "0 MB".
        if (bytes <= 0) return "0 MB";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the whole part of the base-1024 logarithm; 1536 gives 1 and prints "1.5
        // KB", while 5,000,000 gives 2 and prints "4.8 MB".
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        // Sizes of 1024^5 bytes or more are still shown in TB.
        if (digitGroups >= units.length) digitGroups = units.length - 1;
        return String.format(Locale.US, "%.1f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    // ── Real Multi-Segment Native Download Engine ──────────────────────────────
    private static class DownloadTask {
        /**
         * Shared by the starting job, the progress watcher, the segment workers and cancel calls,
         * so the mutable fields are atomic or volatile.
         */
        final long id;
        final String url;
        final String fileName;
        final String mimeType;
        final int sockets;
        final AtomicBoolean isCancelled = new AtomicBoolean(false);
        final AtomicLong downloadedBytes = new AtomicLong(0);
        /**
         * Stays -1 until the probe sets it, and remains -1 when the server sends no
         * Content-Length.
         */
        volatile long totalBytes = -1;
        /**
         * Set after success and after failure alike; the progress watcher stops as soon as it is
         * true.
         */
        volatile boolean completed = false;

        DownloadTask(long id, String url, String fileName, String mimeType, int sockets) {
            this.id = id;
            this.url = url;
            this.fileName = fileName;
            this.mimeType = mimeType;
            // Clamp to between 1 and 32 sockets
            this.sockets = Math.max(1, Math.min(sockets, 32));
        }
    }

    private HttpURLConnection openConnectionWithRedirects(String urlString) throws Exception {
        return openConnectionWithRedirects(urlString, null);
    }

    // The Range header must be set before the connection is made, so it is passed in here
    private HttpURLConnection openConnectionWithRedirects(String urlString, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        
        // Browser-like request headers
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 Chrome/124.0.0.0 Mobile Safari/537.36");
        conn.setRequestProperty("Accept", "*/*");
        // Asking for identity encoding keeps the transferred bytes equal to the file's bytes, so
        // Content-Length and byte ranges match what is saved.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Connection", "keep-alive");
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        
        // getResponseCode sends the request, which is why every header, the Range header included,
        // must already be set.
        int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_MOVED_PERM ||
            status == HttpURLConnection.HTTP_MOVED_TEMP ||
            status == 307 || status == 308) {
            String newUrl = conn.getHeaderField("Location");
            // A redirect without a usable Location header is returned as it is, and the caller
            // sees its status code.
            if (newUrl != null && !newUrl.trim().isEmpty()) {
                conn.disconnect();
                return openConnectionWithRedirects(newUrl.trim(), range);
            }
        }
        return conn;
    }

    /**
     * Runs on a pool thread, writes into a .part file in the download folder and renames it to the
     * final name only after all bytes arrive, so an unfinished download never occupies the target
     * name.
     */
    private void runRealDownload(final DownloadTask task) {
        File folder = getDownloadFolder();
        File targetFile = new File(folder, task.fileName);
        File partFile = new File(folder, task.fileName + ".part");
        // Both the final and the .part path are checked, so a name such as "../x" fails before any
        // network request is made.
        final boolean inFolder = isInsideFolder(folder, targetFile) && isInsideFolder(folder, partFile);
        try {
            if (!inFolder) {
                throw new Exception("Invalid file name");
            }
            // 1. Get content-length & Accept-Ranges header support
            HttpURLConnection probeConn = openConnectionWithRedirects(task.url);
            // The probe is a plain GET with no range; only its headers are read before it is
            // disconnected.
            int code = probeConn.getResponseCode();
            if (code >= 400) {
                throw new Exception("Server HTTP error: " + code);
            }
            long totalLength = probeConn.getContentLengthLong();
            task.totalBytes = totalLength;
            String acceptRanges = probeConn.getHeaderField("Accept-Ranges");
            // Ranges are used only when the server states "bytes" in Accept-Ranges; a missing
            // header means a single stream.
            boolean supportsRanges = "bytes".equalsIgnoreCase(acceptRanges);
            probeConn.disconnect();

            // Example: 8 sockets, range support and a 50 MB file use parallel segments; a 500 KB
            // file, or one of unknown length (-1), downloads in one stream.
            boolean canMultiSocket = task.sockets > 1 && supportsRanges && totalLength > (1024 * 1024); // Active multi socket only for files > 1MB

            // Progress watcher thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long lastTime = System.currentTimeMillis();
                    long lastBytes = 0;
                    while (!task.completed && !task.isCancelled.get()) {
                        try { Thread.sleep(400); } catch (InterruptedException ignored) { break; }
                        long now = System.currentTimeMillis();
                        long bNow = task.downloadedBytes.get();
                        long timeDiff = now - lastTime;
                        if (timeDiff <= 0) timeDiff = 1;
                        // Example: 2 MB gained over 400 ms gives 2 / 0.4 = 5.0 MB/s; a zero time
                        // difference is raised to 1 ms to avoid division by zero.
                        double speed = ((bNow - lastBytes) / 1024.0 / 1024.0) / (timeDiff / 1000.0);
                        
                        // Percent is capped at 99.9 so progress updates never report 100, and it
                        // stays 0 when the total size is unknown.
                        double pct = task.totalBytes > 0 ? Math.min(99.9, ((double)bNow / task.totalBytes) * 100.0) : 0;
                        String speedStr = String.format(Locale.US, "%.1f MB/s", speed > 0 ? speed : 0.0);
                        String bDown = formatBytes(bNow);
                        String bTotal = task.totalBytes > 0 ? formatBytes(task.totalBytes) : "Streaming";

                        if (getBridge() != null && getBridge().getWebView() != null) {
                            getBridge().getWebView().post(new Runnable() {
                                @Override
                                public void run() {
                                    getBridge().eval("if (window.onNativeDownloadProgress) window.onNativeDownloadProgress(" + task.id + ", " + pct + ", '" + speedStr + "', '" + bDown + "', '" + bTotal + "');", null);
                                }
                            });
                        }
                        lastBytes = bNow;
                        lastTime = now;
                    }
                }
            }).start();

            if (canMultiSocket) {
                // Preallocate the part file
                RandomAccessFile raf = new RandomAccessFile(partFile, "rw");
                // Setting the full length first lets each worker seek to its own region and write
                // there without waiting for earlier segments.
                raf.setLength(totalLength);
                raf.close();

                // At most 16 segments are opened even though a task may ask for up to 32 sockets.
                int socketCount = Math.min(task.sockets, 16); // Cap native sockets at 16
                // Example: 10,000,000 bytes over 3 sockets gives 3,333,333 per socket, so the
                // ranges are 0-3,333,332, 3,333,333-6,666,665 and 6,666,666-9,999,999; the last
                // segment also takes any remainder.
                long bytesPerSocket = totalLength / socketCount;
                CountDownLatch latch = new CountDownLatch(socketCount);

                for (int i = 0; i < socketCount; i++) {
                    final int index = i;
                    final long startByte = index * bytesPerSocket;
                    final long endByte = (index == socketCount - 1) ? (totalLength - 1) : (startByte + bytesPerSocket - 1);

                    downloadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Returning early still reaches the finally block, so the latch is
                                // counted down and the await below can finish.
                                if (task.isCancelled.get()) return; // finally counts the latch down
                                HttpURLConnection conn = openConnectionWithRedirects(task.url, "bytes=" + startByte + "-" + endByte);
                                int responseCode = conn.getResponseCode();
                                if (responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode != HttpURLConnection.HTTP_OK) {
                                    throw new Exception("Socket " + index + " failed with code " + responseCode);
                                }

                                try (InputStream in = conn.getInputStream();
                                     RandomAccessFile out = new RandomAccessFile(partFile, "rw")) {
                                    out.seek(startByte);
                                    byte[] buf = new byte[16384];
                                    int read;
                                    // A 200 answer holds the whole file: skip to this segment and keep to its length
                                    long toSkip = responseCode == HttpURLConnection.HTTP_OK ? startByte : 0;
                                    while (toSkip > 0 && !task.isCancelled.get() && (read = in.read(buf, 0, (int) Math.min(buf.length, toSkip))) != -1) toSkip -= read;
                                    // remaining limits the writes to this segment, so a full-file
                                    // reply cannot overwrite other segments' regions.
                                    long remaining = endByte - startByte + 1;
                                    while (!task.isCancelled.get() && remaining > 0 && (read = in.read(buf, 0, (int) Math.min(buf.length, remaining))) != -1) {
                                        out.write(buf, 0, read);
                                        remaining -= read;
                                        task.downloadedBytes.addAndGet(read);
                                    }
                                } finally {
                                    conn.disconnect();
                                }
                            } catch (Exception e) {
                                // Setting the shared flag stops every other worker, and the
                                // failure then takes the same path as a user cancel below.
                                task.isCancelled.set(true); // Abort entire task on thread error
                            } finally {
                                latch.countDown();
                            }
                        }
                    });
                }

                // Blocks this pool thread until every segment worker has counted down, whether it
                // succeeded, failed or returned early.
                latch.await(); // Wait for completion of all segments
            } else {
                // Single socket standard streaming
                HttpURLConnection conn = openConnectionWithRedirects(task.url);
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(partFile)) {
                    byte[] buf = new byte[16384];
                    int read;
                    while (!task.isCancelled.get() && (read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                        task.downloadedBytes.addAndGet(read);
                    }
                    out.flush();
                } finally {
                    conn.disconnect();
                }
            }

            // Covers both user cancels and segment failures: the partial file is removed and the
            // thrown exception is reported to the page as an error.
            if (task.isCancelled.get()) {
                if (partFile.exists()) partFile.delete();
                throw new Exception("Download cancelled by user");
            }

            // Success! Rename part file
            if (targetFile.exists()) targetFile.delete();
            if (!partFile.renameTo(targetFile)) {
                // Rename fallback
                try (InputStream in = new FileInputStream(partFile);
                     FileOutputStream out = new FileOutputStream(targetFile)) {
                    byte[] buf = new byte[16384];
                    int read;
                    while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
                }
                partFile.delete();
            }

            // Marking completion before the callbacks ends the watcher, so no progress update
            // follows the completion notice.
            task.completed = true;
            // Scan the file so it is indexed in the Gallery / Files apps
            MediaScannerConnection.scanFile(this,
                new String[]{targetFile.getAbsolutePath()},
                new String[]{task.mimeType != null ? task.mimeType : "*/*"},
                null);

            // Notify JavaScript of completion
            String finalSizeStr = formatBytes(targetFile.length());
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        String safeName = JSONObject.quote(task.fileName);
                        getBridge().eval("if (window.onNativeDownloadComplete) window.onNativeDownloadComplete(" + task.id + ", " + safeName + ", '" + finalSizeStr + "');", null);
                    }
                });
            }

            // Native Toast
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Download Complete: " + task.fileName + " (" + finalSizeStr + ")", Toast.LENGTH_LONG).show();
                }
            });

        } catch (final Exception e) {
            // Failed tasks are marked completed too, otherwise the progress watcher would keep
            // polling.
            task.completed = true;
            // The part file is removed only when its path passed the folder check.
            if (inFolder && partFile.exists()) partFile.delete();

            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        // A null exception message is reported as "Network error"; the message is
                        // quoted so it can be embedded in the script.
                        String msg = e.getMessage() != null ? e.getMessage() : "Network error";
                        String safeMsg = JSONObject.quote(msg);
                        getBridge().eval("if (window.onNativeDownloadError) window.onNativeDownloadError(" + task.id + ", " + safeMsg + ");", null);
                    }
                });
            }
        } finally {
            // Runs for every outcome, so a later cancel call with this id finds nothing and does
            // nothing.
            activeTasks.remove(task.id);
        }
    }

    /**
     * WebView calls these methods on a background thread, not the UI thread, which is why those
     * that show toasts or start activities post their work with runOnUiThread.
     */
    public class AndroidBridgeInterface {
        @JavascriptInterface
        public String getDeviceHwid() {
            return MainActivity.this.getHardwareId();
        }

        @JavascriptInterface
        public long getPersistentTrialTimestamp() {
            return MainActivity.this.getPersistentTrialTimestamp();
        }

        @JavascriptInterface
        public void savePersistentTrialTimestamp(long ts) {
            MainActivity.this.savePersistentTrialTimestamp(ts);
        }

        @JavascriptInterface
        public String getDeviceModel() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }

        @JavascriptInterface
        public String getDownloadPath() {
            // Calling this also creates the download folder if it does not exist yet.
            return getDownloadFolder().getAbsolutePath();
        }

        @JavascriptInterface
        public void setDownloadFolder(final String folderName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or blank name falls back to "TorsaTo"; other names are trimmed and
                    // stored as given.
                    String cleanFolder = (folderName == null || folderName.trim().isEmpty()) ? "TorsaTo" : folderName.trim();
                    SharedPreferences prefs = getSharedPreferences("NovaPrefs", Context.MODE_PRIVATE);
                    prefs.edit().putString("download_folder", cleanFolder).apply();
                    
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), cleanFolder);
                    if (!folder.exists()) folder.mkdirs();
                    
                    Toast.makeText(MainActivity.this, "Download directory set to: " + cleanFolder, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void startNativeDownload(long taskId, String url, String fileName, String mimeType, int sockets) {
            // The caller picks the task id; an existing entry with the same id is replaced in the
            // map.
            final DownloadTask task = new DownloadTask(taskId, url, fileName, mimeType, sockets);
            activeTasks.put(taskId, task);
            downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runRealDownload(task);
                }
            });
        }

        @JavascriptInterface
        public void cancelNativeDownload(long taskId) {
            // Unknown or already finished ids are ignored; the flag is read by the copy loops
            // between reads, so a cancel takes effect after the current buffer.
            DownloadTask task = activeTasks.get(taskId);
            if (task != null) {
                task.isCancelled.set(true);
            }
        }

        @JavascriptInterface
        public void openFile(final String fileName, final String mimeType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doOpenFile(fileName, mimeType);
                }
            });
        }

        @JavascriptInterface
        public void deleteFile(final String fileName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only success shows a toast; a failed or rejected delete gives the page no
                    // feedback.
                    boolean success = doDeleteFile(fileName);
                    if (success) {
                        Toast.makeText(MainActivity.this, "Deleted: " + fileName, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void openDownloadsFolder() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doOpenFolder();
                }
            });
        }
    }
}
