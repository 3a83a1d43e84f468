package ch.qnd.Wetterkarten;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WetterkartenListActivityTest {

    /** The days that the list's rows show, top first. */
    static List<String> rows(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.wetterkarte_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.weather_day)).getText().toString());
        }
        return rows;
    }

    private static File dayFolder(String day) {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "wetterkarten/" + day);
        folder.mkdirs();
        return folder;
    }

    @Test
    public void listsStoredDaysNewestFirstAndOpensTheirMaps() {
        dayFolder("20220603");
        File newest = dayFolder("20220605");
        Activity activity = Robolectric.setupActivity(WetterkartenListActivity.class);

        assertEquals(Arrays.asList("05.06.2022", "03.06.2022"), rows(activity));

        ((RecyclerView) activity.findViewById(R.id.wetterkarte_list)).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WetterkarteDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), started.getStringExtra(WetterkarteDetailActivity.ARG_PATH));
        // 5 June 2022 00:00 UTC
        assertEquals(1654387200000L, started.getLongExtra(WetterkarteDetailActivity.ARG_DATE, 0));
    }

    @Test
    public void archiveReloadsTheListOnlyWhenItQueuedMaps() {
        // No maps are stored yet: the list starts empty.
        WetterkartenListActivity activity = Robolectric.setupActivity(WetterkartenListActivity.class);
        assertEquals(Arrays.asList(), rows(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_archive));
        Intent archive = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ArchiveDetailActivity.class.getName(), archive.getComponent().getClassName());

        dayFolder("20220603");
        shadowOf(activity).receiveResult(archive, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(), rows(activity));
        shadowOf(activity).receiveResult(archive, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("03.06.2022"), rows(activity));
    }
}
