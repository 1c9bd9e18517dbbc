/*
 * Builds one scrolling settings form in code and wires each control to its storage. Home page and
 * the two switches are loaded from Prefs but written only when Save is pressed, which also closes
 * the screen. Choosing, adding or removing a search engine and clearing history take effect at
 * once through SearchEngines and BrowserStore, and refreshEngines redraws the engine rows after
 * every engine change. The autofill and default-browser helpers read system state, show messages
 * or launch system screens.
 */
package com.prilano.browser.ui;

import kotlin.text.StringsKt;

import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prilano.browser.data.BrowserStore;
import com.prilano.browser.data.Prefs;
import com.prilano.browser.data.SearchEngine;
import com.prilano.browser.data.SearchEngines;

/** Lightweight settings: homepage, search engine, clear-on-exit, default browser. */
public final class SettingsActivity extends AppCompatActivity {
    private SearchEngines engines;
    private LinearLayout engineList;

    /**
     * Autofill readiness, in plain terms: whether the device supports autofill, whether a
     * service is selected, and which one.
     */
    private String autofillStatus() {
        // A null manager or unsupported device gives the first message and a supported but
        // disabled one the second, so the secure setting is read only when a service is on.
        AutofillManager afm = getSystemService(AutofillManager.class);
        if (afm == null || !afm.isAutofillSupported()) {
            return "Autofill: not supported on this device";
        }
        if (!afm.isEnabled()) {
            return "Autofill: OFF — no service selected";
        }
        String setting = Settings.Secure.getString(getContentResolver(), "autofill_service");
        // The setting holds a component as package/class; taking the text before the first slash
        // yields the package, e.g. "com.example.fill/.Svc" gives "com.example.fill", and a value
        // with no slash is kept whole.
        String svc = setting == null ? null : StringsKt.substringBefore(setting, '/', setting);
        CharSequence name = null;
        if (svc != null) {
            // Any lookup failure, such as a package that is not installed, leaves name null, so
            // the message falls back to the package name and then to "unknown service".
            try {
                name = getPackageManager().getApplicationLabel(
                        getPackageManager().getApplicationInfo(svc, 0));
            } catch (Throwable ignored) {
            }
        }
        return "Autofill: ON — " + (name != null ? name : (svc != null ? svc : "unknown service"));
    }

    /**
     * Section heading helper: padding is pad above and a third of pad below with integer division,
     * so pad 44 gives 14.
     */
    private static TextView createLabel(SettingsActivity self, int pad, String text) {
        TextView label = new TextView(self);
        label.setText(text);
        label.setPadding(0, pad, 0, pad / 3);
        label.setTextSize(13f);
        return label;
    }

    /** Opens the system picker for the autofill service, falling back to the main settings screen. */
    private void openAutofillSettings() {
        // The package: data names this app for the system picker; if no activity handles the
        // request the general settings screen is tried, and a second failure is dropped silently.
        Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
                .setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (Throwable t) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Throwable ignored) {
            }
        }
    }

    private void refreshEngines() {
        // pad converts 16 dp to pixels, e.g. density 2.75 gives 44.
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);
        // Rows are rebuilt from scratch on every call, so it can run after any engine change
        // without duplicating views.
        engineList.removeAllViews();
        String selected = engines.getSelectedTemplate();
        for (SearchEngine e : engines.all()) {
            RadioButton rb = new RadioButton(this);
            rb.setText(e.getName());
            // The buttons are not in a RadioGroup; exclusivity comes from this comparison against
            // the stored template after each rebuild, so any engine whose template equals the
            // selection appears checked.
            rb.setChecked(e.getTemplate().equals(selected));
            // Selecting writes the template to SearchEngines immediately and redraws, which
            // unchecks the previous choice.
            rb.setOnClickListener(v -> { engines.setSelectedTemplate(e.getTemplate()); refreshEngines(); });
            TextView url = new TextView(this);
            url.setText(e.getTemplate());
            url.setTextSize(11f);
            url.setMaxLines(1);
            url.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            url.setPadding(pad * 2, 0, 0, 0);
            // Zero width with weight 1 lets the label column take all remaining width, pushing a
            // Remove button to the row's right edge.
            LinearLayout.LayoutParams flex = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(rb);
            labels.addView(url);
            labels.setLayoutParams(flex);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(labels);
            // Only engines not flagged built-in get a Remove button.
            if (!e.getBuiltIn()) {
                Button remove = new Button(this);
                remove.setText("Remove");
                remove.setOnClickListener(v -> {
                    engines.remove(e);
                    refreshEngines();
                    // The toast reads the captured engine, which is still usable after it is
                    // removed from the list.
                    toast("Removed " + e.getName());
                });
                row.addView(remove);
            }
            engineList.addView(row);
        }
    }

    private void showAddEngineDialog() {
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        EditText name = new EditText(this);
        name.setHint("Name (e.g. Searx)");
        name.setSingleLine();
        EditText url = new EditText(this);
        url.setHint("https://example.com/search?q=");
        url.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        url.setSingleLine();
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, 0);
        body.addView(name);
        body.addView(url);
        TextView hint = new TextView(this);
        hint.setText("End the URL with the query parameter (…?q=), or put %s where the search terms belong.");
        hint.setTextSize(12f);
        hint.setPadding(0, pad / 2, 0, 0);
        body.addView(hint);

        new AlertDialog.Builder(this)
                .setTitle("Add search engine")
                .setView(body)
                .setPositiveButton("Add", (d, which) -> {
                    // Both fields are trimmed first, so a name of only spaces counts as empty.
                    String n = StringsKt.trim(name.getText().toString()).toString();
                    String t = StringsKt.trim(url.getText().toString()).toString();
                    // Builder buttons dismiss the dialog on click, so a rejected entry still
                    // closes it and the toast is the only feedback.
                    if (n.length() == 0) {
                        toast("Give the engine a name");
                        return;
                    }
                    // The template check is delegated to SearchEngines; on failure nothing is
                    // stored.
                    if (!SearchEngines.Companion.isValidTemplate(t)) {
                        toast("URL must start with https:// and end with = or contain %s");
                        return;
                    }
                    engines.add(n, t);
                    // A newly added engine becomes the selected one before the list is redrawn.
                    engines.setSelectedTemplate(t);
                    refreshEngines();
                    toast("Added " + n);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void requestDefaultBrowser() {
        // RoleManager and its browser role exist from Android 10 (API 29); when the role is
        // available this branch either reports it is already held or asks the system to grant it,
        // and returns either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                    toast("Already the default browser");
                } else {
                    startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER), 42);
                }
                return;
            }
        }
        // Reached on older releases or when the role is unavailable: opens the default apps
        // screen, or tells the user the manual path if that screen cannot be started.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        } catch (Throwable t) {
            toast("Open Settings › Apps › Default apps to set the browser");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs prefs = new Prefs(this);
        engines = new SearchEngines(this);
        BrowserStore store = new BrowserStore(this);

        // Same 16 dp padding as the helpers, used for the form's outer margin and spacing.
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // Built inline with the same padding and text size that createLabel applies.
        TextView homeLabel = new TextView(this);
        homeLabel.setText("Home page");
        homeLabel.setPadding(0, pad, 0, pad / 3);
        homeLabel.setTextSize(13f);
        root.addView(homeLabel);

        EditText homeInput = new EditText(this);
        // Pre-filled from Prefs; edits are kept only if Save is pressed.
        homeInput.setText(prefs.getHomeUrl());
        homeInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        homeInput.setSingleLine();
        root.addView(homeInput);

        root.addView(createLabel(this, pad, "Search engine"));
        engineList = new LinearLayout(this);
        engineList.setOrientation(LinearLayout.VERTICAL);
        root.addView(engineList);
        Button addEngine = new Button(this);
        addEngine.setText("Add search engine");
        addEngine.setOnClickListener(v -> showAddEngineDialog());
        root.addView(addEngine);
        // Must follow creation of engineList, which refreshEngines fills through the field.
        refreshEngines();

        Switch clearOnExit = new Switch(this);
        clearOnExit.setText("Clear history on exit");
        // Both switches show the stored values and, like the home page, are written back only on
        // Save.
        clearOnExit.setChecked(prefs.getClearHistoryOnExit());
        clearOnExit.setPadding(0, pad, 0, pad);
        root.addView(clearOnExit);

        Switch autoFullscreen = new Switch(this);
        autoFullscreen.setText("Rotate for full-screen video");
        autoFullscreen.setChecked(prefs.getAutoFullscreenVideo());
        autoFullscreen.setPadding(0, 0, 0, pad / 3);
        root.addView(autoFullscreen);
        TextView fsHint = new TextView(this);
        fsHint.setText("Turning the phone to landscape puts the page's video full screen, and "
                + "turning it back upright leaves full screen again. Needs system auto-rotate to be on.");
        fsHint.setPadding(0, 0, 0, pad);
        fsHint.setTextSize(12f);
        root.addView(fsHint);

        Button defaultBrowser = new Button(this);
        defaultBrowser.setText("Set SynoBrowser as default browser");
        defaultBrowser.setOnClickListener(v -> requestDefaultBrowser());
        root.addView(defaultBrowser);

        Button clearNow = new Button(this);
        clearNow.setText("Clear history now");
        // Acts at once, independent of Save, and does not close the screen.
        clearNow.setOnClickListener(v -> { store.clearHistory(); toast("History cleared"); });
        root.addView(clearNow);

        // Autofill status and setup help.
        root.addView(createLabel(this, pad, "Password autofill"));
        TextView autofillStatus = new TextView(this);
        // The status text is computed once here and is not refreshed after returning from the
        // autofill settings screen.
        autofillStatus.setText(autofillStatus());
        autofillStatus.setPadding(0, 0, 0, pad / 2);
        autofillStatus.setTextSize(13f);
        root.addView(autofillStatus);
        TextView autofillHint = new TextView(this);
        autofillHint.setText("Set Bitwarden as the system autofill service, then open a login page "
                + "and tap a username field — suggestions appear above the keyboard. Menu › Fill "
                + "password asks the service to fill the focused field.\n\n"
                + "If Bitwarden offers nothing: it only matches saved logins by website for browsers "
                + "on its built-in list, and SynoBrowser is not on it yet. Until it is, add the URI "
                + "androidapp://com.prilano.browser to a Bitwarden login and it will be offered here.");
        autofillHint.setPadding(0, 0, 0, pad);
        autofillHint.setTextSize(12f);
        root.addView(autofillHint);
        Button openAutofill = new Button(this);
        openAutofill.setText("Open autofill settings");
        openAutofill.setOnClickListener(v -> openAutofillSettings());
        root.addView(openAutofill);

        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(v -> {
            // The home URL is stored exactly as typed, without trimming or validation.
            prefs.setHomeUrl(homeInput.getText().toString());
            prefs.setClearHistoryOnExit(clearOnExit.isChecked());
            prefs.setAutoFullscreenVideo(autoFullscreen.isChecked());
            toast("Saved");
            // Leaving by Back instead of Save drops the unsaved home page and switch edits, while
            // engine and history changes have already been stored.
            finish();
        });
        root.addView(save);

        // The ScrollView lets the form scroll when it exceeds the screen height.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Shared short-duration toast for this screen's feedback messages.
     */
    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
