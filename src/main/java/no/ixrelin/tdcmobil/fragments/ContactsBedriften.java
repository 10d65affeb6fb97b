/*
 * Lists contacts in a RecyclerView and narrows the list as the user types in its search box, by
 * handing each new query text to the adapter's filter.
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

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.adapters.contactsAdapter;

public class ContactsBedriften extends Fragment {

    Activity act;
    RecyclerView recBedriften;
    private contactsAdapter adapter;
    SearchView searchView;

    public ContactsBedriften() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contacts_bedriften, container, false);
        act = getActivity();

        recBedriften = (RecyclerView) v.findViewById(R.id.rec_bedriften);

        // The rows come from ContactsFavoritter.getData(), and the adapter is kept in a field
        // because the search listener reads it on every keystroke.
        adapter = new contactsAdapter(act, ContactsFavoritter.getData(), "bedriften");
        recBedriften.setAdapter(adapter);
        // Without a layout manager the RecyclerView lays out no rows at all.
        recBedriften.setLayoutManager(new LinearLayoutManager(act));

        // The query text narrows the list by name or number
        searchView = (SearchView) v.findViewById(R.id.search_bedriften);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling, since
                // the list already follows the typed text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter work runs off the main thread and its result is published back on it, so
                // the list changes shortly after the keystroke, not during this call.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        return v;
    }
}
