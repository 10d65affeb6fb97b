package no.ixrelin.tdcmobil;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import no.ixrelin.tdcmobil.activities.LoginActivity;
import no.ixrelin.tdcmobil.activities.NavActivity;
import no.ixrelin.tdcmobil.splash.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private Intent start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutStoredCredentialsOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
        assertTrue(stub.requests.isEmpty());
    }

    @Test
    public void acceptedCredentialsOpenMainScreenWithNewSession() throws Exception {
        prefs("userData").edit().putString("user", account.number).putString("pass", account.password).commit();
        assertEquals(NavActivity.class.getName(), start().getComponent().getClassName());
        assertTrue(prefs("userData").getString("session_mflex", "").matches("JSESSIONID=\\w+"));
    }

    @Test
    public void rejectedCredentialsOpenLogin() throws Exception {
        prefs("userData").edit().putString("user", account.number).putString("pass", "feil1").commit();
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
    }
}
