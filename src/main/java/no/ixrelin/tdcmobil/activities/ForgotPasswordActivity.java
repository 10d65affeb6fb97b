package no.ixrelin.tdcmobil.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import no.ixrelin.tdcmobil.volley.CustomStringRequest;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

/**
 * Activity class for retrieving the password.
 */
public class ForgotPasswordActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
    }


    /**
     * OnClickMethod for canceling the retrieving of the password.
     *
     * @param v
     */
    public void cancel(View v) {
        finish();
    }

    /**
     * onClickMethod for getting a MobilFlexConnect password.
     *
     * @param v
     */
    public void sendPassword(View v) {

        //Get value from UI-element inputMyNumber
        String myNumber = ((EditText) findViewById(R.id.inputMyNumber)).getText().toString();

        //Gets the button in forgotPassword-view.
        Button btnForgot = (Button) findViewById(R.id.btnForgot);

        //Sets text for sendPassword-button and disables it.
        btnForgot.setText(getResources().getString(R.string.sending_pw));
        btnForgot.setEnabled(false);

        //Set cookies
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        //Make testcall for LogCat-readout
        Log.d("Hepp", "Hepp");
        getSessionId(myNumber, btnForgot);

    }

    /**
     * Method for getting the current flex session, used for retrieving the password for MobilFlexConnect
     *
     * @param number
     * @param btn
     */
    private void getSessionId(final String number, final Button btn) {

        Log.d("Called", "called");
        //Handles fetching the sessionID
        CustomStringRequest getSession = new CustomStringRequest(Request.Method.GET, "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=11", new Response.Listener<CustomStringRequest.ResponseM>() {
            @Override
            public void onResponse(CustomStringRequest.ResponseM response) {


                //Get headers for parsing the JSESSIONID
                String sessionId = response.headers.get("Set-Cookie");
                if (sessionId == null) {
                    Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();
                    btn.setEnabled(true);
                    btn.setText(getResources().getString(R.string.send_me_password));
                    return;
                }

                //Parse the JSESSION id
                sessionId = sessionId.substring(0, sessionId.indexOf(";"));

                //Pass in the session and the user´s number to the method doGetPassword
                doGetPassword(sessionId, number, btn);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();

                //Enables and sets text for send password-button (sendPassword)
                btn.setEnabled(true);
                btn.setText(getResources().getString(R.string.send_me_password));

            }

        }) {
        };
        RequestQueue queue = SingleUseQueue.newRequestQueue(this);
        queue.add(getSession);
    }


    /**
     * Method for sending a HTTP-GET request for the password for MobilFlexConnect.
     * If successful the user will get a SMS with his/her password.
     *
     * @param sessionId - The JSESSIONID
     * @param number    - The user´s number
     * @param btn       - The forget password button - to be turned on when finished
     */
    private void doGetPassword(final String sessionId, String number, final Button btn) {

        String url = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=30&mobil=" + Uri.encode(number);
        RequestQueue queue = SingleUseQueue.newRequestQueue(ForgotPasswordActivity.this);

        //Send the request
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                //Return to the login-activity
                finish();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();

                //Enables and sets text for send password-button (sendPassword)
                btn.setEnabled(true);
                btn.setText(getResources().getString(R.string.send_me_password));

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                //Get the flex session
                Map<String, String> params = new HashMap<>();

                params.put("Cookie", sessionId);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        queue.add(stringRequest);
    }
}
