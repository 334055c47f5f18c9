package es.renlavik.themes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the themes pager: fragments with their titles.
 */
public class ThemesPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments and titles are paired by index, so they must only change through addFragment
         * and clearFragments.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ThemesPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are always recreated
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Add Fragment to List
         *
         * @param fragment [Fragment] to add in viewPager
         * @param title    [String] title for fragment
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        public void clearFragments() {
            fragments.clear();
            titles.clear();
        }
    }
