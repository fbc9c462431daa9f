package com.zalleza.nella.djviral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A grid asks for 2 columns on a screen 1000 pixels wide: 500 pixels a column.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw700dp-w1000dp-h700dp-mdpi")
public class ColumnGridLayoutManagerTest {

    /** The columns of a grid of the given width once it is shown; its width is 0 when it is attached. */
    static int columnsOfAGrid(int width) {
        // A new activity for each width, so no earlier layout carries over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        // Runs the first layout, which is when the column count is set.
        shadowOf(Looper.getMainLooper()).idle();
        return view.getColumnCount();
    }

    @Test
    public void onAWideScreenTheColumnsComeNearestTheTargetWidthAfterTheFirstLayout() {
        // 2000 / 500 gives 4 columns; 2400 / 500 = 4.8, which gives the nearest count, 5. At 700
        // the count stays at 2.
        assertEquals(2, columnsOfAGrid(700));
        assertEquals(4, columnsOfAGrid(2000));
        assertEquals(5, columnsOfAGrid(2400));
    }

    /**
     * Smallest width 400dp: the requested 2 columns are kept whatever the width.
     */
    @Test
    @Config(qualifiers = "w1000dp-h400dp-mdpi")
    public void onAPhoneSizedScreenTheRequestedCountStays() {
        assertEquals(2, columnsOfAGrid(2000));
    }
}
