// Stand-in for androidx.core's FileProvider (not on Maven Central): only the members this app
// calls. It hands out content:// addresses for files under the cache directory.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        String cache = context.getCacheDir().getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        if (!path.startsWith(cache)) throw new IllegalArgumentException("Not under the cache: " + file);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/cache/" + Uri.encode(path.substring(cache.length()), "/")).build();
    }


    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    /**
     * This stub always returns the APK type, whereas the real FileProvider takes the type from the
     * file's extension.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
