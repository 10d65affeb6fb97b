/*
 * Logs in with a given phone number and password and reports the result to the SplashActivity
 * passed to the constructor through autoLoginRespone. The request runs on its own Volley queue. A
 * reply counts as success only when it carries a Set-Cookie header and its body contains none of
 * three known failure texts. On success, the cookie's name=value part is saved under
 * "session_mflex" in the private "userData" preferences before the callback. Network and HTTP
 * errors report false.
 */
package no.ixrelin.tdcmobil.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import no.ixrelin.tdcmobil.splash.SplashActivity;
import no.ixrelin.tdcmobil.volley.CustomStringRequest;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

/**
 * <p> HTTP request to auto login the user with the credentials stored in the app.</p>
 */

public class autoLogin extends Activity {
    Activity act;
    private String username;
    private String password;
    Boolean result;
    /**
     * Set only by the constructor; it receives the result and supplies the context for the
     * preferences and the request queue.
     */
    SplashActivity sAct;

    public autoLogin(SplashActivity sAct) {
        this.sAct = sAct;
    }

    /*
    * Method that make the login HTTP request
    * */
    public void doLogin(String username, String password) {
        // Both values go through Uri.encode, so characters such as & or + in a password cannot
        // break the query string.
        String URL = "https://switchboard.example/flexconnect/servlet/MainControllServlet.tdc?PA=12&mobil=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        //Makes custom String request in order to get the session for the application.

        CustomStringRequest stringRequestM = new CustomStringRequest(Request.Method.GET, URL,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM response) {

                        String sessionId = response.headers.get("Set-Cookie");
                        String motta = response.response;

                        // The null check comes first, so the later indexOf never runs on a missing
                        // header.
                        if (sessionId == null || motta.contains("Galt mobilnummer eller passord")) {
                            sAct.autoLoginRespone(false);
                        } else if (motta.contains("Du har ikke tjenesten Mobilt sentralbord på ditt abonnement")) {
                            sAct.autoLoginRespone(false);
                        } else if (motta.contains("fem ganger")) {
                            sAct.autoLoginRespone(false);
                        } else {
                            // Example: "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc"; a header
                            // with no semicolon is kept whole.
                            int endIndex = sessionId.indexOf(";");
                            //Keep only the cookie name and value.
                            if (endIndex >= 0) {
                                sessionId = sessionId.substring(0, endIndex);
                            }
                            SharedPreferences pref = sAct.getSharedPreferences("userData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            //Store session key in SharedPref.
                            editor.putString("session_mflex", sessionId);
                            // apply updates the in-memory value at once and writes to disk in the
                            // background, so the next screen can read the session right away.
                            editor.apply();
                            sAct.autoLoginRespone(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts, lost connections and error status codes all count as a failed
                        // login, so the splash opens the login screen.
                        sAct.autoLoginRespone(false);
                    }
                }) {
        };
        RequestQueue queueM = SingleUseQueue.newRequestQueue(sAct);
        queueM.add(stringRequestM);
    }
}
