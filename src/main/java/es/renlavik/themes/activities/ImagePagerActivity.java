package es.renlavik.themes.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import es.renlavik.themes.R;
import es.renlavik.themes.ThemesPagerAdapter;
import es.renlavik.themes.fragments.ThemeDetailFragment;

/**
 * Pages through a theme's three previews (main, chat, contacts). IMAGE_URL names one of them,
 * e.g. ".../themes/name_chat.jpg"; the pager starts at IMAGE_POSITION.
 */
public class ImagePagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        // The fragment pages are put into the pager by its id.
        pager.setId(R.id.pager);
        setContentView(pager);

        String url = getIntent().getStringExtra(ThemeDetailFragment.IMAGE_URL);
        // Cuts at the last underscore, so ".../name_chat.jpg" gives ".../name". A URL without "_"
        // makes lastIndexOf -1 and substring throw, and a missing extra throws on null.
        String base = url.substring(0, url.lastIndexOf("_"));
        ThemesPagerAdapter adapter = new ThemesPagerAdapter(getSupportFragmentManager());
        // The loop order fixes the page indexes: 0 main, 1 chat, 2 contacts.
        for (String screen : new String[]{"main", "chat", "contacts"}) {
            Bundle arguments = new Bundle();
            arguments.putString(ThemeDetailFragment.IMAGE_URL, base + "_" + screen + ".jpg");
            Fragment page = new ThemeDetailFragment();
            page.setArguments(arguments);
            adapter.addFragment(page, screen);
        }
        pager.setAdapter(adapter);
        // The position extra defaults to 0, the main preview.
        pager.setCurrentItem(getIntent().getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0));
    }
}
