/*
 * Runs the app once under Robolectric from a plain main method. main puts an optional URL in a
 * system property and runs start as a JUnit test, because Robolectric builds its Android
 * environment only inside its test runner. start resolves the launcher activity from the
 * manifest's launch intent, starts it and waits a second. It then prints the state of the main
 * views and draws the window into a PNG. The exit code is 0 only when that run succeeded.
 */
package com.prilano.browser;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the browser as Android does, with Robolectric as its host: the manifest's application,
 * then its launcher activity (given a URL, as the launch intent's data). Prints what the screen
 * shows and writes target/browser.png. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {
    public static void main(String[] args) {
        // An empty first argument counts as no URL, so the launch intent keeps its own action.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("start.url", args[0]);
        Result result = JUnitCore.runClasses(StartBrowser.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String url = System.getProperty("start.url");
        // With a URL, the launch becomes a VIEW intent, as a link from another app would.
        if (url != null) launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // One second of simulated time lets start-up loads and posted tasks run before the screen
        // is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("URL bar:  " + ((TextView) activity.findViewById(R.id.urlBar)).getText());
        System.out.println("Tabs:     " + ((TextView) activity.findViewById(R.id.tabCount)).getText());
        System.out.println("Toolbar:  " + shown(activity.findViewById(R.id.toolbar)));
        System.out.println("Find bar: " + shown(activity.findViewById(R.id.findBar)));

        View window = activity.getWindow().getDecorView();
        // setup has already laid out the decor view, so its size gives the bitmap; native graphics
        // mode makes the drawing real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Fails if the target directory doesn't exist, since FileOutputStream creates no
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/browser.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   target/browser.png");
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
