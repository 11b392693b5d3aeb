/*
 * Checks AppUpdater without a network: release-manifest validation, the hash and size check on a
 * downloaded file, and comparison of signing certificates.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import android.content.pm.Signature;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;

public class AppUpdaterRulesTest {
    /**
     * 64 hex digits ending in an uppercase F, so every accepted manifest also shows that mixed
     * case passes.
     */
    private static final String SHA = "a".repeat(63) + "F";

    /**
     * Builds a manifest for version code 58, overrides it with the key/value pairs given, and
     * reports whether it is accepted as newer than 57; any exception from the constructor counts
     * as rejection.
     */
    private static boolean valid(String... pairs) {
        try {
            JSONObject manifest = new JSONObject().put("versionCode", 58).put("bytes", 1000).put("version", "0.42.0").put("file", "mkd-0.42.0.apk").put("sha256", SHA);
            for (int i = 0; i < pairs.length; i += 2) manifest.put(pairs[i], pairs[i + 1]);
            return new AppUpdater.Release(manifest).newerThan(57);
        } catch (Exception e) {
            return false;
        }
    }

    @Test public void releaseManifestsAreValidatedAndCompared() {
        assertTrue(valid());
        // A -preview suffix with a matching file name and exactly 64 MiB is still accepted.
        assertTrue(valid("version", "1.2.3-preview", "file", "chtv-1.2.3-preview.apk", "bytes", "" + 64 * 1024 * 1024));
        // Code 57, given as a string, is not newer than 57.
        assertFalse(valid("versionCode", "57"));
        // Each pair must fail: zero code or size, one byte over 64 MiB, two-part or beta versions,
        // a wrong prefix, extra extension or parent path, a 63-digit or non-hex hash, and a
        // version removed by putting null.
        for (String[] bad : new String[][]{{"versionCode", "0"}, {"bytes", "0"}, {"bytes", "" + (64 * 1024 * 1024 + 1)}, {"version", "1.2"},
                {"version", "1.2.3-beta"}, {"file", "other-0.42.0.apk"}, {"file", "mkd-0.42.0.apk.exe"}, {"file", "../mkd-0.42.0.apk"},
                {"sha256", SHA.substring(1)}, {"sha256", SHA.replace('a', 'g')}, {"version", null}})
            assertFalse(bad[0] + "=" + bad[1], valid(bad));
    }

    @Test public void hashAndSignaturesMustMatch() throws Exception {
        File file = File.createTempFile("update", ".part");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // Expected digest of the three bytes written; verifyHash accepts it in either case.
        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        AppUpdater.verifyHash(file, 3, sha);
        AppUpdater.verifyHash(file, 3, sha.toLowerCase());
        // A size that differs from the file is reported as incomplete although the hash matches.
        assertEquals("Incomplete update", assertThrows(IOException.class, () -> AppUpdater.verifyHash(file, 4, sha)).getMessage());
        assertEquals("Hash mismatch", assertThrows(IOException.class, () -> AppUpdater.verifyHash(file, 3, sha.replace('B', 'C'))).getMessage());
        Signature a = new Signature(new byte[]{1}), a2 = new Signature(new byte[]{1}), b = new Signature(new byte[]{2});
        // Sets match in any order and by content, not identity.
        assertTrue(AppUpdater.sameSignatures(new Signature[]{a, b}, new Signature[]{b, a2}));
        assertFalse(AppUpdater.sameSignatures(new Signature[]{a}, new Signature[]{b}));
        assertFalse(AppUpdater.sameSignatures(new Signature[]{a, b}, new Signature[]{a}));
        // Counts matter: [a] differs from [a, a2] although a and a2 are equal.
        assertFalse(AppUpdater.sameSignatures(new Signature[]{a}, new Signature[]{a, a2}));
        // Empty and null arrays never match.
        assertFalse(AppUpdater.sameSignatures(new Signature[0], new Signature[0]));
        assertFalse(AppUpdater.sameSignatures(null, new Signature[]{a}) || AppUpdater.sameSignatures(new Signature[]{a}, null));
    }
}
