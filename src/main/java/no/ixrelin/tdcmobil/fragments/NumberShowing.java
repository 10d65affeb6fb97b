/*
 * Shows two switches, an external and an internal one, each labelled with a number read from an
 * HTML form page, and saves a change by sending both switch states in one GET query. getData loads
 * the page, keeps the two numbers and the server's switch states, and populateData enables only
 * the switches that have a number. A click records the changed switch in clickedSwitch and calls
 * performSwitch, which joins that widget's state with the stored state of the other switch. When a
 * page reports an expired session, reLogin calls somethingHappened, and getData repeats either the
 * pending save or the load, depending on switchPerformed; retries caps this at two.
 */
package no.ixrelin.tdcmobil.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.HashMap;
import java.util.Map;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.interfaces.MyListener;
import no.ixrelin.tdcmobil.login.reLogin;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class NumberShowing extends Fragment implements MyListener, View.OnClickListener {
    Activity act;
    Switch switch_eksterne_samtaler, switch_interne_samtaler;
    /**
     * clickedSwitch holds "ekstern" or "intern" after a click; the two InputValue strings are the
     * numbers from the last load and are sent with every save.
     */
    String mflexSessionId, clickedSwitch, eksterneInputValue, interneInputValue, eksterneSwitchValue, interneSwitchValue;

    /**
     * Raised by each expired-session or error page and reset to 0 by a normal one; getData refuses
     * to run at 2, but a click reaches performSwitch without checking it.
     */
    int retries = 0;
    /**
     * The orig flags hold the switch states reported by the server, and a successful save updates
     * its switch's flag. Each save sends the other switch's state from these flags.
     */
    boolean switchPerformed = false, origInternSwitch = false, origEksternSwitch = false;
    MyListener myL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_number_showing, container, false);
        act = getActivity();

        SharedPreferences sharedpreferences = act.getSharedPreferences("userData", Context.MODE_PRIVATE);
        // Read only here, so every later request, including repeats after reLogin, sends this same
        // value.
        mflexSessionId = sharedpreferences.getString("session_mflex", "");

        String headerName = getResources().getString(R.string.ns_mainHeader);
        TextView headerTxt = (TextView) rootView.findViewById(R.id.headerName);
        headerTxt.setText(headerName);

        switch_eksterne_samtaler = (Switch) rootView.findViewById(R.id.switch_eksterne_samtaler);
        switch_interne_samtaler = (Switch) rootView.findViewById(R.id.switch_interne_samtaler);

        // Both switches start disabled, with a loading label and no click listener, until
        // populateData handles a loaded page.
        switch_eksterne_samtaler.setText(getResources().getString(R.string.loadingData));
        switch_interne_samtaler.setText(getResources().getString(R.string.loadingData));
        switch_eksterne_samtaler.setEnabled(false);
        switch_interne_samtaler.setEnabled(false);

        // Replaces the process-wide default cookie handler with a new, empty CookieManager each
        // time the view is created.
        CookieHandler.setDefault(new CookieManager());
        getData();

        return rootView;
    }

    public void getData() {
        if (retries < 2) {
            // While a save is pending, the call that comes through somethingHappened replays
            // performSwitch with the stored switch name instead of loading the page.
            if (switchPerformed) {
                performSwitch(clickedSwitch);
            } else {

                String url = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=87";
                RequestQueue queue = SingleUseQueue.newRequestQueue(act);
                StringRequest request = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // An answer that comes after the screen was left is dropped.
                                if (!isAdded()) return;
                                // Only the expired-session text starts reLogin; the error-page
                                // text counts a retry and shows a toast, with no automatic repeat.
                                if (response.contains("Du har ikke brukt MobilFlex Connect på en stund")) {
                                    //Log inn på nytt;
                                    reLogin reLoginHandler = new reLogin();
                                    reLoginHandler.addListener(NumberShowing.this);
                                    reLoginHandler.doLogin(act);
                                    retries++;
                                } else if (response.contains("MobilFlex Connect - Det har oppstått en feil")) {
                                    retries++;
                                    Toast.makeText(act, act.getString(R.string.toast_ukjentFeil), Toast.LENGTH_SHORT).show();
                                } else {
                                    Document doc = Jsoup.parse(response);

                                    //SJEKKER AKTIVERTE BRYTERE
                                    Elements elmsEksternSwitch = doc.select("input[name=extSwitch]");
                                    Elements elmsInternSwitch = doc.select("input[name=intSwitch]");

                                    // Loading only sets them to true; a successful save sets its
                                    // switch's flag to the saved state.
                                    if (elmsEksternSwitch.hasAttr("checked")){
                                        origEksternSwitch = true;
                                    }

                                    if (elmsInternSwitch.hasAttr("checked")){
                                        origInternSwitch = true;
                                    }

                                    //SJEKKER INTERN OG EKSTERN
                                    Elements eksterneInput = doc.select("input[name=xcfuDataNr]");
                                    Elements interneInput = doc.select("input[name=xpressNumberInt]");

                                    // attr returns the first matched element's value, or an empty
                                    // string when no such input exists, which populateData reads
                                    // as no number for that switch.
                                    eksterneInputValue = eksterneInput.attr("value");
                                    interneInputValue = interneInput.attr("value");
                                    populateData();
                                    retries = 0;
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures leave retries and both switches untouched, so the
                        // switches stay disabled with their loading label.
                        Toast.makeText(act, act.getString(R.string.toast_ukjentFeil), Toast.LENGTH_SHORT).show();
                    }
                }) {

                    //Legger til alle cookie
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Cookie", mflexSessionId.trim());
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        return params;
                    }
                };
                queue.add(request);
            }
        } else {
            Toast.makeText(act, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by reLogin when its login attempt ends; getData chooses between replaying the save
     * and reloading.
     */
    public void somethingHappened() {
        getData();
    }

    public void populateData() {

        // With neither number, only the toast appears and both switches keep the loading label and
        // stay disabled.
        if (eksterneInputValue.isEmpty() && interneInputValue.isEmpty()) {
            Toast.makeText(act, getResources().getString(R.string.toast_fantIngenNummer), Toast.LENGTH_SHORT).show();
        } else {
            if (!eksterneInputValue.isEmpty()) {
                switch_eksterne_samtaler.setText(eksterneInputValue);
                switch_eksterne_samtaler.setEnabled(true);
                // The click listener is attached only here, so a switch without a number never
                // starts a save; the setChecked call below does not fire onClick.
                switch_eksterne_samtaler.setOnClickListener(this);
                switch_eksterne_samtaler.setChecked(origEksternSwitch);
            } else {
                switch_eksterne_samtaler.setText("Ingen nummer");
            }

            if (!interneInputValue.isEmpty()) {
                switch_interne_samtaler.setText(interneInputValue);
                switch_interne_samtaler.setEnabled(true);
                switch_interne_samtaler.setOnClickListener(this);
                switch_interne_samtaler.setChecked(origInternSwitch);
            } else {
                switch_interne_samtaler.setText("Ingen nummer");
            }
        }

    }

    @Override
    public void onClick(View v) {
        // getTag() must be non-null here; a tag that matches neither string below sends no
        // request.
        String tagValue = v.getTag().toString();
        // Set before sending, so a re-login caused by this save ends in getData repeating it.
        switchPerformed = true;
        clickedSwitch = tagValue;

        // clickedSwitch holds the value performSwitch expects, so a retry after re-login repeats the change
        if (tagValue.equals("switch_eksterne_samtaler")) {
            clickedSwitch = "ekstern";
            performSwitch("ekstern");
        } else if (tagValue.equals("switch_interne_samtaler")) {
            clickedSwitch = "intern";
            performSwitch("intern");
        }

    }

    /**
     * Sends the whole state each time: CFSwitch=0 and both numbers always go out, while
     * extSwitch=1 and intSwitch=1 appear only for switches that are on, so leaving one out means
     * off.
     */
    public void performSwitch(final String switchen) {
        // Stays empty for a name other than "ekstern" or "intern", and then only the PA=45
        // parameter is sent.
        String switchData = "";

        // Example: external turned on, origInternSwitch false, numbers 12345 and 678 gives
        // &CFSwitch=0&extSwitch=1&cfuDataNr=12345&pressNumberInt=678.
        if (switchen.equals("ekstern")) {
            //Bruker ekstern
            if (switch_eksterne_samtaler.isChecked()) {
                // The internal state comes from the last load or save, not from the internal
                // switch widget.
                if (origInternSwitch) {
                    //alt er på!
                    switchData = "&CFSwitch=0&extSwitch=1&cfuDataNr=" + eksterneInputValue + "&intSwitch=1&pressNumberInt=" + interneInputValue;
                } else {
                    //intern er false!
                    switchData = "&CFSwitch=0&extSwitch=1&cfuDataNr=" + eksterneInputValue + "&pressNumberInt=" + interneInputValue;
                }
            } else {
                //Ekstern er off
                if (origInternSwitch) {
                    //intern er på
                    switchData = "&CFSwitch=0&cfuDataNr=" + eksterneInputValue + "&intSwitch=1&pressNumberInt=" + interneInputValue;
                } else {
                    //intern er off
                    switchData = "&CFSwitch=0&cfuDataNr=" + eksterneInputValue + "&pressNumberInt=" + interneInputValue;
                }
            }
        } else if (switchen.equals("intern")) {
            //Bruker intern
            if (switch_interne_samtaler.isChecked()) {
                // Mirrors the external branch: the clicked internal widget gives its own state,
                // and origEksternSwitch gives the external one.
                if (origEksternSwitch) {
                    //Ekstern er på
                    //alt er på!
                    switchData = "&CFSwitch=0&extSwitch=1&cfuDataNr=" + eksterneInputValue + "&intSwitch=1&pressNumberInt=" + interneInputValue;
                } else {
                    //Ekstern er off
                    switchData = "&CFSwitch=0&cfuDataNr=" + eksterneInputValue + "&intSwitch=1&pressNumberInt=" + interneInputValue;
                }
            } else {
                //Intern er off
                if (origEksternSwitch) {
                    //Ekstern er on
                    //ext on int off
                    switchData = "&CFSwitch=0&extSwitch=1&cfuDataNr=" + eksterneInputValue + "&pressNumberInt=" + interneInputValue;
                } else {
                    //Begge er off
                    switchData = "&CFSwitch=0&cfuDataNr=" + eksterneInputValue + "&pressNumberInt=" + interneInputValue;
                }
            }
        }

        String url = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=45";
        url += switchData;
        RequestQueue queue = SingleUseQueue.newRequestQueue(act);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An expired session starts reLogin; switchPerformed is still true, so the
                        // callback through getData sends this save again while retries stays under
                        // 2.
                        if (response.contains("Du har ikke brukt MobilFlex Connect på en stund")) {
                            //Log inn på nytt;
                            reLogin reLoginHandler = new reLogin();
                            reLoginHandler.addListener(NumberShowing.this);
                            reLoginHandler.doLogin(act);
                            retries++;
                        } else if (response.contains("MobilFlex Connect - Det har oppstått en feil")) {
                            retries++;
                            // The server's error page is handled like a network failure, so the
                            // switches return to the stored states.
                            saveFailed();
                        } else {
                            Toast.makeText(act, act.getString(R.string.toast_changeSaved), Toast.LENGTH_LONG).show();
                            retries = 0;
                            switchPerformed = false;
                            // Only the clicked switch's flag changes; the other was sent from its
                            // flag unchanged, so it still matches the server.
                            if (switchen.equals("ekstern")) {
                                origEksternSwitch = switch_eksterne_samtaler.isChecked();
                            } else {
                                origInternSwitch = switch_interne_samtaler.isChecked();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveFailed();
            }
        }) {

            //Legger til alle cookie
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Cookie", mflexSessionId.trim());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * A save that was not made: tells the user, turns the switches back to the saved states and
     * drops the pending change.
     */
    private void saveFailed() {
        Toast.makeText(act, act.getString(R.string.toast_ukjentFeil), Toast.LENGTH_SHORT).show();
        // setChecked does not fire the click listeners, so turning the switches back starts no new
        // save.
        switch_eksterne_samtaler.setChecked(origEksternSwitch);
        switch_interne_samtaler.setChecked(origInternSwitch);
        switchPerformed = false;
    }

}
