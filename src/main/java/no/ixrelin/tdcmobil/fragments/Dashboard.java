/*
 * Shows the current month's mobile usage: data used against the included allowance, spending per
 * category with a total, message and call counts, days left in the month, and the subscription's
 * phone, SIM and PUK numbers. getUsage posts the stored credentials. On a success status it
 * unwraps the nested result and passes it to populateFields, which reads every value into the
 * fields and then writes the views. The same fetch runs when the view is created and on each
 * pull-to-refresh. Failure paths show an error text or toast and stop the refresh spinner.
 */
package no.ixrelin.tdcmobil.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends Fragment {


    /**
     * Raw strings copied out of the JSON by populateFields and parsed to numbers only afterwards;
     * they keep the last response's values between refreshes.
     */
    String dataUsage, dataInclusive, telefonnummer, simkortnummer, pukkode;
    String nationalCallAmount, nationalDataAmount, specialNumberAmount, abroadAmount, contentServicesAmount, smsAmount, mmsAmount, roamingAmount;
    String smsVolume, mmsVolume, nationalCallVolume, nationalDadataVolume;

    CircleProgress circleMainDataUsage;
    TextView txtDataUsage, ifNotDataPackage;
    TextView txtForbrukKroner, txtDagerIgjen;
    TextView txtAntallSMS, txtAntallMMS, txtAntallSamtaler;
    TextView txtForbrukMonth, txtNasjonalTale, txtNasjonalData, txtSpesialnummer, txtInnholds, txtTilUtland, txtSMS, txtMMS, txtRoaming, txtTotalt;
    TextView txtTelefonummer, txtSimkortnummer, txtPuk;

    /**
     * Created once per view, so the month name and days left reflect when the view was built, not
     * the time of a later refresh.
     */
    Calendar mycal;
    JSONObject usage;
    Activity act;
    /**
     * Flags for the progress animation, reset before each run so that each colour threshold is
     * applied at most once per animation.
     */
    boolean bg0, bg60, bg100;

    private FirebaseAnalytics mFirebaseAnalytics;

    private SwipeRefreshLayout swipeContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);


        act = getActivity();

        mycal = new GregorianCalendar();
        circleMainDataUsage = (CircleProgress) v.findViewById(R.id.circle_progress);
        txtDataUsage = (TextView) v.findViewById(R.id.dataUsageText);
        txtForbrukKroner = (TextView) v.findViewById(R.id.txtForbrukIKroner);
        txtDagerIgjen = (TextView) v.findViewById(R.id.txtDagerIgjen);
        txtAntallSMS = (TextView) v.findViewById(R.id.txtAntallSMS);
        txtAntallMMS = (TextView) v.findViewById(R.id.txtAntallMMS);
        txtAntallSamtaler = (TextView) v.findViewById(R.id.txtAntallSamtaler);
        txtForbrukMonth = (TextView) v.findViewById(R.id.txtForbrukMonth);
        txtNasjonalTale = (TextView) v.findViewById(R.id.txtNasjonalTale);
        txtNasjonalData = (TextView) v.findViewById(R.id.txtNasjonalData);
        txtSpesialnummer = (TextView) v.findViewById(R.id.txtSpesielnummere);
        txtInnholds = (TextView) v.findViewById(R.id.txtInnholdstjenester);
        txtTilUtland = (TextView) v.findViewById(R.id.txtTilUtland);
        txtSMS = (TextView) v.findViewById(R.id.txtSMS);
        txtMMS = (TextView) v.findViewById(R.id.txtMMS);
        txtRoaming = (TextView) v.findViewById(R.id.txtRoaming);
        txtTotalt = (TextView) v.findViewById(R.id.txtTotalt);
        txtTelefonummer = (TextView) v.findViewById(R.id.txtTelefonnummer);
        txtSimkortnummer = (TextView) v.findViewById(R.id.txtSimkortnummer);
        txtPuk = (TextView) v.findViewById(R.id.txtPUK);
        ifNotDataPackage = (TextView) v.findViewById(R.id.ifNotDataPackage);

        // The month name follows the device locale, so an English device shows "March" in March.
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM", Locale.getDefault());
        String month_name = month_date.format(mycal.getTime());
         txtForbrukMonth.setText(month_name);


        // The request is asynchronous. Volley delivers the answer later on the main thread, after
        // this method has returned and swipeContainer, which the callbacks use, has been assigned.
        getUsage(act);


         //DRA FOR Å REFRESHE HENTING AV DATA


        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        // Each pull reruns the same fetch with the act captured at view creation.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUsage(act);
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);


        // Pull-to-refresh is allowed only while the scroll view is at the very top; anywhere
        // lower, a downward drag scrolls the content instead of reloading.
        final ScrollView scroll = (ScrollView) v.findViewById(R.id.dashboard_scroll);
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scroll.getScrollY() == 0) swipeContainer.setEnabled(true);
                else swipeContainer.setEnabled(false);
            }
        });


        return v;
    }


    private void populateFields(JSONObject usageData) {

        usage = usageData;

        // A missing key in either object jumps to the catch, which shows the error text, stops the
        // spinner and returns before any figure on screen is replaced.
        try {

            JSONObject subscription = usage.getJSONObject("subscription");
            JSONObject subscriptionUsageList = usage.getJSONObject("subscriptionUsageList");
            JSONObject analysedData = subscriptionUsageList.getJSONObject("analysedData");
             dataInclusive = analysedData.getString("dataInclusive");
            dataUsage = analysedData.getString("nationalDataVolume");




            nationalCallAmount = analysedData.getString("nationalCallAmount");
            nationalDataAmount = analysedData.getString("nationalDataAmount");
            specialNumberAmount = analysedData.getString("specialNumberAmount");
            abroadAmount = analysedData.getString("abroadAmount");
            contentServicesAmount = analysedData.getString("contentServicesAmount");
            smsAmount = analysedData.getString("smsAmount");
            mmsAmount = analysedData.getString("mmsAmount");
            roamingAmount = analysedData.getString("roamingAmount");


            smsVolume = analysedData.getString("smsVolume");
            mmsVolume = analysedData.getString("mmsVolume");
            nationalCallVolume = analysedData.getString("nationalCallVolume");

            // Legge inn i additionals tab
            telefonnummer = subscription.getString("phoneNo");
            simkortnummer = subscription.getString("simCardNo");
            pukkode = subscription.getString("puk1");

            // Resets the text colour that an earlier failed load may have turned red.
            txtDataUsage.setTextColor(Color.parseColor("#000000"));

            // Same key as dataUsage, read again for the no-package branch.
            nationalDadataVolume = analysedData.getString("nationalDataVolume");



        } catch (JSONException e) {

            Log.e("ERROR", "unexpected JSON exception", e);

            txtDataUsage.setText(R.string.toast_ukjentFeil);
            txtDataUsage.setTextColor(Color.parseColor("#A90504"));
            swipeContainer.setRefreshing(false);
            return;
        }


        // Usage is rounded to a whole number here only for the percentage; the usage text formats
        // the unrounded value.
        Integer dataInclusiveInt = Integer.parseInt(dataInclusive);
        Float dataUsageFloat = Float.parseFloat(dataUsage);
        Integer outputInt = Math.round(dataUsageFloat);

        //IF NOT DATA PACKAGE
        if (dataInclusiveInt==0) {
            Float dataVolumeFloat = Float.parseFloat(nationalDadataVolume);
            Integer dataVolumeInt = Math.round(dataVolumeFloat);
            // This branch does not make the ring visible; it enlarges the month label and usage
            // text and shows only the total volume, so 2048 gives "2 GB".
            txtForbrukMonth.setTextSize(27);
            txtForbrukMonth.setTextColor(Color.parseColor("#e6e6e6"));
            txtDataUsage.setTextSize(30);
            txtDataUsage.setText(calcGB(dataVolumeFloat) + " GB");
            ifNotDataPackage.setText(getResources().getString(R.string.lopendeForbruk1));

       } else {
            txtForbrukMonth.setVisibility(View.VISIBLE);
            circleMainDataUsage.setVisibility(View.VISIBLE);
            // Percentage of the allowance used. For example, a usage of 3071.6 rounds to 3072, and
            // 3072 / 5120 * 100 = 60, so the ring animates to 60. Usage above the allowance gives
            // values over 100.
            Float progressFloat = Float.parseFloat(String.valueOf(outputInt)) / Float.parseFloat(String.valueOf(dataInclusiveInt)) * 100;
            Integer progressToAnimate = Math.round(progressFloat);


           ValueAnimator animator = new ValueAnimator(); //The ValueAnimator object you will use to animate the progress
            bg0 = bg60 = bg100 = false;
            // Animates the ring from 0 to the percentage over one second, while the listener below
            // recolours it as the value crosses 60 and 100.
            animator.setObjectValues(0, progressToAnimate);
            animator.setDuration(1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {


                    // Thresholds are checked from the highest down, so a value of 100 or more
                    // turns the ring red rather than blue.
                    if ((Integer) animation.getAnimatedValue() >= 100 && bg100 == false) {
                        bg100 = true;
                        circleMainDataUsage.setFinishedColor(Color.parseColor("#FF3264"));   //Red
                    } else  if ((Integer) animation.getAnimatedValue() >= 60 && bg60 == false) {
                            bg60 = true;
                            circleMainDataUsage.setFinishedColor(Color.parseColor("#0099FF"));   //BLUE
                    } else {
                        if (bg0 == false) {
                            circleMainDataUsage.setFinishedColor(Color.parseColor("#0099FF"));
                        }
                        bg0 = true;

                    }

                        circleMainDataUsage.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            animator.start(); //Starts the animation


            // Both sides pass through calcGB, so 1536 and 5120 show as 1.5GB / 5GB, with the
            // default locale's decimal separator.
            txtDataUsage.setText(calcGB(dataUsageFloat) + "GB" + " / " + calcGB(dataInclusiveInt) + "GB");
        }


            //Dager igjen
            Integer dayMax = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);

            Integer dayNow = mycal.get(Calendar.DAY_OF_MONTH);

            // Days remaining after today: the 20th of a 31-day month gives 11, and the last day
            // gives 0.
            Integer daysLeft = dayMax - dayNow;
            txtDagerIgjen.setText(daysLeft.toString());

            float nationalCallAmountFloat = Float.parseFloat(nationalCallAmount);
            float nationalDataAmountFloat = Float.parseFloat(nationalDataAmount);
            float specialNumberAmountFloat = Float.parseFloat(specialNumberAmount);
            float abroadAmountFloat = Float.parseFloat(abroadAmount);
            float contentServicesAmountFloat = Float.parseFloat(contentServicesAmount);
            float smsAmountFloat = Float.parseFloat(smsAmount);
            float mmsAmountFloat = Float.parseFloat(mmsAmount);
            float roamingAmountFloat = Float.parseFloat(roamingAmount);

            //Beregne for totaalen
            float sumTotalt = nationalCallAmountFloat + nationalDataAmountFloat + specialNumberAmountFloat +
                    abroadAmountFloat + contentServicesAmountFloat + smsAmountFloat + mmsAmountFloat + roamingAmountFloat;

            txtForbrukKroner.setText(fixDecimal(sumTotalt).toString() + " kr");
            swipeContainer.setRefreshing(false);

            // Message counts are shown as received, while the call volume is rounded to whole
            // minutes.
            txtAntallSMS.setText(smsVolume);
            txtAntallSamtaler.setText(fixDecimalString(nationalCallVolume) + " min");
            txtAntallMMS.setText(mmsVolume);


            txtNasjonalTale.setText(fixDecimal(nationalCallAmountFloat).toString() + " kr");
            txtNasjonalData.setText(fixDecimal(nationalDataAmountFloat).toString() + " kr");
            txtSpesialnummer.setText(fixDecimal(specialNumberAmountFloat).toString() + " kr");
            txtInnholds.setText(fixDecimal(contentServicesAmountFloat).toString() + " kr");
            txtTilUtland.setText(fixDecimal(abroadAmountFloat).toString() + " kr");
            txtSMS.setText(fixDecimal(smsAmountFloat).toString() + " kr");
            txtMMS.setText(fixDecimal(mmsAmountFloat).toString() + " kr");
            txtRoaming.setText(fixDecimal(roamingAmountFloat).toString() + " kr");

            txtTotalt.setText(fixDecimal(sumTotalt).toString() + " kr");


            txtTelefonummer.setText(telefonnummer);
            txtSimkortnummer.setText(simkortnummer);
            txtPuk.setText(pukkode);





        }


    /**
     * Divides by 1024 and keeps at most two decimals, so 1536 gives 1.5 and 3072 gives 3;
     * DecimalFormat rounds half-even.
     */
    private String calcGB(float mb) {
        DecimalFormat df = new DecimalFormat("##.##");
        float gb = mb/1024;

        return df.format(gb);
    }

    private String fixDecimal(float decimal) {
        DecimalFormat df = new DecimalFormat("##.##");
        return df.format(decimal);
    }

    /**
     * Parses the string and shows it with no decimals, so "12.7" becomes 13 and "12.5" becomes 12
     * under half-even rounding.
     */
    private String fixDecimalString(String decimal) {
        float floatPrint = Float.parseFloat(decimal);
        DecimalFormat df = new DecimalFormat("##");
        return df.format(floatPrint);
    }




    /**
     * Reads the stored number and password from the "userData" preferences, using an empty string
     * for either when absent, and sends them as POST form fields through getParams.
     */
    private void getUsage(final Activity act) {

        final String myPass = act.getSharedPreferences("userData", Context.MODE_PRIVATE).getString("pass","");
        final String myNumb = act.getSharedPreferences("userData", Context.MODE_PRIVATE).getString("user","");


        //REQUEST !!
        RequestQueue queue = SingleUseQueue.newRequestQueue(act);
        String url = "https://api.mobileserver.example/v4/?requestType=usage";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String serverResponse) {
                        // An answer that comes after the screen was left is dropped.
                        if (!isAdded()) return;
                        try {
                            JSONObject serverJSON = new JSONObject(serverResponse);
                            String status = serverJSON.getString("status");
                            // Only status "100" counts as success. The payload's result field is
                            // itself a JSON string and must be parsed a second time.
                            if (status.equals("100")) {

                                String resultString = serverJSON.getString("result");
                                JSONObject usage = new JSONObject(resultString);
                                populateFields(usage);
                            } else if (status.equals("104")) {
                                Toast.makeText(getActivity(), "Error : Du mangler en nødvendig tjeneste (Mobilt sentralbord) - Ta kontakt med kundeservice", Toast.LENGTH_LONG).show();
                                swipeContainer.setRefreshing(false);
                            } else  {
                               String errorCode = " Errorkode :" + status;
                                Toast.makeText(getActivity(), getString(R.string.action_fail) + errorCode +". Prøv å logg ut og inn", Toast.LENGTH_SHORT).show();
                                txtDataUsage.setText(R.string.toast_ukjentFeil);
                                txtDataUsage.setTextColor(Color.parseColor("#000000"));
                                swipeContainer.setRefreshing(false);
                            }
                        } catch (JSONException e) {
                            txtDataUsage.setText(R.string.toast_ukjentFeil);
                            txtDataUsage.setTextColor(Color.parseColor("#000000"));
                            swipeContainer.setRefreshing(false);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures are only logged, so the previous figures stay on
                // screen.
                Log.d("Error.Response", error.toString());
                swipeContainer.setRefreshing(false);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", myNumb);
                params.put("password", myPass);
                return params;
            }

        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


}
