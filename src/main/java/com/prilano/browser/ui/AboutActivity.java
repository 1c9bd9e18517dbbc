/*
 * Shows the app's name and its installed version name in one padded 18 sp text view built in code,
 * so the screen needs no layout file.
 */
package com.prilano.browser.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilano.browser.R;

/** The app's name and version. */
public final class AboutActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager can't find this package, the screen still opens and shows a
            // question mark as the version.
            version = "?";
        }
        // 16 density-independent pixels turned into physical pixels and truncated; at density 2.0
        // each side gets 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name) + "\nVersion " + version);
        text.setPadding(pad, pad, pad, pad);
        text.setTextSize(18f);
        setContentView(text);
    }
}
