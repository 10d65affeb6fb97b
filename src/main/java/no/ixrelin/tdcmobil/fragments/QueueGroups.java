package no.ixrelin.tdcmobil.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.interfaces.MyListener;
import no.ixrelin.tdcmobil.login.reLogin;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Lets the user toggle team queue group membership and a "go home" status in mflex. State is
 * scraped from the portal's HTML form, and changes are sent back as GET parameters. An expired
 * session triggers a relogin, and the pending action is repeated through somethingHappened.
 */
public class QueueGroups extends Fragment implements View.OnClickListener, MyListener
{

    String mflexSessionId;              // Mflex session ID from SharedPreference

    Activity act;

    LinearLayout groupWindow;           // Needed for the "main" switch
    RelativeLayout loadingView;
    LinearLayout fullView;
    Switch gaaHjem;                     // The "main" switch

    String mainUrl, queueSwitch, maxQueueLength;

    /**
     * Counts consecutive relogins across loading and both saving paths, and is reset only by a
     * successful response. Loading gives up at 2 and saving at 3.
     */
    int retries;

    /**
     * These flags tell somethingHappened which action to repeat after a relogin.
     */
    boolean switchPerformed = false;                // True if one of the grups are toggled
    boolean origGoHome = false;                     // The current status of the "main" switch
    boolean goHomeSwitchClicked = false;            // True if the "main" switch was clicked

    /**
     * Holds only the visible group switches, in page order. Their tags are the group IDs sent back
     * in tilmkoe.
     */
    List<Switch> switchArray = new ArrayList<>();   // List that will be the internal stored connection from the UI to the code
    Switch toggledSwitch;                           // The group switch clicked last, turned back if its change is not saved

    /**
     * Here we create the view, get the session id and load the data
     *
     * @param inflater  The inflate object
     * @param container The container for the view
     * @param savedInstanceState
     * @return  rootView; our view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView  = inflater.inflate(R.layout.fragment_queue_groups, container, false);

        // Setting some needed variables
        act = getActivity();

        // Setting the headername
        String headerText = getResources().getString(R.string.qg_haeder);
        TextView headerView = (TextView) rootView.findViewById(R.id.headerName);
        headerView.setText(headerText);

        // Getting some of the views
        groupWindow = (LinearLayout) rootView.findViewById(R.id.groupsWindow);
        loadingView = (RelativeLayout) rootView.findViewById(R.id.loadingView);
        fullView = (LinearLayout) rootView.findViewById(R.id.fullView);
        gaaHjem = (Switch) rootView.findViewById(R.id.switch_ga_hjem);

        // Setting listener
        gaaHjem.setOnClickListener(this);

        // Getting the session id
        SharedPreferences pref = act.getSharedPreferences("userData", Context.MODE_PRIVATE);
        // Empty string if no session was stored. It is sent as the Cookie header on every request.
        mflexSessionId = pref.getString("session_mflex", "");

        // Installs a fresh process-wide cookie store and drops any cookies an earlier instance
        // held. Volley's default stack uses HttpURLConnection, which stores and resends server
        // cookies through this handler alongside the explicit Cookie header.
        CookieHandler.setDefault( new CookieManager());     // New cookiemanager
        loadData();

        return rootView;
    }

    /**
     *
     * Will load the data from mflex
     * Will try to get the current status for team/queue groups
     * Will take the server response and send it to makeList
     *
     */
    private void loadData()
    {
        loadingView.setVisibility(View.VISIBLE);
        // For example, the first expired page triggers a relogin and sets retries to 1, then
        // reloads. The second sets it to 2 and logs in again. The third call lands in the else
        // branch, so loading allows at most two relogins.
        if(retries < 2)                                                                                 // Giving up after too many relogins
        {
            mainUrl = "https://flex.portal.example/flexconnect/servlet/MainControllServlet.tdc?PA=84";                 // Creating the url

            RequestQueue queue = SingleUseQueue.newRequestQueue(act);                                                    // Creating the requestQueue

            StringRequest getData = new StringRequest(Request.Method.GET, mainUrl,                                           // Creating the GET request for the groups
                    new Response.Listener<String>()                                                                         // The listener
                    {
                        @Override
                        public void onResponse(String response)                                                             // Response listener
                        {
                            if (!isAdded()) return;                                                                 // An answer that comes after the screen was left is dropped
                            // The portal answers an expired session or a server fault with a
                            // normal HTML page, so both cases are recognised by their text and
                            // lead to a new login. This request is not resent here but through
                            // somethingHappened.
                            if(response.contains("Du har ikke brukt MobilFlex Connect på en stund"))
                            {
                                reLogin login = new reLogin(); //Create an Object from reLogin class
                                login.addListener(QueueGroups.this); //Add this fragment as listener to get the login event
                                login.doLogin(act);
                                ++retries;
                            }
                            else if (response.contains("MobilFlex Connect - Det har oppstått en feil"))
                            {
                                reLogin login = new reLogin(); //Create an Object from reLogin class
                                login.addListener(QueueGroups.this); //Add this fragment as listener to get the login event
                                login.doLogin(act);
                                ++retries;
                            }
                            else
                            {
                                // makeList must run before fullView is shown. It fills groupWindow
                                // and reads queueSwitch and maxQueueLength, which both saving
                                // paths send back.
                                makeList(response);
                                loadingView.setVisibility(View.GONE);
                                fullView.setVisibility(View.VISIBLE);

                                retries = 0;                                                                            // Resetting retries
                            }


                        }
                    },
                    new Response.ErrorListener()                                                                            // The error listener
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)                                                      // Returning the error from Volley
                        {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(act, "Fikk ikke hentet data", Toast.LENGTH_LONG).show();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError                                     // Adding the headers to the request
                {
                    Map<String,String> headers = new HashMap<>();

                    // The header is built when the request is sent, using mflexSessionId as read
                    // in onCreateView.
                    headers.put("Cookie", mflexSessionId.trim());
                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                    return headers;
                }
            };
            queue.add(getData);                                                                                 // Sending request
        }
        else
        {
            // retries stays at 2, so later loads give up at once until a save succeeds and resets
            // it.
            loadingView.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Fikk ikke hentet data", Toast.LENGTH_LONG).show();
        }
    }

    /**
     *
     * Will build a list with Switches and read data from the response
     *
     * @param html The repsonses html
     */
    private void makeList(String html)
    {
        Document doc;
        Elements inputGroups, inputQueueSwitch;
        String description;
        int countGroups;

        doc = Jsoup.parse(html);
        switchArray.clear();                                                                    // Switches of an earlier view are no longer shown

        inputGroups = doc.select("input[name=tilmkoe]");                                         // Will get the input with the IDs of the team queue groups

        // With no group inputs nothing else is read, so queueSwitch and maxQueueLength stay unset
        // and no switches exist.
        if(inputGroups.isEmpty())                                                                // The user is not a member of any team queue groups
        {
            Toast.makeText(getContext(), getResources().getString(R.string.toast_ikkeMedlem), Toast.LENGTH_LONG).show();
            return;
        }

        // When go home is on, the groups are still built below, only hidden. Turning the main
        // switch off shows them again.
        if(doc.select("input[name=go_home]").hasAttr("checked"))                               // The go home status is already on
        {
            origGoHome = true;                                                                  // So we know that the "main" switch is already on
            gaaHjem.setChecked(true);                                                           // Setting the switch to on
            groupWindow.setVisibility(View.GONE);                                               // Hiding the list of groups as they are not visible when go_home status is on
        }

        countGroups = inputGroups.size();                                                                       // The amount of groups

        inputQueueSwitch = doc.select("input[name=queueSwitch]");                               // Will get the input with the status of the queue groups status
        // Elements.attr returns an empty string when no maxQueueLength input exists.
        maxQueueLength = doc.select("input[name=maxQueueLength]").attr("value");       // Will get max queue length

        // The form has an "on" and an "off" input, and the first checked one wins. If neither is
        // checked, queueSwitch keeps its previous value.
        for(Node curInput : inputQueueSwitch)
        {
            if(curInput.attr("value").equals("off"))
            {
                if (curInput.hasAttr("checked"))
                {
                    queueSwitch = "off";
                    break;
                }
            }
            else if(curInput.attr("value").equals("on"))
            {
                if (curInput.hasAttr("checked"))
                {
                    queueSwitch = "on";
                    break;
                }
            }
        }

        ViewGroup.LayoutParams switchLayout = new ViewGroup.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (ViewGroup.LayoutParams.WRAP_CONTENT));         // Creating the layout for each switch
        // This is in raw pixels, not dp, and overrides WRAP_CONTENT.
        switchLayout.height = 30;

        ViewGroup.LayoutParams viewLayout = new ViewGroup.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), 2);                                // Creating the layout for each "drawn" line

        for(int i = 0; i < countGroups; i++)                                                            // Will go through all groups
        {
            // Hidden inputs get no switch, so they are never included in the tilmkoe list sent
            // back.
            if(!inputGroups.get(i).attr("type").equals("hidden"))                                       // The group is visible and choosable
            {
                Switch sw = new Switch(getContext());                                                   // Creating the switch
                sw.setLayoutParams(switchLayout);                                                       // Setting layout

                // The label text must be the second child node of the input's parent element.
                // Another markup order changes the label or throws.
                description = inputGroups.get(i).parent().childNode(1).toString();  // Text for the switch
                sw.setText(description);                                                                // Setting text

                 // The tag is both the group ID for the request and the marker onClick uses to
                 // tell group switches from the main switch.
                 sw.setTag(inputGroups.get(i).attr("value"));                                           // Storing value in tag

                if(inputGroups.get(i).hasAttr("checked"))                                              // Will determine if the switch is already on
                {
                    sw.setChecked(true);                                                                // Setting the current switch to on
                }

                // Copies the params set above so the 30 px height is kept while a 35 px top margin
                // is added.
                final RelativeLayout.LayoutParams switchLayerLP = new RelativeLayout.LayoutParams(sw.getLayoutParams());
                switchLayerLP.setMargins(0, 35, 0, 0);
                sw.setLayoutParams(switchLayerLP);

                // Each visible group adds two children to groupWindow: the switch, then a 2 px
                // grey divider.
                groupWindow.addView(sw);                                                                    // Appending the switch to the groupsWindow view
                sw.setOnClickListener(this);                                                        // Creating the onClickListener
                switchArray.add(sw);                                                                // Storing the switch in our intern list

                View viewLine = new View(getContext());                                                 // Creating View - "Drawing line"
                viewLine.setLayoutParams(viewLayout);                                                   // Setting layout

                final RelativeLayout.LayoutParams layerLP = new RelativeLayout.LayoutParams(viewLine.getLayoutParams());
                layerLP.setMargins(0, 35, 0, 0);
                viewLine.setLayoutParams(layerLP);

                viewLine.setBackgroundColor(Color.parseColor("#B3B3B3"));                               // Setting the background color
                groupWindow.addView(viewLine);                                                          // Appending the line to the groupsWindow view
            }
        }
    }

    /**
     *
     * This method will handle all switches getting triggered
     *
     * If the "main" switch get triggered we will enable and disable the list of groups and send the change
     * If one of the group switches get triggered we will send the toggled groups
     *
     * @param v The current view getting clicked
     */
    @Override
    public void onClick(View v)
    {
        // The main switch must carry the tag "switch_ga_hjem". Group switches carry their group
        // ID, and an empty one ends in the fault toast.
        String tag = v.getTag().toString();

        if(tag.equals("switch_ga_hjem"))                                                    // The "main" switch getting triggered
        {
            // A Switch toggles its checked state before click listeners run, so isChecked in
            // mainSwitch already reflects the new position.
            goHomeSwitchClicked = true;
            mainSwitch();                                                                   // Toggling the switch
        }
        else if(!tag.isEmpty())                                                             // One of the group switches getting triggered
        {
            switchPerformed = true;                                                         // One of the group switches have been triggered
            toggledSwitch = (Switch) v;
            toggleQueueGroup();
        }
        else                                                                                // Something went wrong
        {
            Toast.makeText(getContext(), getResources().getString(R.string.toast_fault), Toast.LENGTH_LONG).show();
        }

    }

    /**
     *
     * Will send the toggles back to mflex
     *
     */
    private void toggleQueueGroup()
    {
        String mflexUrl;

        // Saving allows one more relogin than loading: 3 against 2.
        if(retries < 3)                                                                                                 // Giving up after too many relogins
        {
            mflexUrl = "https://flex.portal.example/flexconnect/servlet/MainControllServlet.tdc?PA=41";                         // Mflex URL

            // For example, with go home off and groups 12 and 40 checked, the query gets
            // "&queueSwitch=on&maxQueueLength=5&tilmkoe=not_home,12,40,". The list always starts
            // with go_home or not_home and ends with a comma.
            mflexUrl += "&queueSwitch=" + queueSwitch + "&maxQueueLength=" + maxQueueLength + "&tilmkoe=";              // Adding the parameters

            if(gaaHjem.isChecked())                                                                                     // User has the go home status on
            {
                mflexUrl += "go_home,";
            }
            else
            {
                mflexUrl += "not_home,";
            }

            for(Switch curSwitch:switchArray)                                                                           // Looping through all the group switches
            {
                if(curSwitch.isChecked())                                                                               // Querying a toggled switch
                {
                    mflexUrl += curSwitch.getTag().toString() + ",";                                                    // Adding the groupId to the url
                }
            }

            RequestQueue queue = SingleUseQueue.newRequestQueue(act);                                                    // Creating the requestQueue

            StringRequest getData = new StringRequest(Request.Method.GET, mflexUrl,                                           // Creating the GET request with the toggles
                    new Response.Listener<String>()                                                                         // The listener
                    {
                        @Override
                        public void onResponse(String response)                                                             // Response listener
                        {
                            if(response.contains("Du har ikke brukt MobilFlex Connect på en stund"))
                            {
                                reLogin login = new reLogin(); //Create an Object from reLogin class
                                login.addListener(QueueGroups.this); //Add this fragment as listener to get the login event
                                login.doLogin(act);
                                ++retries;
                            }
                            else if (response.contains("MobilFlex Connect - Det har oppstått en feil"))
                            {
                                reLogin login = new reLogin(); //Create an Object from reLogin class
                                login.addListener(QueueGroups.this); //Add this fragment as listener to get the login event
                                login.doLogin(act);
                                ++retries;
                            }
                            else
                            {
                                Toast.makeText(act, act.getString(R.string.toast_changesSaved), Toast.LENGTH_SHORT).show(); // Changes is now saved
                                retries = 0;                                                                            // Resetting retries
                                switchPerformed = false;
                            }
                        }
                    },
                    new Response.ErrorListener()                                                                            // The error listener
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)                                                      // Returning the error from Volley
                        {
                            Toast.makeText(act, act.getString(R.string.toast_fault), Toast.LENGTH_SHORT).show();
                            toggledSwitch.toggle();                                                                     // Not saved, so the switch goes back
                            switchPerformed = false;
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError                                     // Adding the headers to the request
                {
                    Map<String,String> headers = new HashMap<>();

                    headers.put("Cookie", mflexSessionId.trim());
                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                    return headers;
                }
            };
            queue.add(getData);                                                                                 // Sending request
        }
        else
        {
            // switchPerformed is cleared on success, on a failed request or when giving up, so somethingHappened stops
            // repeating the toggle.
            switchPerformed = false;
            Toast.makeText(getContext(), getResources().getString(R.string.toast_fault), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     *
     * Will send the go home status and the toggled groups to mflex
     *
     */
    private void mainSwitch()
    {
        String reqBody;
        // Same parameters as toggleQueueGroup, plus go_home=on when the switch is on. For example:
        // "&queueSwitch=on&maxQueueLength=5&go_home=on&tilmkoe=go_home,12," with group 12 checked.
        reqBody = "&queueSwitch=" + queueSwitch + "&maxQueueLength=" + maxQueueLength + "&";

        // The group list is shown or hidden at once, whether or not the request is sent.
        if(gaaHjem.isChecked())
        {
            groupWindow.setVisibility(View.GONE);
            reqBody += "go_home=on";
            reqBody += "&tilmkoe=go_home,";
        }
        else
        {
            groupWindow.setVisibility(View.VISIBLE);
            reqBody += "&tilmkoe=not_home,";
        }

        if(retries < 3)                                                                                                 // Giving up after too many relogins
        {
            String mflexUrl = "https://flex.portal.example/flexconnect/servlet/MainControllServlet.tdc?PA=41";                                                                   // Creating URL

            for(Switch curSwitch:switchArray)                                                                           // Looping through all the group switches
            {
                if(curSwitch.isChecked())                                                                               // Querying a toggled switch
                {
                    reqBody += curSwitch.getTag().toString() + ",";                                                    // Adding the groupId to the url
                }
            }

            mflexUrl += reqBody;

            RequestQueue queue = SingleUseQueue.newRequestQueue(act);                                                    // Creating the requestQueue

            StringRequest getData = new StringRequest(Request.Method.GET, mflexUrl,                                           // Creating the GET request with the go home status
                    new Response.Listener<String>()                                                                         // The listener
                    {
                        @Override
                        public void onResponse(String response)                                                             // Response listener
                        {
                            if(response.contains("Du har ikke brukt MobilFlex Connect på en stund"))
                            {
                                reLogin login = new reLogin(); //Create an Object from reLogin class
                                login.addListener(QueueGroups.this); //Add this fragment as listener to get the login event
                                login.doLogin(act);
                                ++retries;
                            }
                            else if (response.contains("MobilFlex Connect - Det har oppstått en feil"))
                            {
                                reLogin login = new reLogin(); //Create an Object from reLogin class
                                login.addListener(QueueGroups.this); //Add this fragment as listener to get the login event
                                login.doLogin(act);
                                ++retries;
                            }
                            else
                            {
                                Toast.makeText(act, "Endring lagret!", Toast.LENGTH_SHORT).show(); // Changes is now saved
                                retries = 0;                                                                            // Resetting retries
                                // goHomeSwitchClicked is cleared here, after a saved response,
                                // and when the request fails. Giving up leaves it set.
                                goHomeSwitchClicked = false;                                                            // Resetting status
                            }
                        }
                    },
                    new Response.ErrorListener()                                                                            // The error listener
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)                                                      // Returning the error from Volley
                        {
                            Toast.makeText(act, act.getString(R.string.toast_fault), Toast.LENGTH_SHORT).show();
                            gaaHjem.toggle();                                                                           // Not saved, so the switch and the groups go back
                            groupWindow.setVisibility(gaaHjem.isChecked() ? View.GONE : View.VISIBLE);
                            goHomeSwitchClicked = false;
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError                                     // Adding the headers to the request
                {
                    Map<String,String> headers = new HashMap<>();

                    headers.put("Cookie", mflexSessionId.trim());
                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                    return headers;
                }
            };
            queue.add(getData);                                                                                 // Sending request
        }
        else
        {
            Toast.makeText(getContext(), getResources().getString(R.string.toast_fault), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void somethingHappened()
    {
        // A pending group toggle is resent before a pending main switch change. With neither
        // pending, the view is reloaded.
        if(switchPerformed)                                                         //If a switch have been pressed
        {
            toggleQueueGroup(); // Method that recalls the switchpressed if the mflexSession expired
        }
        else if(goHomeSwitchClicked)
        {
            mainSwitch();
        }
        else                // Otherwise reload the data
        {
            loadData(); // Method that recalls the mflexrefresh if the mflexSession expired
        }

    }
}
