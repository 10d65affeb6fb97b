/*
 * Shows and edits one dual-number setting, an on/off state plus a phone number, both read from an
 * HTML form page and written back as query parameters on a GET request. onCreateView reads the
 * stored session string and starts loadData, which fills the views through populateData or, on a
 * session-expiry or error page, starts reLogin, which later calls somethingHappened. The
 * switchPerformed flag tells somethingHappened whether the cut-off request was a save from
 * performChange or a load. The retries counter is shared by both paths and stops the re-login loop
 * after two attempts.
 */
package no.ixrelin.tdcmobil.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.Map;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.interfaces.MyListener;
import no.ixrelin.tdcmobil.login.reLogin;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Screen for the dual-number setting: it loads the current state from the server (PA=520) and
 * saves changes (PA=521). It implements MyListener so that reLogin can call somethingHappened once
 * a new login attempt ends.
 */
public class DoubleCalling extends Fragment implements View.OnClickListener, MyListener {
    /**
     * Host activity, used for preferences, request queues, toasts and re-login; set in
     * onCreateView before any request starts.
     */
    Activity act;
    /**
     * mflexSessionId is sent as the Cookie header of every request; mainUrl is rebuilt by each
     * load or save just before it is used.
     */
    String mflexSessionId, mainUrl, origNumber;
    RelativeLayout loadingView;
    LinearLayout mainView;
    EditText number;
    Switch switchen;
    /**
     * Counts re-login attempts across both loads and saves; a normal load page sets it back to 0,
     * and at 2 both loadData and performChange only show the error toast instead of sending.
     */
    int retries;
    /**
     * Set at the start of performChange and cleared when a save answer arrives; while it is true,
     * a finished re-login repeats the save rather than reloading.
     */
    boolean switchPerformed = false, origActive=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_double_calling, container, false);

        act = getActivity();
        String headerName = getResources().getString(R.string.sr_header);
        TextView headerTxt = (TextView) rootView.findViewById(R.id.headerName);
        headerTxt.setText(headerName);


        //Henter mflex session ID
        SharedPreferences sharedpreferences = act.getSharedPreferences("userData", Context.MODE_PRIVATE);
        // Read only here, so every later request, including those repeated after reLogin, sends
        // this same value.
        mflexSessionId = sharedpreferences.getString("session_mflex", "");

        loadingView = (RelativeLayout) rootView.findViewById(R.id.loadingView);
        mainView = (LinearLayout) rootView.findViewById(R.id.mainView2);

        number = (EditText) rootView.findViewById(R.id.telefonnummer);

        switchen = (Switch) rootView.findViewById(R.id.enableSwitch);
        switchen.setOnClickListener(this);

        // Replaces the process-wide default cookie handler with a new, empty CookieManager each
        // time the view is created.
        CookieHandler.setDefault(new CookieManager());

        // The views change from loading to form only when populateData runs on a normal page;
        // after a failure the loading view stays.
        loadData();

        return rootView;
    }

    /**
     * Called by reLogin when its login attempt ends; the flag picks which request to repeat, so a
     * save interrupted by an expired session is sent again rather than replaced by a reload.
     */
    public void somethingHappened(){
        if (switchPerformed){
            performChange();
        }else{
            loadData();
        }
    }

    private void loadData(){
        // Trace: a first expired-session page sets retries to 1 and re-logs in, and the callback
        // reloads; a second one sets it to 2, and the call after that re-login lands in the else
        // branch and only shows the toast.
        if (retries < 2) {
            mainUrl = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=520";
            RequestQueue queue = SingleUseQueue.newRequestQueue(act);
            StringRequest request = new StringRequest(Request.Method.GET, mainUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Both texts are matched as substrings of the raw HTML; either one
                            // means the page is not the form, so the session is renewed and the
                            // load repeats through somethingHappened.
                            if (response.contains("Du har ikke brukt MobilFlex Connect på en stund")) {
                                //Log inn på nytt;
                                reLogin reLoginHandler = new reLogin();
                                reLoginHandler.addListener(DoubleCalling.this);
                                reLoginHandler.doLogin(act);
                                retries++;
                            } else if (response.contains("MobilFlex Connect - Det har oppstått en feil")) {
                                //Log inn på nytt;
                                reLogin reLoginHandler = new reLogin();
                                reLoginHandler.addListener(DoubleCalling.this);
                                reLoginHandler.doLogin(act);
                                retries++;
                            } else {
                                // Any other page counts as the form, even without the expected
                                // inputs; populateData then leaves the switch as it is and sets
                                // the number field to an empty string.
                                populateData(response);
                                retries = 0;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures neither re-log in nor change retries, and the
                    // loading view stays visible.
                    Toast.makeText(act, act.getString(R.string.toast_fault), Toast.LENGTH_LONG).show();
                }
            }) {

                //Legger til alle cookie
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The stored session string, trimmed, is the whole Cookie header.
                    params.put("Cookie", mflexSessionId.trim());
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            queue.add(request);
        }else{
            Toast.makeText(getContext(), getResources().getString(R.string.toast_fault), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the switch registers this listener, so each click is a save carrying the switch's
        // new state; the setChecked calls in populateData and performChange do not fire onClick.
        performChange();
    }

    private void performChange(){
        String data;
        // Counts the characters of the current text, spaces and '+' included.
        int nrLength = number.length();

        switchPerformed = true;

        // With the switch on, the number needs at least 5 characters: "12345" is sent, while
        // "1234" shows the toast, turns the switch back off and sends no request.
        if (switchen.isChecked()){
            if (nrLength >= 5){
                // Uri.encode percent-escapes the number, so "+47 12345" goes out as %2B47%2012345.
                data = "&dualEnabled=on&dualNumber="+Uri.encode(number.getText().toString());
            }else{
                Toast.makeText(getContext(), getResources().getString(R.string.toast_needLongerNumer), Toast.LENGTH_SHORT).show();
                switchen.setChecked(false);
                return;
            }
        }else{
            // Off is sent by leaving dualEnabled out, as an unchecked form checkbox would be; the
            // number is still sent.
            data = "&dualNumber="+Uri.encode(number.getText().toString());
        }

        if (retries < 2) {
            mainUrl = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=521";
            // The data string starts with '&', so it appends after the PA=521 parameter.
            mainUrl += data;
            RequestQueue queue = SingleUseQueue.newRequestQueue(act);
            StringRequest request = new StringRequest(Request.Method.GET, mainUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response.contains("Du har ikke brukt MobilFlex Connect på en stund")) {
                                //Log inn på nytt;
                                reLogin reLoginHandler = new reLogin();
                                reLoginHandler.addListener(DoubleCalling.this);
                                reLoginHandler.doLogin(act);
                                retries++;
                            } else if (response.contains("MobilFlex Connect - Det har oppstått en feil")) {
                                //Log inn på nytt;
                                reLogin reLoginHandler = new reLogin();
                                reLoginHandler.addListener(DoubleCalling.this);
                                reLoginHandler.doLogin(act);
                                retries++;
                            } else {
                                Toast.makeText(act, act.getString(R.string.toast_changesSaved), Toast.LENGTH_SHORT).show();
                                // Clears the pending flag once the server answers with a normal
                                // page, or when the request fails.
                                switchPerformed = false;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Not saved, and nothing repeats the save.
                    Toast.makeText(act, act.getString(R.string.toast_fault), Toast.LENGTH_LONG).show();
                    switchPerformed = false;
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
        }else{
            Toast.makeText(getContext(), getResources().getString(R.string.toast_fault), Toast.LENGTH_LONG).show();
        }
    }

    private void populateData(String response){
        // The form is shown before parsing, so it appears even when the page holds none of the
        // expected inputs.
        loadingView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        Document doc = Jsoup.parse(response);
        // Inputs are matched by their name attribute; hasAttr on the result is true when any
        // matched element carries checked.
        Elements doubleCallActive = doc.select("input[name=dualEnabled]");
        Elements doubleCallNumber = doc.select("input[name=dualNumber]");

        // Only turns the switch on; when the page reports it off, the switch keeps whatever state
        // it already had.
        if (doubleCallActive.hasAttr("checked")){
            switchen.setChecked(true);
            origActive = true;
        }

        // attr gives the value of the first matched element that has one, or an empty string when
        // none does.
        origNumber = doubleCallNumber.attr("value");
        number.setText(origNumber);

    }


}
