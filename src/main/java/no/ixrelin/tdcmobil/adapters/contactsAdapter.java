/*
 * Fills a RecyclerView with contact rows (name, phone number and star icon) from one of three
 * sources, chosen by the type string given to the constructor. The type "bedriften" sends a POST
 * to the contacts web service, "favoritter" reads the stored favourites, and "lokalt" reads the
 * device contacts. The constructor starts loading at once, so server rows arrive later through a
 * callback, while the other sources fill the list before the constructor returns. Favourites live
 * under key "numbers" in the "userFavs" preferences as comma-joined "name__number" entries. Every
 * loader reads that string to choose a filled or empty star, and addToFav rewrites it when a star
 * is tapped.
 */
package no.ixrelin.tdcmobil.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.activities.LoginActivity;
import no.ixrelin.tdcmobil.activities.showContact;
import no.ixrelin.tdcmobil.filters.CustomFilter;
import no.ixrelin.tdcmobil.information.contactListInformation;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for contacts
 * The type passed in decides where the contacts are read from
 * */
public class contactsAdapter extends RecyclerView.Adapter<contactsAdapter.myViewHolder> implements Filterable {
    private LayoutInflater inflater;
    /**
     * Rows shown by the adapter; the loaders clear and refill this same list object in place, so
     * the list the caller passed in is changed too.
     */
    public ArrayList<contactListInformation> data;
    Context cont;
    CustomFilter filter;
    /**
     * Set to the very same list object as data in the constructor, and handed to CustomFilter the
     * first time getFilter builds it.
     */
    public ArrayList<contactListInformation> filterList;
    /**
     * Fallback value that getString returns when nothing is stored; each loader and addToFav reads
     * it as meaning that there are no favourites yet.
     */
    public static final String DEFAULT = "N/A";
    /**
     * Kept so that addToFav can take a toggled row off the screen when this adapter shows the
     * favourites tab.
     */
    String thisType;

    public contactsAdapter(Context cont, ArrayList<contactListInformation> data, String type){
        inflater = LayoutInflater.from(cont);
        this.data = data;
        this.cont = cont;
        this.filterList = data;
        this.thisType = type;
        // Loading starts here, so the adapter either holds data or has a request pending as soon
        // as it is built.
        connectToServer(type);
    }

    /**
     * Updates the view if the data was collected from the server
     * @param jsonObject: The data received from the server
     * */
    private void updateContactsDataJson(JSONObject jsonObject){
        notifyDataSetChanged();
        /** Want to fill the listView */
        JSONArray jarr = new JSONArray();
        try {
            // If "contacts_company" is missing or not an array, jarr stays empty, and the method
            // only clears the list.
            jarr = jsonObject.getJSONArray("contacts_company");
        } catch (JSONException jex) {
            Log.d("JSON_ERROR", jex.toString());
        }
        //Clear the old items
        int thisSize = data.size();
        data.clear();
        notifyItemRangeRemoved(0, thisSize);
        //Checking what icon to use, shoul be replaced with something better
        int[] iconIDs = {android.R.drawable.btn_star_big_off, android.R.drawable.btn_star_big_on};

        contactListInformation current;

        SharedPreferences retrievePrefs = cont.getSharedPreferences("userFavs", Context.MODE_PRIVATE);
        // Read once before the loop and searched again for every contact to decide its star.
        String raw = retrievePrefs.getString("numbers", DEFAULT);

        for (int i = 0; i < jarr.length(); i++) {
            current = new contactListInformation();
            try {
                JSONObject contact = jarr.getJSONObject(i);
                String name = contact.getString("name");
                // Blank names are shown as "-" so the row never has an empty title.
                if (name.isEmpty() || name == "null") {
                    name = "-";
                }
                // The trimmed number is both the row's subtitle and the value the favourites
                // search looks for.
                String phoneNumber = contact.getString("phone_no").trim();
                current.title = name.trim();
                current.subTitle = phoneNumber.trim();

                if (raw.equals(DEFAULT)) {
                    current.iconID = iconIDs[0];
                } else {
                    boolean found = false;
                    // Each favourite entry splits on "__" into name and number. A row gets a
                    // filled star when the stored number contains this phone number, so a number
                    // that sits inside a longer stored one also matches. For example, with raw
                    // "Ann__12345,Bob__678" and phone "678", the first entry sets the empty star
                    // and the second sets the filled one; once found is true, later mismatches
                    // leave the star alone.
                    String[] favs = raw.split(",");
                    for (int inc = 0; inc < favs.length; inc++) {
                        String[] someValues = favs[inc].split("__");
                        if (someValues[1].trim().contains(phoneNumber)) {
                            current.iconID = iconIDs[1];
                            found = true;
                        } else {
                            if (!found) {
                                current.iconID = iconIDs[0];
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data.add(current);
        }
        notifyDataSetChanged();
    }


    /**
    * Used to get the data for either local contacts or favorites.
    * Reads all contacts on disc -> O(n) where n = local contacts
    * The favs are read from SharedPreferences.
    */
    private void updateContactsData(String type){
        ContentResolver cr;
        Cursor cur;
        // As in the server path, the old size is kept so the removal notice covers every row that
        // was there before.
        int thisSize = data.size();
        data.clear();
        notifyItemRangeRemoved(0, thisSize);

        //Icons:
        int[] iconIDs = {android.R.drawable.btn_star_big_off, android.R.drawable.btn_star_big_on, android.R.drawable.ic_dialog_info};
        if (type == "favoritter") {
            SharedPreferences retrievePrefs = cont.getSharedPreferences("userFavs", Context.MODE_PRIVATE);
            String raw = retrievePrefs.getString("numbers", DEFAULT);

            contactListInformation current;
            if (raw.equals(DEFAULT)) {
                current = new contactListInformation();
                current.title = "Ingen favoritter";
                current.subTitle = "-";
                current.iconID = iconIDs[2];
            } else {
                // Each comma-separated entry becomes one row with a filled star; for example,
                // "Ann__123" gives title "Ann" and subtitle "123".
                String[] splitArray = raw.split(",");
                ArrayList<String> list = new ArrayList<String>(Arrays.asList(splitArray));

                for (String number: list) {
                    current = new contactListInformation();
                    String[] values = number.split("__");
                    current.title = values[0];
                    current.subTitle = values[1];
                    current.iconID = iconIDs[1];
                    data.add(current);
                }
                notifyDataSetChanged();
            }

        } else if (type == "lokalt") {
            // Local branch: every device contact is queried, then the phone rows of each contact
            // that has a number, so one contact with two numbers gives two list rows.
            SharedPreferences retrievePrefs = cont.getSharedPreferences("userFavs", Context.MODE_PRIVATE);
            String raw = retrievePrefs.getString("numbers", DEFAULT);
            String name;
            /** Reads local contacts */

            String phoneNo;
            cr = cont.getContentResolver();
            // A null projection, selection and sort order return every column of every contact in
            // the provider's default order.
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null,null,null,null);
            /** Goes trough the contacts one by one and adds it to the listView */
            if(cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Contacts without a phone number are skipped without running the second
                    // query.
                    if(cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))>0) {
                        // Phone rows are selected by CONTACT_ID, with the contact's _ID bound to
                        // the "?" placeholder.
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            //Add them to listView
                            contactListInformation current = new contactListInformation();
                            current.title = name;
                            current.subTitle = phoneNo;

                            if (raw.equals(DEFAULT)) {
                                current.iconID = iconIDs[0];
                            } else {
                                boolean found = false;
                                String[] favs = raw.split(",");
                                for (int inc = 0; inc < favs.length; inc++) {
                                    String[] someValues = favs[inc].split("__");
                                    // Unlike the server path, a local number matches a favourite
                                    // only when it equals the trimmed stored number exactly.
                                    if (someValues[1].trim().equals(phoneNo)) {
                                        current.iconID = iconIDs[1];
                                        found = true;
                                    } else {
                                        if (!found) {
                                            current.iconID = iconIDs[0];
                                        }
                                    }
                                }
                            }
                            data.add(current);
                        }
                        // Each per-contact phone cursor is closed inside the loop so that they do
                        // not pile up while walking all contacts.
                        pCur.close();
                    }
                }
                // The whole list is announced once after every contact has been added, rather than
                // row by row.
                notifyDataSetChanged();
            }
            cur.close();
        }
    }

    /**
     * This method is used to retrieve the value of the list of contacts in "Min Bedrift"
     * It is the only ViewPager who gets the contacts from the web
     * */
    private void connectToServer(String type) {
        // Only the "bedriften" type goes to the network; any other type is loaded on the device by
        // updateContactsData.
        if (type == "bedriften") {
            // The stored credentials come from the "userData" preferences, each falling back to an
            // empty string, and getParams sends them as the POST body.
            final String myPass =    cont.getSharedPreferences("userData", Context.MODE_PRIVATE).getString("pass", "");
            final String myNumb =    cont.getSharedPreferences("userData", Context.MODE_PRIVATE).getString("user", "");

            // A new queue is built for each call rather than shared across adapters.
            RequestQueue rq = SingleUseQueue.newRequestQueue(cont);

        /*
         * POST data
         * */
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    "https://api.mobile-backend.example/v4/?requestType=contacts",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String serverResponseCode = jsonObject.getString("status");
                                // Status "100" means success, "104" signs the user out, and any
                                // other status is shown to the user in a toast together with its
                                // code.
                                if (serverResponseCode.equals("100")) {
                                    String incoming = jsonObject.getString("result");
                                    // The "result" field holds JSON as text, so it is parsed a
                                    // second time before the rows are built from it.
                                    JSONObject newJobject = new JSONObject(incoming);
                                    updateContactsDataJson(newJobject);
                                } else if (serverResponseCode.equals("104")) {
                                    // Stored user data is cleared before LoginActivity opens, so
                                    // the next request has no saved credentials to send.
                                    cont.getSharedPreferences("userData", Context.MODE_PRIVATE).edit().clear().apply();
                                    Intent logingIntent = new Intent(cont, LoginActivity.class);
                                    cont.startActivity(logingIntent);

                                } else {
                                    String errorCode = " Errorkode :" + serverResponseCode;
                                    Toast.makeText(cont, cont.getString(R.string.action_fail) + errorCode, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                                // A reply that is not valid JSON, or that lacks "status" or
                                // "result", ends here with the generic error toast.
                                Toast.makeText(cont, R.string.toast_ukjentFeil, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    // Handles errors that occurred in POST request
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures are logged and shown with the same generic
                            // toast; the list is left as it was.
                            Log.d("Error.Response", error.toString());
                            Toast.makeText(cont, R.string.toast_ukjentFeil, Toast.LENGTH_SHORT).show();
                        }
                    }
            )
            {

                @Override
                protected Map<String, String> getParams()
                {
                    // Posts username and password to server
                    Map<String, String> params = new HashMap<String, String>();
                    // The stored user value is sent as "username" and the password as "password".
                    params.put("username", myNumb);
                    params.put("password", myPass);

                    return params;
                }
            };
            rq.add(stringRequest);
        } else {
            updateContactsData(type);
        }
    }

    @Override
    public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attach set to false, because RecyclerView attaches the view
        // itself.
        View view = inflater.inflate(R.layout.custom_row, parent, false);
        myViewHolder holder = new myViewHolder(view);
        return holder;
    }

    /**
     * A value of 0 picks the empty star and 1 the filled star; any other value falls outside the
     * array. The whole list is then redrawn.
     */
    private void updateIcon(int position, int value) {
        int[] iconIDs = {android.R.drawable.btn_star_big_off, android.R.drawable.btn_star_big_on};
        data.get(position).iconID = iconIDs[value];
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(myViewHolder holder, int position) {
        // Each row shows the title, subtitle and icon resource that the loaders or updateIcon
        // stored on its item.
        contactListInformation current = data.get(position);
        holder.title.setText(current.title);
        holder.sub.setText(current.subTitle);
        holder.icon.setImageResource(current.iconID);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Filtering */
    @Override
    public Filter getFilter() {
        // The filter is built on first use and reused afterwards, so it keeps the list it was
        // first given.
        if (filter == null) {
            filter = new CustomFilter(filterList, this);
        }
        return filter;
    }

    /** ViewHolder */
    class myViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView     title;
        TextView     sub;
        ImageView    icon;
        View         row;

        /**
         * The icon and the whole row both send their clicks to the same onClick, which tells them
         * apart by view id.
         */
        public myViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.listTitle);
            sub   = (TextView) view.findViewById(R.id.listSub);
            icon  = (ImageView) view.findViewById(R.id.icon);
            icon.setOnClickListener(this);

            row   = view.findViewById(R.id.rowLayout);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The title check against "Henter data.." guards both actions: tapping the icon
            // toggles the favourite, and tapping the rest of the row opens the contact.
            if (data.get(getAdapterPosition()).getTitle() != "Henter data..") {
                switch (view.getId()) {
                    case R.id.icon:
                        addToFav(getAdapterPosition());
                        break;
                    case R.id.rowLayout:
                        showContact(getAdapterPosition());
                        break;
                }
            }
        }
    }

    /**
     * Adds a person to the favorites, or removes it if it is already there
     * To do this the whole list is rewritten. Would be ineffective if to big.
     * @param postition: was the index sent from the onClick listener.
     * */
    public void addToFav(int postition) {
        // The number is taken from the row's subtitle, and the favourite is matched on this value
        // alone.
        String number  = data.get(postition).getSub();
        // The favourites are stored as "name__number" entries joined by commas, so a comma in the name is left out.
        String name    = data.get(postition).getTitle().replace(",", "");
        SharedPreferences prefToCheck = cont.getSharedPreferences("userFavs", Context.MODE_PRIVATE);
        String raw = prefToCheck.getString("numbers", DEFAULT);
        SharedPreferences.Editor editor = prefToCheck.edit();
        // The first favourite is stored with a trailing comma, as in "Ann__123,"; split drops the
        // empty piece at the end, so it reads back as a single entry.
        if (raw.equals(DEFAULT)) {
            editor.putString("numbers", name + "__" + number + ",");
            editor.apply();
            updateIcon(postition, 1);
            Toast.makeText(cont, "Favoritten er lagret", Toast.LENGTH_SHORT).show();
        } else {
            boolean found = false;
            int index = 0;
            String[] splitArray = raw.split(",");
            // Every entry is compared with the number exactly; if the number is stored more than
            // once, index ends on the last match.
            for (int i = 0; i < splitArray.length; i++) {
                String[] nums = splitArray[i].split("__");
                if (nums[1].equals(number)) {
                    index = i;
                    found = true;
                }
            }
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(splitArray));
            String next = "";
            if (found) {
                // Removing the last favourite clears the whole "userFavs" file, so later reads get
                // DEFAULT again.
                list.remove(index);
                if (list.isEmpty()) {
                    cont.getSharedPreferences("userFavs", Context.MODE_PRIVATE).edit().clear().apply();
                } else {
                    // The remaining entries are joined again with commas and the last comma is cut
                    // off; for example, ["Ann__1", "Bob__2"] becomes "Ann__1,Bob__2,", and then
                    // "Ann__1,Bob__2".
                    for (String names : list) {
                        String[] nameNo = names.split("__");
                        next += nameNo[0] + "__" + nameNo[1] + ",";
                    }
                    next = next.substring(0, next.lastIndexOf(","));
                    editor.putString("numbers", next);
                    Log.d("LISTSTRING", next);
                    editor.apply();
                }
                updateIcon(postition, 0);
                String fjerndFav = cont.getResources().getString(R.string.toast_favRemoved);
                Toast.makeText(cont, fjerndFav, Toast.LENGTH_SHORT).show();
            } else {
                // The new entry is added at the end; for example, "Ann__1" plus "Bob__2" is stored
                // as "Ann__1,Bob__2".
                list.add(name + "__" + number);
                for (String names : list) {
                    String[] nameNo = names.split("__");
                    next += nameNo[0] + "__" + nameNo[1] + ",";
                }
                next =  next.substring(0, next.lastIndexOf(","));
                editor.putString("numbers", next);
                Log.d("LISTSTRING", next);
                editor.apply();
                updateIcon(postition, 1);
                Toast.makeText(cont, "Favoritten er lagret", Toast.LENGTH_SHORT).show();
            }
        }

        //Removes the item from this list
        if (thisType == "favoritter") {
            // On the favourites tab every row is a favourite, so a toggle also takes the row off
            // the screen.
            delete(postition);
        }
    }

    /**
     * Removes the item from the contactListInformation.
     * @param position: index of the item to be removed
     * */
    public void delete(int position) {
       // Only the one removed position is announced, so the rows below it shift up with animation.
       data.remove(position);
       notifyItemRemoved(position);
    }

    // TODO: change the name of this method
    /**
     * Starts activity with the name and the phone number sent trough a intent
     * @param position Reads out name and number from the clicked item
     * */
    public void showContact(int position) {
        // The title and subtitle of the tapped row are passed as the "NAME" and "PHONE" extras to
        // the showContact activity.
        String name = data.get(position).getTitle();
        String number = data.get(position).getSub();
        Intent showIntent = new Intent(cont, showContact.class);
        showIntent.putExtra("NAME", name);
        showIntent.putExtra("PHONE", number);
        cont.startActivity(showIntent);
    }
}
