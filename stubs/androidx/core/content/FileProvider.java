// Stand-in for androidx.core.content.FileProvider (served only as an AAR), for local runs and tests.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Gives a content uri for a file: content://authority/ followed by the file's absolute path. As
 * with AndroidX, the authority must be that of a provider declared in the app's manifest.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        // Unlike AndroidX, no configured path roots are checked, so any file gets a uri.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
