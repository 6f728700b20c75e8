/*
 * Builds an email from three string resources read through the application context. It passes the
 * address, subject and body to IntentUtils.compose with the caller's context, then logs an "Email"
 * analytics event with the address and subject.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.content.res.Resources;

public class Email31363 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources resources = appContext.getResources();
        String address = resources.getString(R.string.Email31363_address);
        String subject = resources.getString(R.string.Email31363_subject);
        String text = resources.getString(R.string.Email31363_text);
        IntentUtils.compose(context, address, subject, text);
        Analytics.logEvent("Email", address, subject);
    }

}
