package ch.qnd.Wetterkarten;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ArchiveDetailActivityTest {

    /** The text of the Snackbar that the activity shows now. */
    static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void tappingADayQueuesItsMissingMapsOnceAndReturnsOk() throws Exception {
        ArchiveDetailActivity activity = Robolectric.setupActivity(ArchiveDetailActivity.class);
        RecyclerView list = activity.findViewById(R.id.archive_list);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String day = new SimpleDateFormat("yyyyMMdd").format(yesterday.getTime());

        list.getChildAt(0).findViewById(R.id.imageView).performClick();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(9, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        assertEquals("https://maps.example/" + day + "/Analysis_" + day + "_0.png?archive", first.getUri().toString());
        assertEquals(new File(activity.getExternalFilesDir(null), "wetterkarten/" + day + "/Analysis_" + day + "_0.png?archive"),
                new File(first.getDestination().getPath()));
        assertEquals("https://maps.example/" + day + "/Forecast_" + day + "_108.png?archive",
                shadowOf(downloads.getRequest(8)).getUri().toString());
        assertEquals(activity.getString(R.string.archive_maps_downloaded), snackbarText(activity));

        // The downloads land; a second tap finds every map stored.
        for (long id = 0; id < 9; id++) {
            new File(shadowOf(downloads.getRequest(id)).getDestination().getPath()).createNewFile();
        }
        list.getChildAt(0).findViewById(R.id.imageView).performClick();
        assertEquals(9, downloads.getRequestCount());
        assertEquals(activity.getString(R.string.no_new_downloads), snackbarText(activity));

        activity.onSupportNavigateUp();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void backWithoutDownloadsIsCanceled() {
        ArchiveDetailActivity activity = Robolectric.setupActivity(ArchiveDetailActivity.class);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void listRunsFromYesterdayBackToTheSecondOfJune2022() {
        ArchiveDetailActivity activity = Robolectric.setupActivity(ArchiveDetailActivity.class);
        ArchiveDetailActivity.ArchiveListAdapter adapter =
                (ArchiveDetailActivity.ArchiveListAdapter) ((RecyclerView) activity.findViewById(R.id.archive_list)).getAdapter();
        ArchiveDetailActivity.ArchiveListAdapter.ArchiveViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        adapter.onBindViewHolder(holder, 0);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(yesterday.getTime()), holder.theDate.getText().toString());
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        assertEquals("02.06.2022", holder.theDate.getText().toString());
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 2);
        assertEquals("03.06.2022", holder.theDate.getText().toString());
    }
}
