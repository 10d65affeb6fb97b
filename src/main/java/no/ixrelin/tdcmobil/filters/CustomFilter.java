package no.ixrelin.tdcmobil.filters;

import android.widget.Filter;

import java.util.ArrayList;

import no.ixrelin.tdcmobil.adapters.contactsAdapter;
import no.ixrelin.tdcmobil.information.contactListInformation;

/**
 * Keeps the contacts whose name or number contains the query, case ignored, and shows them in
 * the adapter. An empty query keeps all.
 */
public class CustomFilter extends Filter {

    ArrayList<contactListInformation> filterList;
    contactsAdapter adapter;

    public CustomFilter(ArrayList<contactListInformation> filterList, contactsAdapter adapter) {
        this.filterList = filterList;
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().toLowerCase();
        ArrayList<contactListInformation> filtered = new ArrayList<>();

        for (contactListInformation contact : filterList) {
            if (contact.getTitle().toLowerCase().contains(query) || contact.getSub().toLowerCase().contains(query)) {
                filtered.add(contact);
            }
        }

        FilterResults results = new FilterResults();
        results.count = filtered.size();
        results.values = filtered;
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // A new list, so that filterList keeps every contact for the next query
        adapter.data = (ArrayList<contactListInformation>) results.values;
        adapter.notifyDataSetChanged();
    }
}
