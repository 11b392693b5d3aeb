/*
 * Checks a JSON release manifest over HTTPS, offers the update, downloads the APK into the cache,
 * verifies it and hands it to the system installer. All network and file work runs on one
 * single-thread executor, and results return to the UI thread through runOnUiThreadIfAlive, which
 * drops them once close has run or the activity is finishing or destroyed. begin and done bracket
 * each visible operation with a progress dialog and the busy flag, and the shared cancelled flag
 * lets the dialog and close stop a transfer between reads. A verified file is renamed to
 * update.apk and kept in ready, which install and permissionReturned use; install tries a
 * PackageInstaller session first and falls back to an ACTION_VIEW intent through a FileProvider.
 */
package app.cylevel.tv;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Request code sent with both settings intents in install, so the result of the permission
     * screen can be told apart from other activity results.
     */
    static final int PERMISSION_REQUEST = 240;

    private final MainActivity activity;
    /**
     * One thread means a quiet check, a manual check and a download never overlap; they run in
     * submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Atomic because the dialog listeners and close write it on the UI thread while fetch reads it
     * on the worker.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private ProgressDialog progress;
    /**
     * busy blocks a second check or download while one is showing a dialog; closed makes every
     * later UI callback a no-op.
     */
    private boolean busy, closed;
    /**
     * Verified APK waiting for installation, kept so permissionReturned can retry install after
     * the settings screen.
     */
    private File ready;

    AppUpdater(MainActivity activity) { this.activity = activity; }

    private String localize(String mk, String en) { return activity.t(mk, en); }

    private void runOnUiThreadIfAlive(Runnable action) {
        // The liveness test runs when the action executes, not when it is posted, so a callback
        // queued just before close is still dropped.
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); });
    }

    private void notice(String message) {
        new AlertDialog.Builder(activity).setTitle(localize("Надградба на MKD", "Update MKD")).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Must run on the UI thread because it builds a dialog. Resetting cancelled here stops a
     * cancel from an earlier operation from aborting this one.
     */
    private void begin(String title) {
        busy = true;
        cancelled.set(false);
        progress = new ProgressDialog(activity);
        progress.setTitle(title);
        progress.setMessage(localize("Почекај…", "Please wait…"));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        // Back and the Cancel button only raise the flag; the worker notices it at its next read
        // chunk.
        progress.setOnCancelListener(dialog -> cancelled.set(true));
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, localize("Откажи", "Cancel"), (dialog, which) -> cancelled.set(true));
        progress.show();
    }

    private void done() {
        busy = false;
        if (progress != null) { progress.dismiss(); progress = null; }
    }

    /**
     * Background check with no dialog and no busy flag; every failure is swallowed and the
     * callback fires only for a strictly newer versionCode.
     */
    void checkQuietly(java.util.function.Consumer<String> whenAvailable) {
        worker.execute(() -> {
            try {
                Release release = latest();
                if (release.newerThan(BuildConfig.VERSION_CODE)) runOnUiThreadIfAlive(() -> whenAvailable.accept(release.version));
            } catch (Exception ignored) {}
        });
    }

    /**
     * The manifest is capped at 65536 bytes; with no Release passed, fetch neither reports
     * progress nor requires an exact length.
     */
    private Release read(String file) throws Exception {
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        fetch(file, 65536, manifest, null);
        return new Release(new JSONObject(manifest.toString("UTF-8")));
    }

    /**
     * Equal version codes keep stable, since beta wins only when strictly greater. A failing beta
     * manifest falls back to stable, but a failing stable manifest propagates.
     */
    private Release latest() throws Exception {
        Release stable = read(Brand.release("release.json"));
        if (!activity.betaChannel()) return stable;
        try {
            Release beta = read(Brand.release("beta-release.json"));
            return beta.code > stable.code ? beta : stable;
        } catch (Exception ignored) { return stable; }
    }

    void check() {
        if (busy) return;
        begin(localize("Проверка за надградба", "Checking for updates"));
        worker.execute(() -> {
            try {
                Release release = latest();
                runOnUiThreadIfAlive(() -> {
                    done();
                    // A cancel during the check discards the result silently after the dialog is
                    // dismissed.
                    if (cancelled.get()) return;
                    if (!release.newerThan(BuildConfig.VERSION_CODE)) {
                        notice(localize("Ја имаш најновата верзија: ", "You have the latest version: ") + BuildConfig.VERSION_NAME);
                        return;
                    }
                    // The size line divides by 1048576, so a 15728640-byte release shows as 15.0
                    // MB.
                    new AlertDialog.Builder(activity).setTitle(Brand.NAME + " " + release.version)
                        .setMessage(localize("Достапна е нова верзија. ", "A new version is available. ") + String.format(Locale.ROOT, "%.1f MB", release.bytes / (1024.0 * 1024.0)) + "\n\n" + localize("ID-то, клучот и листите остануваат зачувани. По преземањето потврди ја инсталацијата на ТВ.", "Your ID, key and playlists are preserved. Confirm installation on the TV after downloading."))
                        .setPositiveButton(localize("Преземи и инсталирај", "Download & install"), (dialog, which) -> download(release))
                        .setNegativeButton(localize("Подоцна", "Later"), null).show();
                });
            } catch (Exception e) {
                // Cancelling makes fetch throw InterruptedIOException, so the report is skipped
                // for user cancels.
                if (!cancelled.get()) activity.report("other", "Update check", e.getClass().getSimpleName() + ": " + e.getMessage(), "UPDATE_CHECK", null);
                runOnUiThreadIfAlive(() -> { done(); if (!cancelled.get()) notice(localize("Проверката не успеа. Провери ја интернет-врската и обиди се повторно.", "The update check failed. Check your connection and try again.")); });
            }
        });
    }

    private void download(Release release) {
        if (busy) return;
        begin(localize("Преземање MKD ", "Downloading MKD ") + release.version);
        worker.execute(() -> {
            File updates = new File(activity.getCacheDir(), "updates"), part = null;
            try {
                if (!updates.isDirectory() && !updates.mkdirs()) throw new IOException();
                // Needs twice the APK size plus 4 MiB free; a 20 MiB release needs 44 MiB usable.
                if (updates.getUsableSpace() < release.bytes * 2 + 4 * 1024 * 1024) throw new IOException("space");
                part = new File(updates, "update.part");
                File apk = new File(updates, "update.apk");
                // The stream is closed before hashing so every byte has reached the file.
                try (OutputStream output = new FileOutputStream(part)) { fetch(release.file, release.bytes, output, release); }
                verifyHash(part, release.bytes, release.sha);
                verifyApk(part, release);
                // Last cancel point before the existing update.apk is deleted and replaced.
                if (cancelled.get()) throw new InterruptedIOException();
                // Removing the old file first means renameTo never has to replace an existing
                // target.
                if (apk.exists() && !apk.delete()) throw new IOException();
                if (!part.renameTo(apk)) throw new IOException();
                // ready is only assigned on the UI thread, and only when the user has not
                // cancelled.
                runOnUiThreadIfAlive(() -> { done(); if (cancelled.get()) return; ready = apk; install(); });
            } catch (Exception e) {
                // Any failure removes the partial file; a failure at the rename may already have
                // removed the previous update.apk.
                if (part != null) part.delete();
                if (!cancelled.get()) activity.report("other", "Update download " + release.version, e.getClass().getSimpleName() + ": " + e.getMessage(), "UPDATE_DOWNLOAD", null);
                runOnUiThreadIfAlive(() -> { done(); if (!cancelled.get()) notice(localize("Надградбата не е преземена или не ја помина проверката. Провери интернет и слободен простор, па обиди се повторно. Постојната MKD останува зачувана.", "The update could not be downloaded or verified. Check your connection and free space, then retry. Your existing MKD is unchanged.")); });
            }
        });
    }

    /**
     * limit is an upper bound when progressRelease is null and the exact expected size when it is
     * set. Redirects are disabled, so any 3xx answer fails the status check below.
     */
    private void fetch(String file, long limit, OutputStream output, Release progressRelease) throws Exception {
        URL base = new URL("https://updates.example");
        if (!"https".equals(base.getProtocol())) throw new IOException();
        HttpURLConnection conn = (HttpURLConnection) new URL(base, "/downloads/" + file).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
        conn.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding keeps the Content-Length equal to the file size that is checked
        // against limit.
        conn.setRequestProperty("Accept-Encoding", "identity");
        // A 15-minute cap on the whole transfer, on top of the per-read timeouts.
        long startedAt = System.nanoTime(), maxDuration = TimeUnit.MINUTES.toNanos(15);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            long expected = conn.getContentLength();
            // getContentLength returns -1 when unknown; that passes here and the byte count below
            // enforces the bound. For an APK, a known length must equal bytes exactly.
            if (expected > limit || (progressRelease != null && expected >= 0 && expected != limit)) throw new IOException();
            long copied = 0; int lastProgress = -1;
            try (InputStream input = conn.getInputStream()) {
                byte[] buffer = new byte[32768];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Checked after each read, so a cancel can wait for one blocking read, up to
                    // the 30-second read timeout.
                    if (cancelled.get() || System.nanoTime() - startedAt > maxDuration) throw new InterruptedIOException();
                    copied += count;
                    // Tested before writing, so the output never receives more than limit bytes.
                    if (copied > limit) throw new IOException();
                    output.write(buffer, 0, count);
                    if (progressRelease != null) {
                        // For example 8000000 of 16000000 bytes gives 50; posting only on change
                        // keeps UI updates to about 101.
                        int percent = (int)(copied * 100 / limit);
                        if (percent != lastProgress) {
                            lastProgress = percent;
                            runOnUiThreadIfAlive(() -> { if (progress != null) { progress.setIndeterminate(false); progress.setProgress(percent); progress.setMessage(localize("Не ја затворај апликацијата.", "Keep the app open.")); } });
                        }
                    }
                }
                // A stream that ends early is rejected here.
                if (progressRelease != null && copied != limit) throw new IOException();
            }
        } finally { conn.disconnect(); }
    }

    /**
     * The size is checked before hashing so a short or oversized file fails without reading it.
     */
    static void verifyHash(File file, long bytes, String expected) throws Exception {
        if (file.length() != bytes) throw new IOException("Incomplete update");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder();
        // The mask turns a negative byte into two hex digits, for example -1 into ff; the
        // comparison ignores case because the manifest may use upper case.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!actual.toString().equalsIgnoreCase(expected)) throw new IOException("Hash mismatch");
    }

    private void verifyApk(File apk, Release release) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo update = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        // Rejects an unparsable archive, another package, a versionCode differing from the
        // manifest, one not above the installed app, or different signers.
        if (update == null || !activity.getPackageName().equals(update.packageName) || update.versionCode != release.code
            || update.versionCode <= installed.versionCode || !sameSignatures(installed.signatures, update.signatures))
            throw new IOException("Wrong APK identity");
    }

    /**
     * Order is ignored through the sets, and the length check stops duplicate entries from
     * collapsing into an equal set; null or empty arrays never match.
     */
    static boolean sameSignatures(Signature[] installed, Signature[] update) {
        return installed != null && update != null && installed.length > 0 && installed.length == update.length
            && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(update)));
    }

    private void install() {
        // Returns quietly if no verified file is stored or it has vanished from the cache.
        if (ready == null || !ready.isFile()) return;
        // On API 26 and later the app needs the per-app install permission; without it the user is
        // sent to settings and install resumes from permissionReturned.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle(localize("Дозволи надградби од MKD", "Allow updates from MKD"))
                .setMessage(localize("Во системските поставки дозволи инсталација од MKD, па врати се. На Fire TV: My Fire TV → Developer Options → Install unknown apps → MKD.", "Allow installation from MKD in system settings, then return. On Fire TV: My Fire TV → Developer Options → Install unknown apps → MKD."))
                .setPositiveButton(localize("Отвори поставки", "Open settings"), (dialog, which) -> {
                    // Falls back to general settings, then to a notice if neither screen exists.
                    try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), PERMISSION_REQUEST); }
                    catch (ActivityNotFoundException e) { try { activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), PERMISSION_REQUEST); } catch (ActivityNotFoundException ignored) { notice(localize("Отвори ги поставките на Fire TV и дозволи инсталација од MKD.", "Open Fire TV settings and allow installation from MKD.")); } }
                })
                .setNegativeButton(localize("Подоцна", "Later"), null).show();
            return;
        }
        // On success the outcome arrives later through the broadcast to UpdateStatusReceiver; any
        // exception is reported and the intent route is tried instead.
        try { installSession(ready); return; }
        catch (Exception sessionFailed) {
            activity.report("other", "Update session install", sessionFailed.getClass().getSimpleName() + ": " + sessionFailed.getMessage(), "UPDATE_SESSION", null);
        }
        try {
            // The authority must match the FileProvider the app declares, and the read grant lets
            // the installer open the cached file.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", ready), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException | SecurityException e) {
            activity.report("other", "Update installer intent", e.getClass().getSimpleName(), "UPDATE_INTENT", null);
            notice(localize("ТВ не ја отвори инсталацијата. Можеш да ја преземеш надградбата преку Downloader: ", "The TV could not open the installer. Download the update using Downloader: ") + "https://updates.example/app.apk");
        }
    }

    private void installSession(File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(activity.getPackageName());
        int id = installer.createSession(parameters);
        try {
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // Passing the length lets the installer size the session before the copy; fsync
                // makes the bytes durable before commit.
                try (OutputStream output = session.openWrite("mkd.apk", 0, apk.length()); InputStream input = new FileInputStream(apk)) {
                    byte[] buffer = new byte[65536]; for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                    session.fsync(output);
                }
                // From API 31 a PendingIntent must state mutability, and a mutable one lets the
                // installer add its status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // Using the session id as request code keeps each session's PendingIntent
                // distinct.
                session.commit(PendingIntent.getBroadcast(activity, id, new Intent(activity, UpdateStatusReceiver.class), flags).getIntentSender());
            }
        } catch (Exception e) {
            // Abandoning frees the session, and rethrowing lets install fall back to the intent
            // route.
            try { installer.abandonSession(id); } catch (Exception ignored) {}
            throw e;
        }
    }

    void permissionReturned() {
        // Checks the permission again after the settings screen returns, since the user may have
        // left it off.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            notice(localize("Дозволата не е вклучена. Овозможи инсталација од MKD, па повтори ја надградбата.", "Permission was not granted. Allow installation from MKD and retry the update."));
        } else install();
    }

    void close() {
        closed = true;
        cancelled.set(true);
        // shutdownNow interrupts the worker; together with cancelled this stops a running fetch at
        // its next chunk.
        worker.shutdownNow();
        if (progress != null) progress.dismiss();
    }

    static final class Release {
        final int code; final long bytes; final String version, file, sha;
        /**
         * Missing or wrongly typed keys make the JSON getters throw, so an incomplete manifest
         * never yields a Release.
         */
        Release(JSONObject manifest) throws Exception {
            code = manifest.getInt("versionCode"); bytes = manifest.getLong("bytes");
            version = manifest.getString("version"); file = manifest.getString("file"); sha = manifest.getString("sha256");
            // Sizes must be between 1 byte and 64 MiB; the file pattern allows no slash, so the
            // name cannot leave the downloads path in fetch.
            if (code < 1 || bytes < 1 || bytes > 64 * 1024 * 1024 || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-preview)?")
                || !file.matches("(?:mkd|chtv)-[0-9]+\\.[0-9]+\\.[0-9]+(?:-preview)?\\.apk") || !sha.matches("[a-fA-F0-9]{64}")) throw new IOException("Invalid release");
        }
        boolean newerThan(int installedCode) { return code > installedCode; }
    }
}
