package no.ixrelin.tdcmobil.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.volley.CustomStringRequest;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

public class LoginActivity extends AppCompatActivity {

    //Instance variables for UI-elements in loginView.
    //EditText for userName and password input
    private EditText editTextUsername;
    private EditText editTextPassword;

    //Button for login
    private Button loginButton;

    //Instance variables for UI-elements in forgotView.
    //EditText for the census number, which a password is desired to be sendt to.
    private EditText inputForgotNumber;

    //Button to execute retrieval of the forgotten password.
    Button btn;

    //TODO: Remove magic numbers.
    int maxRetries = 3;
    int numOfRetries = 1;

    //Instances of LinearLayout for both login-(loginView) and forgot password(forgotView) -views.
    LinearLayout loginView, forgotView;

    //Variables for storing input from login fields.
    private String username;
    private String password;

    //Number entered in the forgot password view.
    private String forgotNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        //Find UI-elements in loginView
        editTextUsername = (EditText) findViewById(R.id.inputUsername);
        editTextPassword = (EditText) findViewById(R.id.inputPassword);

        //Find UI-elements in forgotPasswordView
        inputForgotNumber = (EditText) findViewById(R.id.inputForgotNumber);
        btn = (Button) findViewById(R.id.btnForgot);

        //Find views
        loginView = (LinearLayout) findViewById(R.id.viewLogin);
        forgotView = (LinearLayout) findViewById(R.id.viewForgot);

        //Find UI-elements
        loginButton = (Button) findViewById(R.id.btnLogin);

    }


    public void openForgotPassword(View v) {

        loginView.setVisibility(View.GONE);
        forgotView.setVisibility(View.VISIBLE);

    }

    public void backToLogin(View v) {
        loginView.setVisibility(View.VISIBLE);
        forgotView.setVisibility(View.GONE);
    }


    /**
     * Method for getting the current flex session, used for retrieving the password for
     * MobilFlexConnect
     *
     * @param number - The user´s number recieved in input on the EditText inputForgotNumber
     * @param btn    - The forget password button
     */
    private void getSessionId(final String number, final Button btn) {

        //Request object for handling the initial call that gets run on receiving JSESSION.
        CustomStringRequest getSession = new CustomStringRequest(Request.Method.GET, "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=11", new Response.Listener<CustomStringRequest.ResponseM>() {
            @Override
            public void onResponse(CustomStringRequest.ResponseM response) {
                //Accesser for headers, to get the JSESSIONID-setting.
                String sessionId = response.headers.get("Set-Cookie");

                //Empty-check for sessionId.
                if (sessionId == null || sessionId.isEmpty()) {
                    //Feedback to user.
                    Toast.makeText(LoginActivity.this, getResources()
                            .getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();

                    //Enables and sets text for send password-button (sendPassword)
                    btn.setEnabled(true);
                    btn.setText(getResources().getString(R.string.send_me_password));

                } else {

                    //Retrieves sessionsID from the first part of the string up to the ";"
                    sessionId = sessionId.substring(0, sessionId.indexOf(";"));

                    //Passes on the session and the user´s census number to doGetPassword
                    doGetPassword(sessionId, number, btn);
                }


            }
            //Error handler
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();

                //Enables and sets text for send password-button (sendPassword)
                btn.setEnabled(true);
                btn.setText(getResources().getString(R.string.send_me_password));

            }

        }) {
        };
        //Creates requestqueue object to handle the call
        RequestQueue queue = SingleUseQueue.newRequestQueue(this);
        queue.add(getSession);
    }


    /**
     * Method for sending a HTTP-GET request for the password for MobilFlexConnect. It will handle the
     * actual http-call request, and depending on response either invoke a new getSession-method
     * call or act on a success or fail.
     * If successful the user will get a SMS with his/her password.
     * If fail the user will get a Toast with an explaination of what happened and reenabled
     * buttons.
     * TODO: Remove hardcoded strings from URL?
     *
     * @param sessionId - The JSESSIONID
     * @param number    - The user´s number
     * @param btn       - The forget password button
     */
    private void doGetPassword(final String sessionId, String number, final Button btn) {

        //Passes in the number and creates URL.
        final String url = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet" +
                ".tdc?PA=30&mobil=" + Uri.encode(number);

        //Initializes the RequestQueue.
        RequestQueue queue = SingleUseQueue.newRequestQueue(LoginActivity.this);

        //Sets the request - structure similar to the sessionID-getting.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                //Tests numbers of retries and acts accordingly.
                if (numOfRetries >= maxRetries) {
                    //Feedback for user if maxRetries has been tested.
                    btn.setEnabled(true);
                    btn.setText(getResources().getString(R.string.send_me_password));

                    loginView.setVisibility(View.VISIBLE);
                    forgotView.setVisibility(View.GONE);

                    editTextUsername.setText(forgotNumber);
                    Toast.makeText(LoginActivity.this, getString(R.string.toast_ukjentFeil), Toast
                            .LENGTH_SHORT).show();

                } else {
                    //Tests if the response contains a error requiring a new call.
                    Log.d("Called retry", "Called retry num " + numOfRetries);
                    if (response.contains("Du har ikke brukt MobilFlex Connect på en stund") || response.contains("Det har oppstått en feil som har ført til at du er blitt logget av.")) {
                        numOfRetries++;
                        //New call to getSessionId
                        getSessionId(number, btn);
                    } else {
                        //Feedback to user.
                        //Enables and sets text for send password-button (sendPassword)
                        btn.setEnabled(true);
                        btn.setText(getResources().getString(R.string.send_me_password));

                        loginView.setVisibility(View.VISIBLE);
                        forgotView.setVisibility(View.GONE);

                        editTextUsername.setText(forgotNumber);

                        Toast.makeText(LoginActivity.this, getString(R.string.password_sent), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Error handling with feedback for user.
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();

                //Enables and sets text for send password-button (sendPassword)
                btn.setEnabled(true);
                btn.setText(getResources().getString(R.string.send_me_password));

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //TODO: Move to strings.xml
                //Sends in headers
                Map<String, String> params = new HashMap<>();
                params.put("Cookie", sessionId);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        queue.add(stringRequest);
    }


    /**
     * Method for forgotten password.
     *
     * @param v - The view
     */
    public void doForgot(View v) {

        forgotNumber = inputForgotNumber.getText().toString();


        if (forgotNumber.length() != 8) {
            //Input of census number is invalid, giving feedback to user.
            Toast.makeText(this, getString(R.string.toast_feilAntallTelefon), Toast.LENGTH_SHORT).show();
        } else {
            //Giving feedback to user in form of how long to wait.
            btn.setText(getResources().getString(R.string.sending_pw));
            //Disables the button
            btn.setEnabled(false);
            //Each request starts with no retries used.
            numOfRetries = 1;
            //Calls getSessionID for getting the forgotten password.
            getSessionId(forgotNumber, btn);

        }
    }

    /**
     * Login method
     *
     * @param view
     */
    public void doLogin(View view) {

        //Feedback to user in form of text
        loginButton.setText(R.string.loggerInn);
        loginButton.setClickable(false);
        //Gets username and password from the editTextViews, strips empty spaces and converts them to strings for validation.
        username = editTextUsername.getText().toString().trim();
        password = editTextPassword.getText().toString().trim();

        //Matches amount of characters in username and password input
        if (username.length() < 8 || password.length() < 5) {

            Toast.makeText(this, getResources().getString(R.string.toast_feilantall), Toast.LENGTH_LONG).show();
            loginButton.setText(R.string.logginn);
            loginButton.setClickable(true);
        } else {
            //TODO: REMOVE HARDCODED STRINGS FROM URL
            //Puts together the url for the HTTP-GET method to login, with the credentials encoded as query values.
            String url;
            try {
                url = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=12&mobil=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = "https://mobilflex.ixrelin.no/flexconnect/servlet/MainControllServlet.tdc?PA=12&mobil=" + username + "&password=" + password;
            }

            //Makes the request
            CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, new
                    Response.Listener<CustomStringRequest.ResponseM>() {
                        @Override
                        public void onResponse(CustomStringRequest.ResponseM response) {

                            String sessionId = response.headers.get("Set-Cookie");
                            String responseString = response.response;

                            if (responseString.contains("Galt mobilnummer eller passord")) {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_wrongCredentials), Toast.LENGTH_LONG).show();
                                loginButton.setClickable(true);
                                loginButton.setText(R.string.logginn);

                            } else if (responseString.contains("Du har ikke tjenesten Mobilt sentralbord på ditt abonnement")) {
                                Toast.makeText(LoginActivity.this, "Finner ikke tjenesten mobil sentralbord på dette abbo", Toast.LENGTH_LONG).show();
                                loginButton.setClickable(true);
                                loginButton.setText(R.string.logginn);

                            } else if (responseString.contains("fem ganger")) {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_sperret), Toast.LENGTH_LONG).show();
                                loginButton.setClickable(true);
                                loginButton.setText(R.string.logginn);
                            } else if (sessionId == null) {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();
                                loginButton.setClickable(true);
                                loginButton.setText(R.string.logginn);
                            } else {

                                sessionId = sessionId.substring(0, sessionId.indexOf(";"));

                                //Init on sharedpreferences for storing values.
                                SharedPreferences settings = getSharedPreferences("userData", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();

                                //Credentials and sessionStores
                                editor.putString("user", username);
                                editor.putString("pass", password);
                                editor.putString("session_mflex", sessionId);

                                //Commit changes
                                editor.apply();

                                //Open up main navigation-activity
                                OpenNavigation();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_ukjentFeil), Toast.LENGTH_LONG).show();

                    //Enables and resets text for the login button
                    loginButton.setClickable(true);
                    loginButton.setText(R.string.logginn);

                }

            }) {
            };

            RequestQueue queue = SingleUseQueue.newRequestQueue(this);
            queue.add(request);

        }
    }

    /**
     * Opens up the main navigationsview, thus finishing off the loginview.
     */
    public void OpenNavigation() {
        //Start nav-intent

        Intent intent = new Intent(this, NavActivity.class);
        startActivity(intent);

        //Override the fades on exit and open to main-navigationsview.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        //End this activity
        finish();

    }


}
