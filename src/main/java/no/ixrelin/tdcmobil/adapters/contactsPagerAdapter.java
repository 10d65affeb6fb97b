/*
 * Supplies the three contact tabs to a ViewPager: page 0 is the company list, page 1 the
 * favourites and page 2 the local contacts, each built new when the pager asks for it. Tab titles
 * are read from string resources once, in the constructor, and their count sets the number of
 * pages, so the order of getItem and tabTitles must match.
 */
package no.ixrelin.tdcmobil.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.fragments.ContactsBedriften;
import no.ixrelin.tdcmobil.fragments.ContactsFavoritter;
import no.ixrelin.tdcmobil.fragments.ContactsLokalt;

/**
 * Adapter for the fragments in contacts
 * */
public class contactsPagerAdapter extends FragmentStatePagerAdapter {

    private String tabTitles[];

    public contactsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The order of these titles must follow the order of the cases in getItem.
        tabTitles = new String[] { context.getResources().getString(R.string.contact_bedriften),
                context.getResources().getString(R.string.contact_favs),
                context.getResources().getString(R.string.contact_local)
        };
    }

    @Override
    public Fragment getItem(int pos) {

        switch (pos) {

            case 0:
                Log.d("CALLED", "BEDRIFT");
                return new ContactsBedriften();

            case 1:
                Log.d("CALLED", "FAVORITTER");
                return new ContactsFavoritter();

            case 2:
                Log.d("CALLED", "LOKALT");
                return new ContactsLokalt();

            default:
                // Any position outside 0 to 2 returns null.
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
