/*
 * Starts MainActivity once for inspection rather than assertion: the extras property becomes
 * Intent extras, then the main looper and background threads run side by side until the time is
 * up. The visible view tree is then printed, the data store's items are counted, and the same tree
 * is laid out at a fixed size and drawn to a PNG.
 */
package com.appyet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here; the normal test run leaves it out.
 * mvn test -Dtest=AppStart [-Dextras="DisplayType=Media;ModuleId=4"] [-Dseconds=5] [-Dstubs=true]
 * starts MainActivity with the extras (numbers as long, true/false as boolean, else strings),
 * lets the main looper settle, prints the texts on screen and how many items the store holds, and
 * writes target/screen.png. With -Dstubs=true the stub server runs in this process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property, so only -Dstubs=true starts the server,
        // and it must start before the activity so the app's first fetches reach it.
        if (Boolean.getBoolean("stubs")) {
            new StubServer(StubServer.DEFAULT_PORT).start();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no extras the split yields one empty string, which has no '=' and is skipped;
        // "ModuleId=4" becomes a long 4, "True" stays a string because the match is
        // case-sensitive, and a digit run beyond long range makes parseLong throw.
        for (String pair : System.getProperty("extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.matches("-?\\d+")) intent.putExtra(key, Long.parseLong(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The deadline is wall-clock time, 3 seconds unless -Dseconds is given.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 3);
        while (System.currentTimeMillis() < end) {
            // idleFor moves Robolectric's clock ahead 50 ms and runs what falls due; the real
            // sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen of " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // The 100000 limit with offset 0 makes this a count of everything the store returns.
        System.out.println("== Store: " + app.dataStore.getAllFeedItems(100000, 0).size() + " items");

        // The tree is measured and laid out at an exact 1080x1920 so the drawing has a definite
        // size; NATIVE graphics mode lets the draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped, and empty texts print nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
