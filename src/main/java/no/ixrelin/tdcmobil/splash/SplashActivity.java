/*
 * Chooses the first screen to show. If a user and password are stored, it starts an automatic
 * login and waits for autoLogin to call autoLoginRespone. That callback opens NavActivity on
 * success and LoginActivity on failure. With no stored credentials, it goes straight to
 * LoginActivity.
 */
package no.ixrelin.tdcmobil.splash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import no.ixrelin.tdcmobil.activities.LoginActivity;
import no.ixrelin.tdcmobil.activities.NavActivity;
import no.ixrelin.tdcmobil.login.autoLogin;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences("userData", Context.MODE_PRIVATE);
        String user = pref.getString("user", "");
        String password = pref.getString("pass", "");

        autoLogin auto = new autoLogin(this);

        // Both values must be non-empty; a missing key gives the default "".
        if(!user.isEmpty() && !password.isEmpty()) {
            auto.doLogin(user, password);
        } else {
            startAct(LoginActivity.class);
        }
    }

    public void autoLoginRespone(boolean success) {
        if(success) {
            startAct(NavActivity.class);
        } else {
            startAct(LoginActivity.class);
        }
    }

    /**
     * The splash always finishes here, so Back never returns to it; a null class only finishes it.
     */
    private void startAct(Class activity) {
        if(activity!=null) {
            startActivity(new Intent(getApplicationContext(), activity));
        }
        finish();
    }
}
