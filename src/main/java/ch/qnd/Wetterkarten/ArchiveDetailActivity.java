/*
 * Lists past days, newest first, and lets the user queue a fixed set of nine weather map images
 * for a tapped day through the system download manager. onCreate sets up the toolbar and attaches
 * an ArchiveListAdapter to the list. A tap on a row's icon turns the shown date into a yyyyMMdd
 * key, builds the file names and skips files already on disk or already queued. It queues the rest
 * into the app's external files folder under that key. Any queued download sets new_files, which
 * decides the result code returned when the screen is left.
 */
package ch.qnd.Wetterkarten;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArchiveDetailActivity extends AppCompatActivity {

    /**
     * Set by the adapter's click handler and read by onBackPressed; it is never cleared, so a
     * single queued download during the visit makes the result RESULT_OK.
     */
    boolean new_files = false;

    /**
     * File names are built as prefix + yyyyMMdd day + suffix, e.g.
     * "Analysis_20220603_6.png?archive". The four Analysis suffixes cover hours 0 to 18 and the
     * five Forecast suffixes hours 36 to 108. The "?archive" part stays in the local file name
     * too, because the same name serves as URL part and destination.
     */
    static final String ANALYSE ="Analysis_";
    static final String FORECAST ="Forecast_";
    static final String ZERO = "_0.png?archive";
    static final String SIX = "_6.png?archive";
    static final String TWELVE = "_12.png?archive";
    static final String EIGHTEEN = "_18.png?archive";
    static final String THIRTYSIX = "_36.png?archive";
    static final String FORTYEIGHT = "_48.png?archive";
    static final String SIXTY = "_60.png?archive";
    static final String EIGHTYFOUR = "_84.png?archive";
    static final String HUNDREDEIGHT = "_108.png?archive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Relies on the action bar created from the toolbar just set, so this must follow
        // setSupportActionBar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.archive_list);
        recyclerView.setAdapter(new ArchiveListAdapter());
    }

    @Override
    public void onBackPressed() {
        // Tells the calling activity whether any new map was queued, so it can react to new files
        // only when there are some.
        if (new_files) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the same path, so the result code is set the same way for
        // both exits.
        onBackPressed();
        return true;
    }

    public class ArchiveListAdapter extends RecyclerView.Adapter<ArchiveListAdapter.ArchiveViewHolder> {

        /**
         * Filled once when the adapter is built, so the day range is fixed from then on; if the
         * date changes while the screen is open, no new row appears.
         */
        private List<String> listOfDays = createListOfDays();

        /** Maps queued during this visit, which are not stored until their downloads finish. */
        private final Set<String> queued = new HashSet<>();

        ArchiveListAdapter() {
        }

        private List<String> createListOfDays() {
            List<String> list = new ArrayList<>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            Calendar aCalendar = Calendar.getInstance();
            // Yesterday is added before the loop, so today is never in the list.
            aCalendar.add(Calendar.DATE, -1);
            list.add(dateFormat.format(aCalendar.getTime()));
            /* Going back day by day from yesterday
             * until 2 June 2022 */
            GregorianCalendar backCalendar = new GregorianCalendar(2022, Calendar.JUNE, 3);
            // Steps one day back per pass while the calendar is still on 3 June 2022 or later,
            // whatever its time of day, so the list runs newest first with yesterday at index 0
            // and its last entry is the start date, 2 June 2022.
            while (!aCalendar.before(backCalendar)) {
                aCalendar.add(Calendar.DATE, -1);
                list.add(dateFormat.format(aCalendar.getTime()));
            }
            return list;
        }

        @NonNull
        @Override
        public ArchiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wetterkarte_list_content, parent, false);
            return new ArchiveViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onBindViewHolder(@NonNull ArchiveViewHolder holder, int position) {
            // A new listener replaces the old one on every bind. It reads the date back from the
            // TextView at click time, so a recycled row always acts on the day it currently shows.
            holder.theDate.setText(listOfDays.get(position));

            holder.theIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String chosen_date = holder.theDate.getText().toString();
                    DateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy");
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                    String chosen_day = "";
                    try {
                        // Turns the shown day into the folder and file key, e.g. "03.06.2022"
                        // becomes "20220603"; on a parse failure chosen_day stays empty and the
                        // loop below still runs with that empty key.
                        chosen_day = dateFormat.format(displayFormat.parse(chosen_date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String[] filenames = makeListOfFilenames(chosen_day) ;
                    boolean downloaded_new_map = false;
                    //download all available maps
                    for (String fname : filenames) {
                        // The folder path starts with a separator, e.g. "/wetterkarten/20220603",
                        // because fileExists appends it directly to the external files folder
                        // path.
                        String local_map_folder = "/wetterkarten" + File.separator + chosen_day;
                        // Only missing files that are not queued yet are queued, so a second tap on
                        // the same day queues nothing and shows the no-new-downloads message.
                        String local_map_file = local_map_folder + File.separator + fname;
                        if (!fileExists(local_map_file) && queued.add(local_map_file)) {
                            String url = "https://maps.example/" + chosen_day + "/" + fname;
                            // This only queues the download; the file appears on disk later, which
                            // is why the queued set guards against queuing it twice.
                            enqueueDownload(local_map_folder, url, fname);
                            downloaded_new_map = true;
                            new_files = true;
                        }
                    }
                    //tell the user whether new maps are being downloaded
                    if (downloaded_new_map) {
                        // One message per tap, whether one or all nine maps were queued.
                        Snackbar.make(view, R.string.archive_maps_downloaded, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, R.string.no_new_downloads, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
            });
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        private void enqueueDownload(String local_path, String url, String fname) {
            //download map
            DownloadManager downloadmanager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Allows Wi-Fi or mobile data, including roaming, and hides the entry from the
            // downloads UI. local_path is passed as the directory type, so the file lands in that
            // subfolder of the app's external files folder, the same place fileExists checks.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(true)
                    .setTitle("Download")
                    .setDescription("Wetterkarten")
                    .setVisibleInDownloadsUi(false)
                    .setDestinationInExternalFilesDir(getApplicationContext(), local_path, fname);
            downloadmanager.enqueue(request);
        }

        private boolean fileExists(String filename) {
            //check, if file with filename already exists
            String myPath = getExternalFilesDir(null).getAbsolutePath() + filename;
            File myFile = new File(myPath);
            return myFile.exists();
        }

        private String[] makeListOfFilenames(String day) {
            //returns a list of available wetterkarten for the day
            String[] filenames = {
                    ANALYSE + day + ZERO,
                    ANALYSE + day + SIX,
                    ANALYSE + day + TWELVE,
                    ANALYSE + day + EIGHTEEN,
                    FORECAST + day + THIRTYSIX,
                    FORECAST + day + FORTYEIGHT,
                    FORECAST + day + SIXTY,
                    FORECAST + day + EIGHTYFOUR,
                    FORECAST + day + HUNDREDEIGHT
            };
            return filenames;
        }

        @Override
        public int getItemCount() { return listOfDays.size(); }

        class ArchiveViewHolder extends RecyclerView.ViewHolder {

            TextView theDate;
            ImageView theIcon;
            final View itemView;

            ArchiveViewHolder(View view) {
                super(view);
                itemView = view;
                theDate = itemView.findViewById(R.id.weather_day);
                theIcon = itemView.findViewById(R.id.imageView);
                // Every row gets the same download icon once, when its holder is created; binding
                // changes only the text and the listener.
                theIcon.setImageResource(R.drawable.ic_download);
            }

            @Override
            public String toString() { return super.toString(); }

        }
    }
}
