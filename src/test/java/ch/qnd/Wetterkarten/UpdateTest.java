package ch.qnd.Wetterkarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import server.WeatherServer;

/** The update against the stand-in weather server, which the build's hosts file and key make reachable. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final long JUNE_2022 = 1654041600000L;

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private WeatherServer server;

    private void startServer() throws Exception {
        server = new WeatherServer(served.getRoot().toPath(), 443, Paths.get(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String path, String content, long modified) throws Exception {
        File file = new File(served.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
    }

    private static String stored(WetterkartenListActivity activity, String path) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "wetterkarten/" + path);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Taps the update control, waits for the download to end and returns the Snackbar's text. */
    private static String update(WetterkartenListActivity activity) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        // The update runs on AsyncTask's serial executor, so this runs once it has ended.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(30, TimeUnit.SECONDS);
        return ArchiveDetailActivityTest.snackbarText(activity);
    }

    @Test
    public void updateFetchesTheServersMapsThenFindsNothingNew() throws Exception {
        serve("20220603/Analysis_20220603_0.png", "map of the 3rd", JUNE_2022);
        serve("20220604/Analysis_20220604_6.png", "map of the 4th", JUNE_2022 + 1000);
        startServer();
        WetterkartenListActivity activity = Robolectric.setupActivity(WetterkartenListActivity.class);

        assertEquals(activity.getString(R.string.maps_updated), update(activity));
        assertEquals("map of the 3rd", stored(activity, "20220603/Analysis_20220603_0.png"));
        assertEquals("map of the 4th", stored(activity, "20220604/Analysis_20220604_6.png"));
        assertEquals(WeathermapsDownloader.MAX_PROGRESS_BAR, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        assertEquals(Arrays.asList("04.06.2022", "03.06.2022"), WetterkartenListActivityTest.rows(activity));

        assertEquals(activity.getString(R.string.nothing_new), update(activity));
    }

    @Test
    public void onlyAChangedMapIsFetchedAgain() throws Exception {
        serve("20220603/Analysis_20220603_0.png", "first", JUNE_2022);
        serve("20220603/Analysis_20220603_6.png", "unchanged", JUNE_2022);
        startServer();
        WetterkartenListActivity activity = Robolectric.setupActivity(WetterkartenListActivity.class);
        update(activity);
        new File(activity.getExternalFilesDir(null), "wetterkarten/20220603/Analysis_20220603_6.png").delete();

        serve("20220603/Analysis_20220603_0.png", "second", JUNE_2022 + 60000);
        assertEquals(activity.getString(R.string.maps_updated), update(activity));
        assertEquals("second", stored(activity, "20220603/Analysis_20220603_0.png"));
        assertEquals(null, stored(activity, "20220603/Analysis_20220603_6.png"));
    }

    @Test
    public void aBrokenStatusOrAFailedMapShowsAnErrorAndIsTriedAgain() throws Exception {
        String updated = "{\"updated\":\"2022-06-01T00:00:00+0000\"";
        String map = "{\"path\":\"20220603\",\"name\":\"Analysis_20220603_0.png\",\"last-modified\":\"2022-06-01T00:00:00+0000\"";
        serve("status.json", updated + "}", JUNE_2022);
        startServer();
        WetterkartenListActivity activity = Robolectric.setupActivity(WetterkartenListActivity.class);
        assertEquals(activity.getString(R.string.some_error_occured), update(activity));

        serve("status.json", updated + ",\"weatherMaps\":[" + map + "}]}", JUNE_2022);
        assertEquals(activity.getString(R.string.some_error_occured), update(activity));

        // The map is listed but not served yet.
        serve("status.json", updated + ",\"weatherMaps\":[" + map + ",\"key\":1}]}", JUNE_2022);
        assertEquals(activity.getString(R.string.some_error_occured), update(activity));
        serve("20220603/Analysis_20220603_0.png", "map of the 3rd", JUNE_2022);
        assertEquals(activity.getString(R.string.maps_updated), update(activity));
        assertEquals("map of the 3rd", stored(activity, "20220603/Analysis_20220603_0.png"));
    }

    @Test
    public void unreachableServerShowsAnError() throws Exception {
        WetterkartenListActivity activity = Robolectric.setupActivity(WetterkartenListActivity.class);
        assertEquals(activity.getString(R.string.some_error_occured), update(activity));
        assertFalse(new File(activity.getExternalFilesDir(null), "wetterkarten").exists());
    }
}
