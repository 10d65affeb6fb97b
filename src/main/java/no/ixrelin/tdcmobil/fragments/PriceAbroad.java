package no.ixrelin.tdcmobil.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.adapters.twoColumnAdapter;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

import static no.ixrelin.tdcmobil.information.Constants.FIRST_COLUMN;
import static no.ixrelin.tdcmobil.information.Constants.SECOND_COLUMN;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows roaming prices per country: a spinner of country names from the price proxy, and a
 * two-column list with the details of the selected country.
 */
public class PriceAbroad extends Fragment
{

    Spinner spinner;                                            // Getting the spinner from the view
    ListView listView;                                          // Getting the list from the view
    /**
     * Each row holds, in order: name, start price, call to Norway, call to EU, local call, call to
     * rest of world, SMS, MMS, operator, price per MB, country code. Index 0 is what the spinner
     * shows and what loadListData matches on.
     */
    List<String[]> contentArray;                                // This array will contain all the data for the different countries
    private ArrayList<HashMap<String, String>> list;            // HashMap for the listView

    /**
     *
     * On create view that will get the views
     *
     * Will also call loadSpinner and loadData
     *
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView  = inflater.inflate(R.layout.fragment_price_abroad, container, false);

        TextView headerText = (TextView) rootView.findViewById(R.id.headerName);                      // Setting the header text
        headerText.setText(R.string.pa_header);

        spinner = (Spinner) rootView.findViewById(R.id.spinner);
        listView = (ListView) rootView.findViewById(R.id.priceList);

        // spinner and listView must be assigned before this, because both loaders use the fields.
        loadSpinner();
        loadData();                                             // Loading the data

        return rootView;
    }

    /**
     *
     * Will make a default spinner while the data is loading
     *
     */
    public void loadSpinner()
    {
        // No selection listener is attached yet, so choosing this placeholder never triggers a
        // detail lookup. populateData replaces this adapter once data arrives.
        String[] data =
                {
                        "Laster inn liste.."
                };

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_custom, data);    // Setting the adapter for the spinnder with the set data
        dataAdapter.setDropDownViewResource(R.layout.spinner_custom_dropdown);

        spinner.setAdapter(dataAdapter);                                                                // Setting the adapter for the spinner
    }

    /**
     *
     * loadData will first of create the volley requestQueue object
     * It will then build our request to the proxy
     * We will also set the error and success listener
     * Volley will time out after 5 seconds and retry once before it gives up
     * If success listener gets hit we will parse the data
     *
     */
    public void loadData()
    {
        RequestQueue queue = SingleUseQueue.newRequestQueue(getContext());                                      // Creating the RequestQueue

        String url = "https://api.price-proxy.example/v4/?requestType=pricesAbroad";                    // URL

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()                                                             // Success listener
                {
                    @Override
                    public void onResponse(String response)                                                     // Our response
                    {
                        if (!isAdded()) return;                                                         // An answer that comes after the screen was left is dropped
                        JSONObject json;
                        try
                        {
                            json = new JSONObject(response);                                                // Encoding the response into json
                            populateData(json);                                                             // Calling populateData
                        }
                        catch (JSONException e)
                        {
                            // A body that is not a JSON object is only logged, and the placeholder
                            // stays in the spinner.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)                                          // If an error occur we will get it here
                    {
                        // Network errors and timeouts are only logged, and the placeholder stays
                        // in the spinner.
                        Log.d("tagErrror", error.toString());
                    }
                });


        // With a 1.0 backoff multiplier the retry's timeout doubles. The first try waits 5000 ms
        // and the single retry 10000 ms, so up to about 15 s pass before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(                                      // Timeout in ms, number of retries and backoff multiplier
                5000,
                1,
                1.0f));

        queue.add(stringRequest);                                                                 // Adding the request to the queue
    }

    /**
     *
     * Will check for error in the response data
     * Will return the status
     *
     * @param json Our json response string
     * @return     Status code. 100 = ok, else something is wrong
     */
    private int checkStatus(JSONObject json)
    {
        try
        {
            return json.getInt("status");
        }
        catch (JSONException e1)
        {
            Toast.makeText(getActivity(), "Error : " + "En ukjent feil skjedde", Toast.LENGTH_LONG).show();
            return 999;
        }
    }

    /**
     *
     * Will parse the data to the spinner
     * Also creating the array with all the details regarding each country
     *
     * @param json The json respose from loadData
     */
    public void populateData(JSONObject json)
    {
        int status;
        JSONObject object;
        JSONArray jsonArray;
        int jsonArrayLength;
        ArrayAdapter<String> dataAdapter;
        String[] row;

        status = checkStatus(json);                                                              // Will get the status code
        // Any status other than 100 stops here, and the spinner keeps its placeholder.
        if(status != 100)
        {
            Toast.makeText(getActivity(), "Error : " + "En ukjent feil skjedde. Errorkode : " + status , Toast.LENGTH_LONG).show();
            return;
        }


        try                                                                                      // Will try to parse the json object
        {
            jsonArray = json.getJSONArray("result");                                     // Getting the json array from json using the key result
            jsonArrayLength = jsonArray.length();

            // An empty "result" array shows a toast. A missing "result", or one that is not an
            // array, ends in the outer catch.
            if(jsonArrayLength > 0)                                                                 // At least we have some countries
            {
                List<String> data = new ArrayList<>();                                              // This list will contain all the countries for the spinner
                // contentArray is replaced, not appended to, so a reload drops the old rows.
                contentArray = new ArrayList<>();                                                   // This array will contain an array with the details for the specific country

                for(int i = 0; i < jsonArrayLength; i++)                                             // Looping through all the countries
                {
                    // A country missing any of the eleven keys is skipped as a whole. Both lists
                    // are added to only after every key is read, so data and contentArray stay
                    // index-aligned.
                    try
                    {
                        object = jsonArray.getJSONObject(i);                                        // Getting the current country

                        String country, start_price, ring_norge, ring_eu, ring_lokalt, ring_verden, sms, mms, pris_pr_mb, operator, country_code;
                        // All the country details

                        // Getting the data
                        country = object.getString("Navn");

                        start_price = object.getString("Startpris");

                        ring_norge = object.getString("RingeTilNorge");

                        ring_eu = object.getString("RingeTilEU");

                        ring_lokalt = object.getString("RingeLokalt");

                        ring_verden = object.getString("RingeTilRestenAvVerden");

                        sms = object.getString("SendeSMS");

                        mms = object.getString("SendeMMS");

                        operator = object.getString("Operator");

                        pris_pr_mb = object.getString("PrisPrMB");

                        country_code = object.getString("Landskode");

                        // Adding the country to our data list
                        data.add(country);

                        // Operator goes at index 8 and price per MB at index 9. loadListData reads
                        // them by these positions.
                        row = new String[] {country, start_price, ring_norge , ring_eu, ring_lokalt, ring_verden, sms, mms, operator, pris_pr_mb, country_code};

                        // Adding the details to the list of countries
                        contentArray.add(row);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Setting the dataAdapter with all the countries
                dataAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_custom, data);
                dataAdapter.setDropDownViewResource(R.layout.spinner_custom_dropdown);

                // If every country failed to parse, the spinner gets an empty adapter and nothing
                // can be selected.
                spinner.setAdapter(dataAdapter);
                // The listener is attached only after contentArray holds rows, so loadListData
                // never runs against a null list. The spinner also reports its initial selection,
                // so the first country's details appear without a tap.
                loadEventListener();                                                                // Will load the details when a country is selected
            }
            else                                                                                    // No countries
            {
                Toast.makeText(getActivity(), "Error : " + "En ukjent feil skjedde. Fant ingen priser", Toast.LENGTH_LONG).show();
            }
        }
        catch (JSONException e)
        {
            Toast.makeText(getActivity(), "Error : " + "En ukjent feil skjedde", Toast.LENGTH_LONG).show();
        }
    }

    /**
     *
     * Will get the country from the spinner and load the data
     * Will also build the var "list" (HashMap)
     *
     * @param country   The current selected country
     */
    public void loadListData(String country)
    {
        HashMap<String, String> temp;                               // HashMap used to build the variable list

        // Matches by name on index 0. If several rows share a name, each match rebuilds the list
        // and the last one stays shown. No match leaves the previous details in place.
        for( String[] item : contentArray)                          // contentArray contain all the details of all the countries from populateData
        {
            if(item[0].equals(country))                             // Looking for the correct country
            {
                list =  new ArrayList<>();                          // Defining list
                temp = new HashMap<>();
                // Each row is a map with FIRST_COLUMN as the label and SECOND_COLUMN as the value.
                // Prices are shown as received, plus a "Kr" or "Kr/min" suffix.
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_country));
                temp.put(SECOND_COLUMN, item[0]);
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_startPrice));
                temp.put(SECOND_COLUMN, item[1] + " Kr");
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_callNorway));
                temp.put(SECOND_COLUMN, item[2] + " Kr/min");
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_callEU));
                temp.put(SECOND_COLUMN, item[3] + " Kr/min");
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_callLocal));
                temp.put(SECOND_COLUMN, item[4] + " Kr/min");
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_callWorld));
                temp.put(SECOND_COLUMN, item[5] + " Kr/min");
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_sendSMS));
                temp.put(SECOND_COLUMN, item[6] + " Kr");
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_sendMMS));
                temp.put(SECOND_COLUMN, item[7] + " Kr");
                list.add(temp);

                // The display order swaps the stored order: price per MB (index 9) is listed
                // before operator (index 8).
                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_pricePrMb));
                temp.put(SECOND_COLUMN, item[9] + " Kr");
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_operator));
                temp.put(SECOND_COLUMN, item[8]);
                list.add(temp);

                temp = new HashMap<>();
                temp.put(FIRST_COLUMN, getResources().getString(R.string.pa_countryCode));
                temp.put(SECOND_COLUMN, item[10]);
                list.add(temp);

                twoColumnAdapter adapter = new twoColumnAdapter(getActivity(), list); // Creating the adapter
                listView.setAdapter(adapter);// Setting the adapter for the listView
            }
        }
    }

    /**
     *
     * Will load the permanent listener
     * This listener will allow us to perform an action when a item in the spinner is selected
     * In this case we will get the country and pass it to loadListData
     *
     */
    public void loadEventListener()
    {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The selected item is a country name string from populateData's data list, so it
                // compares equal to index 0 of its row.
                String country = parent.getSelectedItem().toString();       // Getting the selected country
                loadListData(country);                                      // Getting the data with the selected country
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {

            }
        });
    }

}
