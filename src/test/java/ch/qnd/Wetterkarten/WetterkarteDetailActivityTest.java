package ch.qnd.Wetterkarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WetterkarteDetailActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void map(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String shownTitle(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idle();
        PagerTitleStrip strip = (PagerTitleStrip) pager.getChildAt(0);
        // The strip's middle text is the current page's title.
        return ((TextView) strip.getChildAt(1)).getText().toString();
    }

    @Test
    public void showsTheDaysMapsByHourWithUtcTitles() throws Exception {
        map("Forecast_20220603_36.png?archive");
        map("Analysis_20220603_6.png?archive");
        map("0_PS_Wetterkarte.png");
        TimeZone timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .putExtra(WetterkarteDetailActivity.ARG_PATH, folder.getRoot().getAbsolutePath())
                .putExtra(WetterkarteDetailActivity.ARG_DATE, 1654214400000L); // 3 June 2022 00:00 UTC
        WetterkarteDetailActivity activity = Robolectric.buildActivity(WetterkarteDetailActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        try {
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals("Analyse 03.06.2022 00:00 UTC", shownTitle(pager));
            pager.setCurrentItem(1, false);
            assertEquals("Analyse 03.06.2022 06:00 UTC", shownTitle(pager));
            pager.setCurrentItem(2, false);
            assertEquals("Forecast 04.06.2022 12:00 UTC", shownTitle(pager));
        } finally {
            TimeZone.setDefault(timeZone);
        }

        // The manifest's parent shows Up in the action bar, and the activity handles it.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float scale(View view) {
        float[] values = new float[9];
        ((TouchImageView) view).getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void pinchZoomsAboutTheFocusAndKeepsADragFromThePager() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TouchImageView view = new TouchImageView(activity, null);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 400);
        assertEquals(4f, scale(view), 0.01f);
        assertFalse(view.canScrollHorizontally(1));

        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 300, 200));
        view.onTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 200, 500, 200));
        for (int step = 1; step <= 10; step++) {
            SystemClock.sleep(10);
            view.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 300 - 20 * step, 200, 500 + 20 * step, 200));
        }
        view.onTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 700, 200));

        assertTrue(scale(view) > 8f);
        assertTrue(view.canScrollHorizontally(1));
        assertTrue(view.canScrollHorizontally(-1));

        // A long drag to the right stops at the map's left edge, where the pager may flip again.
        for (int step = 1; step <= 10; step++) {
            view.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100 + 500 * step, 200));
        }
        assertFalse(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));
    }
}
