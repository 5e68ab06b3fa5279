package com.just.agentweb;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for AgentWeb's AgentWebUtils: turns chosen uris into file paths.
 */
public class AgentWebUtils {

    public static String[] uriToPath(Activity activity, Uri[] uris) {
        String[] paths = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            paths[i] = uris[i].getPath();
            if ("content".equals(uris[i].getScheme())) {
                Cursor cursor = activity.getContentResolver().query(uris[i],
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        paths[i] = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        }
        return paths;
    }
}
