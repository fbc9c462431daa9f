/*
 * Starts each of two audio player screens under Robolectric with native graphics, each with its
 * own Phone and a bindable AudioCacheService. It draws each window into a bitmap, saves it as a
 * PNG under target/ named after the screen class, and prints the titles the screen lists;
 * ScreenTest reuses titles().
 */
package com.zalleza.nella.djviral;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each audio player screen in Robolectric, with Phone doing Android's part, writes a picture
 * of it to target/SCREEN.png and prints the titles it lists (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class ScreenRun {

    /**
     * Reads the title view of each row that exists as a child of the track list, in row order.
     */
    static List<String> titles(Activity screen) {
        ViewGroup trackList = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList.getChildCount(); i++) {
            titles.add(((TextView) trackList.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startEachScreen() throws IOException {
        for (Class<? extends Activity> screenClass : List.of(Audioplayer_1593241660_b9526b297a.class, Audioplayer_1593242207_c7f5b69541.class)) {
            Phone phone = new Phone();
            // Registered before the screen starts, so the screen's binding reaches the cache
            // service's binder.
            phone.bindable(AudioCacheService.class);
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            // Runs the service starts and looper work the screen triggered, then idles the main
            // looper once more so the list is laid out before drawing.
            phone.run();
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the size of the laid-out window, and the PNG is written at full
            // quality.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/" + screenClass.getSimpleName() + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(screenClass.getSimpleName() + " lists: " + String.join(", ", titles(screen)));
        }
    }
}
