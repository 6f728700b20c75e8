/*
 * Opens a mail app's compose screen with recipient, subject and body filled in, from any Context.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class IntentUtils {

    /**
     * Opens a mail app's compose screen; nothing happens when no mail app is installed.
     */
    public static void compose(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI is matched by mail apps; the recipient goes in
        // EXTRA_EMAIL as an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("IntentUtils", "No mail app", e);
        }
    }
}
