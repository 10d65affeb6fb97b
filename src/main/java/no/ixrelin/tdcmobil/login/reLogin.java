package no.ixrelin.tdcmobil.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import no.ixrelin.tdcmobil.interfaces.MyListener;
import no.ixrelin.tdcmobil.volley.CustomStringRequest;
import no.ixrelin.tdcmobil.volley.SingleUseQueue;

/**
 *  <p>Logs in on the server again with the stored credentials to restore the session.
 *  </p>
 *
 * @see MyListener
 *
 */

public class reLogin extends Activity {
    /*
    * The listeners that are told when the login attempt has ended. See MyListener.
     */
    private List<MyListener> listeners = new ArrayList<MyListener>();
    /*
    * Replaces the registered listeners with the given one.
     */
    public void addListener(MyListener listener) {
        listeners = new ArrayList<MyListener>();
        listeners.add(listener);
    }

    /*
    * Notifies the listeners that the login attempt has ended.
    *
    ***/
    private void notifySomethingHappened() {

        for (MyListener hl : listeners)
            hl.somethingHappened();
    }

    /*
     * Creates a custom string request and adds it to volley so it can run
     *
     * */


    public void doLogin(final Activity act){
        SharedPreferences pref = act.getSharedPreferences("userData", Context.MODE_PRIVATE);
        String passWord = pref.getString("pass","");

        String URL = "https://switchboard.example/flexconnect/servlet/MainControllServlet.tdc?PA=12&mobil="+Uri.encode(act.getSharedPreferences("userData",0).getString("user",""))+"&password="+Uri.encode(passWord);
        CustomStringRequest stringRequestM = new CustomStringRequest(Request.Method.GET, URL,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM response) {
                        String sessionId = response.headers.get("Set-Cookie");
                        String motta = response.response;

                        // Only an accepted login with a session cookie replaces the stored session. The listeners
                        // are told either way and count the attempt against their retry limit.
                        if (sessionId != null && !motta.contains("Galt mobilnummer eller passord")
                                && !motta.contains("Du har ikke tjenesten Mobilt sentralbord") && !motta.contains("fem ganger")) {
                        int endIndex = sessionId.indexOf(";");
                        if (endIndex >= 0) {
                            sessionId = sessionId.substring(0, endIndex);
                        }

                        SharedPreferences pref = act.getSharedPreferences("userData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("session_mflex", sessionId);
                        editor.apply();
                        }

                    notifySomethingHappened();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifySomethingHappened();
                    }
                }) {
        };
        RequestQueue queueM = SingleUseQueue.newRequestQueue(act);
        queueM.add(stringRequestM);
    }
}
