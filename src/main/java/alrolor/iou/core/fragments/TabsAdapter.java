/*
 * Supplies the three main pager tabs, two debt lists and a contacts list, along with their titles.
 * It keeps a reference to each tab's fragment as the pager attaches it, so that notifyFragment can
 * later ask that fragment to reload.
 */
package alrolor.iou.core.fragments;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;

public class TabsAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by tab position and filled in instantiateItem; a slot stays null until that tab is
     * attached.
     */
    private Fragment[] frags = new Fragment[3];
    private Resources res = IouApp.getContext().getResources();

    public TabsAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        // Titles follow the same positions as getItem, and any position from 2 up gets the persons
        // title.
        switch (position) {
            case 0:
                title = res.getString(R.string.theirtab);
                break;
            case 1:
                title = res.getString(R.string.mytab);
                break;
            default:
                title = res.getString(R.string.personstab);
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(final int position) {
        Fragment frag;
        switch (position) {
            case 0:
                // Positions 0 and 1 both build DebtsListFragment and differ only in the flag,
                // while any other position gets ContactsFragment.
                frag = DebtsListFragment.newInstance(true);
                break;
            case 1:
                frag = DebtsListFragment.newInstance(false);
                break;
            default:
                frag = ContactsFragment.newInstance();
                break;
        }
        return frag;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        Log.d("Fragments", "instantiateItem: " + position);
        // The base class can hand back a fragment it already holds instead of calling getItem, so
        // caching here records both new and restored fragments.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        frags[position] = f;
        return f;
    }

    public void notifyFragment(final int pos) {
        // Positions of 3 or more and tabs not yet attached are ignored, and an attached fragment
        // must implement IReloadableFragment for the cast to succeed.
        if (pos < 3 && frags[pos] != null) {
            ((IReloadableFragment) frags[pos]).reload();
        }
    }
}
