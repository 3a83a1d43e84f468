/*
 * Shows map images in a swipeable pager: onCreate passes the path and date extras from the
 * starting Intent to Wetterkarten.getImagesFromFilesystem, and the adapter then reads the count,
 * pictures and titles back through Wetterkarten's static methods. The loading step must run before
 * setAdapter, because the adapter holds no data of its own. The Up button returns to
 * WetterkartenListActivity.
 */
package ch.qnd.Wetterkarten;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.qnd.Wetterkarten.Wetterkarten.Wetterkarte;
import ch.qnd.Wetterkarten.Wetterkarten.Wetterkarten;

public class WetterkarteDetailActivity extends AppCompatActivity {

    public static final String ARG_PATH = "path";
    public static final String ARG_DATE = "date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wetterkarte_detail);

        String path = getIntent().getStringExtra(ARG_PATH);
        // The date falls back to 0 when the Intent carries no such extra.
        long date = getIntent().getLongExtra(ARG_DATE, 0);
        Wetterkarten.getImagesFromFilesystem(path, date);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(buildAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Returns to the list activity instead of simply finishing this one.
            navigateUpTo(new Intent(this, WetterkartenListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private PagerAdapter buildAdapter() {
        return (new WetterkartenPagerAdapter(this));

    }

    private class WetterkartenPagerAdapter extends PagerAdapter{
        Context ctx;

        WetterkartenPagerAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView;

            pageView = LayoutInflater.from(ctx).inflate(R.layout.wetterkarten_fragment, container, false);

            Wetterkarte wetterkarte = Wetterkarten.getWetterkarte(position);

            TouchImageView touchImageView = pageView.findViewById(R.id.wetterkarte_picture);
            touchImageView.setImageBitmap(wetterkarte.getPicture());
            container.addView(pageView);
            return (pageView);
        }

        @Override
        public int getCount() {
            // The count is read from Wetterkarten on each call, so it reflects whatever was last
            // loaded there.
            return (Wetterkarten.getCount());
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }

        @Override
        public String getPageTitle(int position) {
            Wetterkarte wetterkarte = Wetterkarten.getWetterkarte(position);
            return wetterkarte.getTitle();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
}
