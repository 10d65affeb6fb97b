package no.ixrelin.tdcmobil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.util.concurrent.Callable;

import no.ixrelin.tdcmobil.activities.NavActivity;
import no.ixrelin.tdcmobil.splash.SplashActivity;
import stubs.StubServers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the replacement servers for each test and waits for the app's requests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServers stub;
    protected StubServers.Account account;

    @Before
    public void startStub() throws Exception {
        CookieHandler.setDefault(null);
        stub = StubServers.start();
        account = stub.addAccount("Kari Nordmann", "91234567", "hemmelig", "Firma AS", true);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper while Volley's threads work, until the condition holds. */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until no request reaches the servers for a while. */
    protected void settle() throws Exception {
        int[] seen = {-1};
        long[] quietSince = {System.currentTimeMillis()};
        idleUntil(() -> {
            if (stub.requests.size() != seen[0]) {
                seen[0] = stub.requests.size();
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void storeCredentials(String user, String password) {
        prefs("userData").edit().putString("user", user).putString("pass", password).commit();
    }

    /** Starts the app as its launcher does and returns what the splash screen opened. */
    protected static Intent startApp() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Logs the account in the way the app does at start, and opens the main screen. */
    protected NavActivity loggedIn() throws Exception {
        storeCredentials(account.number, account.password);
        startApp();
        assertNotNull(prefs("userData").getString("session_mflex", null));
        return Robolectric.buildActivity(NavActivity.class).setup().get();
    }

    /** Opens the main screen with the account's credentials stored, as after a login. */
    protected NavActivity nav() {
        storeCredentials(account.number, account.password);
        return Robolectric.buildActivity(NavActivity.class).setup().get();
    }

    /** Opens a screen from the main screen's menu and lets its requests finish. */
    protected static Fragment open(AppCompatActivity nav, int menuItem) throws Exception {
        shadowOf(nav).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        return nav.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Puts a screen in the main screen's place at once, handling no answer that waits. */
    protected static void show(AppCompatActivity nav, Fragment screen) {
        nav.getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commitNow();
    }
}
