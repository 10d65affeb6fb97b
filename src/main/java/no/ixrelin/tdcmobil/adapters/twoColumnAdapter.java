/*
 * Shows a list of string maps as two-column rows, putting each map's FIRST_COLUMN value into the
 * priceName text and its SECOND_COLUMN value into the priceValue text.
 */
package no.ixrelin.tdcmobil.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import no.ixrelin.tdcmobil.R;

import static no.ixrelin.tdcmobil.information.Constants.FIRST_COLUMN;
import static no.ixrelin.tdcmobil.information.Constants.SECOND_COLUMN;

/**
 * Designed to work with two_column_list
 * Filled with necessary values during creation
 * */
public class twoColumnAdapter extends BaseAdapter {

    Activity activity;
    /**
     * These fields are overwritten on every getView call, so they only ever hold the views of the
     * last row built.
     */
    TextView txtFirst;
    TextView txtSecond;
    public ArrayList<HashMap<String, String>> list;

    public twoColumnAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        super();
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates a new row from two_column_list with no parent; convertView is not
        // reused.
        View view = inflater.inflate(R.layout.two_column_list, null);
            txtFirst = (TextView) view.findViewById(R.id.priceName);
            txtSecond = (TextView) view.findViewById(R.id.priceValue);
        // set value into textview
        HashMap<String, String> map = list.get(position);
        // A key missing from the map gives null from get, which is passed to setText as it is.
        txtFirst.setText(map.get(FIRST_COLUMN));
        txtSecond.setText(map.get(SECOND_COLUMN));
        return view;
    }
}
