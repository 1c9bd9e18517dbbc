package com.prilano.browser;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoPreferenceController;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.WebExtension;

/**
 * Application class. Creates the GeckoRuntime in the main process only.
 */
public final class SynoBrowserApp extends Application {

    private static final String TAG = "SynoBrowser";

    /** Home page. */
    public static final String HOME_URL = "https://home.example/";

    /** Search endpoint; the query is appended. */
    public static final String SEARCH_URL = "https://home.example/search?q=";

    /** Older search host. */
    public static final String LEGACY_SEARCH_HOST = "s.legacy.example";

    private static GeckoRuntime runtime;

    /** The built-in video extension, or null until it is installed. */
    private static volatile WebExtension videoExtension;

    /** Name of the built-in video extension. */
    public static final String VIDEO_NATIVE_APP = "videofs";

    /** URI and id of the built-in video extension. */
    private static final String VIDEO_EXTENSION_URI =
            "resource://android/assets/extensions/videofs/";
    private static final String VIDEO_EXTENSION_ID = "videofs@prilano.com";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {}

        /** The application-wide GeckoRuntime; throws if it was not created yet. */
        public final GeckoRuntime getRuntime() {
            // Read once into a local so the null check and the return see the same value.
            GeckoRuntime runtime = SynoBrowserApp.runtime;
            if (runtime == null) {
                // Thrown in any process other than the main one, and before onCreate has run
                // there, since only the main process sets the field.
                throw new IllegalStateException("lateinit property runtime has not been initialized");
            }
            return runtime;
        }

        /** The built-in video extension, or null without the extension. */
        public final WebExtension getVideoExtension() {
            return SynoBrowserApp.videoExtension;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android creates the Application in every process of the app. Only the process named
        // after the package builds the runtime; elsewhere runtime stays null.
        if (getPackageName().equals(currentProcessName())) {
            final GeckoRuntimeSettings runtimeSettings = new GeckoRuntimeSettings.Builder()
                    .aboutConfigEnabled(true)
                    // Tracker/cookie blocking, applied process-wide.
                    .contentBlocking(new ContentBlocking.Settings.Builder()
                            .antiTracking(302)
                            .cookieBehavior(4)
                            .enhancedTrackingProtectionLevel(2)
                            .build())
                    .loginAutofillEnabled(true)
                    .build();
            // Must be set before the Companion.getRuntime() call below, which throws while it is
            // null.
            runtime = GeckoRuntime.create(this, runtimeSettings);

            // Let pages enter fullscreen on requests that are not trusted
            // user gestures.
            GeckoPreferenceController
                    .setGeckoPref("full-screen-api.allow-trusted-requests-only",
                            Boolean.FALSE, 0)
                    .accept(VideoExtension::ignorePrefApplied,
                            VideoExtension::logPrefError);

            // Install the built-in video extension; failures are only logged.
            Companion.getRuntime().getWebExtensionController()
                    .ensureBuiltIn(VIDEO_EXTENSION_URI, VIDEO_EXTENSION_ID)
                    .accept(extension -> videoExtension = extension,
                            VideoExtension::logExtensionError);
        }
    }

    /** Name of the process this code is running in. */
    private String currentProcessName() {
        // API 28 and later report the process name directly. Older versions read it from
        // /proc/self/cmdline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try {
            try (FileInputStream in = new FileInputStream("/proc/self/cmdline");
                    InputStreamReader reader =
                            new InputStreamReader(in, StandardCharsets.UTF_8);
                    StringWriter out = new StringWriter()) {
                char[] buf = new char[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = reader.read(buf)) >= 0; ) {
                    out.write(buf, 0, n);
                }
                String raw = out.toString();
                // The command line is NUL-terminated; keep the part before it.
                int nul = raw.indexOf('\0');
                // Without a NUL the whole content is used. An empty file gives "", which never
                // equals the package name, so no runtime is created.
                return nul >= 0 ? raw.substring(0, nul).trim() : raw.trim();
            }
        } catch (IOException e) {
            // The IOException itself propagates, unchecked and unwrapped. The throw form lets the
            // method end without a return value.
            throw SynoBrowserApp.<RuntimeException>rethrow(e);
        }
    }

    /** Rethrows a checked exception unchanged, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never fails and the original throwable is
        // thrown as is.
        throw (T) thrown;
    }

    /** Callbacks for the fullscreen pref and the video extension setup. */
    private static final class VideoExtension {

        private VideoExtension() {}

        /**
         * The pref result carries no value and is ignored.
         */
        static void ignorePrefApplied(Void preference) {}

        static void logPrefError(Throwable e) {
            Log.w(TAG, "could not relax the fullscreen pref", e);
        }

        static void logExtensionError(Throwable e) {
            Log.w(TAG, "video fullscreen extension unavailable", e);
        }
    }
}
