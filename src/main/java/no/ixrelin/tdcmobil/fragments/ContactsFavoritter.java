/*
 * Shows the favourites list. When the view is created it inflates the layout, finds the
 * RecyclerView and fills it through contactsAdapter, tagged "favoritter", with the one-row list
 * from getData.
 */
package no.ixrelin.tdcmobil.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import java.util.ArrayList;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.adapters.contactsAdapter;
import no.ixrelin.tdcmobil.information.contactListInformation;

public class ContactsFavoritter extends Fragment {

    Activity act;
    RecyclerView recFavs;
    private contactsAdapter adapter;
    SearchView searchView;

    public ContactsFavoritter() {
        // Required empty public constructor
    }

    /**
     * Builds a single placeholder row with "Henter data.." as both title and subtitle and the info
     * icon, index 2 of icons; the two star icons are not used here. It is static, so it needs no
     * fragment state.
     */
    public static ArrayList<contactListInformation> getData() {

        ArrayList<contactListInformation> dataList = new ArrayList<>();

        String[] title = { "Henter data..", };

        String[] subTitle = { "Henter data..",  };

        int[] icons = {
                android.R.drawable.btn_star_big_off,
                android.R.drawable.btn_star_big_on,
                android.R.drawable.ic_dialog_info
        };

        contactListInformation information = new contactListInformation();
        information.iconID = icons[2];
        information.title = title[0];
        information.subTitle = subTitle[0];
        dataList.add(information);

        return dataList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contacts_favoritter, container, false);
        // act must be set before the adapter and the layout manager are built, since both take it
        // as their context.
        act = getActivity();

        recFavs = (RecyclerView) v.findViewById(R.id.rec_favs);
        
        adapter = new contactsAdapter(act, getData(), "favoritter");
        recFavs.setAdapter(adapter);
        recFavs.setLayoutManager(new LinearLayoutManager(act));
        
        return v;
    }



}
