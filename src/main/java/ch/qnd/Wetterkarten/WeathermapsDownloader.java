/*
 * Checks a server's status JSON for a new update time and, when it differs from the one saved in
 * shared preferences, downloads each map whose own modification time is new or changed into the
 * app's external files folder. doInBackground drives the flow: it fetches the status, compares the
 * top-level time, parses the saved and the fresh map lists into SparseArrays keyed by each map's
 * key, diffs them, downloads the difference while publishing percentage progress, and only then
 * stores the new time and list. The saved time and list in the preference file are the state
 * carried from one run to the next, and each outcome reaches the user as a Snackbar message.
 */
package ch.qnd.Wetterkarten;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the whole check on the AsyncTask background thread; doInBackground returns null on every
 * path.
 */
class WeathermapsDownloader extends AsyncTask<String, Integer, String> {

    /**
     * Preference file that holds both the last known update time and the last saved map list.
     */
    static final String PREF_FILE = "Preferences";

    private static final String STATUS_JSON_URL = "https://weather-server.example/status.json";


    private static final String TEST_STATUS_JSON_URL = "http://test.weather-server.example/status.json";
    static final String TEST_SERVER_URL_PREFIX = "http://test.weather-server.example/";
    static final String SERVER_URL_PREFIX = "https://weather-server.example/";

    private static final String PREF_ALL_MAPS = "all_maps_as_json";
    private static final String PREF_LAST_MODIFIED = "last_known_modification_date";
    /**
     * Progress values published during downloads are scaled to the range 0 to this value.
     */
    static final int MAX_PROGRESS_BAR = 100;

    private Context context;
    private View calling_view;

    WeathermapsDownloader(Context c, View calling_view)  {
        this.context = c;
        this.calling_view = calling_view;
    }


    @Override
    protected String doInBackground(String... params) {
        // Null here means the status could not be fetched at all.
        String status_json = downloadStatusJson();
        if (status_json == null) {
            Snackbar.make(calling_view, R.string.some_error_occured, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            // Reads 0 when no time has been stored yet.
            long localLastModified = getLastModifiedDateFromPrefs();
            long remoteLastModified = parseJsonLastModificationDate(status_json);

            // A remote time of 0 comes from a missing or unparsable "updated" field or the literal
            // "0"; it is treated like nothing new, so such a status never starts downloads.
            if (localLastModified != remoteLastModified && remoteLastModified != 0) {
                SparseArray<MyMap> old_maps =null;

                try {
                    // If the saved list cannot be parsed, old_maps stays null and every map with a
                    // nonzero time is later treated as new.
                    old_maps = parseAllMaps(new JSONArray(getAllSavedMapsFromPrefs()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray jsonArray = parseStatusJson(status_json);

                // Null when the status has no "weatherMaps" array or when any entry in it is
                // malformed.
                SparseArray<MyMap> current_maps = jsonArray == null ? null : parseAllMaps(jsonArray);

                // The new date and the freshly parsed list, the baseline for the next comparison,
                // are stored only when every new map was fetched, so a status without a readable
                // list of maps or a failed download shows an error and the next update tries again.
                if (current_maps != null
                        && downloadNewMaps(compareMapsToFindNewWetterkarten(old_maps, current_maps))) {
                    setModified(remoteLastModified);
                    setMapsJsonPreferences(jsonArray.toString());

                    Snackbar.make(calling_view, R.string.maps_updated, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    Snackbar.make(calling_view, R.string.some_error_occured, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            } else {
                Snackbar.make(calling_view, R.string.nothing_new, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);
    }

    /**
     * Reads the status document line by line and joins the lines without separators, which keeps
     * JSON intact; any IOException, including the one getInputStream throws for an HTTP error
     * status, yields null.
     */
    private String downloadStatusJson () {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedReader in;
        StringBuilder sb = null;
        try {
            // This is a static setting, so it applies to every HttpURLConnection the process opens
            // afterwards, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            url = new URL(STATUS_JSON_URL);

            urlConnection = (HttpURLConnection) url.openConnection();

            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8192);

            sb = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                // Runs in finally, so the connection is released on both the success and the
                // failure path.
                urlConnection.disconnect();
            }
        }

        return sb.toString();
    }



    private long getLastModifiedDateFromPrefs() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sharedPref.getLong(PREF_LAST_MODIFIED, 0);
    }

    /**
     * Returns 0 when the text is not a JSON object or has no "updated" string.
     */
    private long parseJsonLastModificationDate(String status_json) {
        try {
            JSONObject json = new JSONObject(status_json);
            return parseLastModified(json.getString("updated"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Every entry needs path, name, last-modified and key; one missing or mistyped field discards
     * the whole result as null rather than keeping a partial list. With duplicate keys, put lets
     * the later entry replace the earlier one.
     */
    private SparseArray<MyMap> parseAllMaps(JSONArray allMaps) {
        SparseArray<MyMap> myMapsSparseArray = new SparseArray<>();

        try {
            for (int i=0; i<allMaps.length(); i++) {
                JSONObject map = allMaps.getJSONObject(i);

                String path = map.getString("path");
                String name = map.getString("name");
                long last_modified = parseLastModified(map.getString("last-modified"));
                int key = map.getInt("key");
                myMapsSparseArray.put(key, new MyMap(name, path, last_modified, key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return myMapsSparseArray;

    }

    private JSONArray parseStatusJson(String status_json) {
        JSONObject json_status = null;
        JSONArray array = null;
        try {
            json_status = new JSONObject(status_json);
            array = json_status.getJSONArray("weatherMaps");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return array;
    }

    private String getAllSavedMapsFromPrefs() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(PREF_ALL_MAPS, "");
    }

    /**
     * The literal "0" returns 0 without parsing; any other value must match the pattern with a
     * numeric zone offset such as +0100, otherwise 0 is returned, so 0 means "no usable time" in
     * every caller.
     */
    private long parseLastModified(String s) {
        if (s.equals("0")) {
            return 0;
        }
        long unixTime;
        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(tz);
            Date date = df.parse(s);
            unixTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            unixTime = 0;
        }
        return unixTime;
    }

    private void setModified(long modified){
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PREF_LAST_MODIFIED, modified);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    private void setMapsJsonPreferences(String jsonArray) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_ALL_MAPS, jsonArray);
        editor.apply();
    }


    /**
     * One map entry from a status list; it is an inner class so it can reach context for the
     * external files folder.
     */
    private class MyMap {
        String name;
        String path;
        long mapLastModified;
        int key;


        MyMap(String name, String path, long lastModified, int key) {
            this.name = name;
            this.path = path;
            this.mapLastModified = lastModified;
            this.key = key;
        }

        /**
         * For path "radar" and name "a.png" this gives the external files folder followed by
         * /wetterkarten/radar/a.png, while getServerURL gives SERVER_URL_PREFIX + "radar/a.png".
         */
        String getFullPathandName() {
            return context.getExternalFilesDir(null)
                    + "/wetterkarten"
                    + File.separator + path
                    + File.separator + name;
        }
        String getServerURL() {
            return SERVER_URL_PREFIX + path + "/" + name;
        }
    }


    /** Returns false if any of the maps could not be fetched. */
    private boolean downloadNewMaps(SparseArray<MyMap> newMaps) {
        // &= does not short-circuit, so every map is still attempted after a failure, and one
        // failure is enough to make the result false.
        boolean all_fetched = true;
        for (int i = 0; i< newMaps.size(); i++) {
            int max_size = newMaps.size();

            MyMap newMap = newMaps.valueAt(i);
            all_fetched &= downloadNewMap(newMap);
            // Progress after each map: with 4 maps it goes 25, 50, 75, 100; with 3 maps integer
            // division gives 33, 66, 100.
            publishProgress((i + 1) * MAX_PROGRESS_BAR / max_size);
        }
        return all_fetched;
    }

    /**
     * Overwrites any existing file at the map's local path and returns false on any malformed URL
     * or I/O failure.
     */
    private boolean downloadNewMap(MyMap newMap) {

        int count;
        try {
            File file = new File(newMap.getFullPathandName());
            if (!isInsideMapsFolder(file)) {
                // A map whose local path resolves outside the maps folder is skipped but counts as
                // fetched, so it does not stop the new status from being saved.
                return true;
            }

            URL url = new URL(newMap.getServerURL());

            URLConnection conn = url.openConnection();
            conn.connect();

            // The response stream is opened before the file is created, so a failed request leaves
            // no new empty file behind.
            try (InputStream input = new BufferedInputStream(conn.getInputStream(), 8192)) {

                if (!file.exists()) {
                    // ggf Ordnerstruktur erstellen
                    file.getParentFile().mkdirs();

                    file.createNewFile();
                }
                // false means truncate, so a shorter new image fully replaces a longer old one.
                try (OutputStream output = new FileOutputStream(file, false)) {

                    byte[] data = new byte[1024];
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a path like "../x" lands outside the
     * base and yields false; appending the separator stops a sibling folder such as
     * "wetterkarten2" from matching.
     */
    private boolean isInsideMapsFolder(File file) throws IOException {
        String base = new File(context.getExternalFilesDir(null) + "/wetterkarten").getCanonicalPath();
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    private SparseArray<MyMap> compareMapsToFindNewWetterkarten (
            SparseArray<MyMap> old_maps,
            SparseArray<MyMap> current_maps) {

        SparseArray<MyMap> newMaps = new SparseArray<>();
        for (int i=0; i<current_maps.size(); i++) {
            MyMap current_map = current_maps.valueAt(i);

            // Maps with a time of 0 are never downloaded, whatever the old list holds.
            if (current_map.mapLastModified != 0) {
                // keine maps, die 0 lastModified haben

                int key = current_maps.keyAt(i);

                // A map is selected when its key is absent from the old list or its time differs
                // from the stored one; equal times are skipped.
                if (old_maps == null || old_maps.get(key) == null) {
                    // current_map.key equals keyAt(i), because parseAllMaps stores each map under
                    // its own key, and keyAt walks the keys in ascending order, which keeps append
                    // in order.
                    newMaps.append(current_map.key, current_map);
                } else if (current_map.mapLastModified != old_maps.get(key).mapLastModified) {
                    newMaps.append(current_map.key, current_map);
                }
            }
        }
        return newMaps;
    }
}
