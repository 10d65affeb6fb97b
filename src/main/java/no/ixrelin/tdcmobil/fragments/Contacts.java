/*
 * Shows the contacts tabs: the inflated layout is itself the ViewPager, filled by
 * contactsPagerAdapter. The child fragment manager makes the tab fragments belong to this
 * fragment, so they go away when the menu replaces it.
 */
package no.ixrelin.tdcmobil.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.adapters.contactsPagerAdapter;

/**
 * Contacts screen: the company, favourites and local tabs in a ViewPager.
 */
public class Contacts extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_contacts, container, false);
        pager.setAdapter(new contactsPagerAdapter(getChildFragmentManager(), getContext()));
        return pager;
    }
}
