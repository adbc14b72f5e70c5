// Stand-in for androidx.core.content.FileProvider (served only as an AAR), for local runs and tests.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Gives a content uri for a file: content://authority/ followed by the file's absolute path.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
