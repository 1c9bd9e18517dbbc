/*
 * Hands a URL to BrowserActivity as an ACTION_VIEW intent whose data is the parsed URL, then
 * finishes the calling list screen so it leaves the back stack.
 */
package com.prilano.browser.ui;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.prilano.browser.BrowserActivity;

/** Opens a URL in BrowserActivity and closes this list screen. */
public final class ListScreensKt {
    static void openInBrowser(AppCompatActivity activity, String url) {
        activity.startActivity(new Intent(activity, BrowserActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(url)));
        activity.finish();
    }
}
