/*
 * Exercises the main screen and the screens its menu opens, checking widget contents against the
 * account data held by the stub servers. Tests either log in through the app's start with
 * loggedIn() or only store credentials with nav(), then open screens by menu or put them in the
 * container directly with show(). settle() and idleUntil() keep the main looper running until
 * Volley's answers arrive, and the servers' request list counts what each screen sent.
 */
package no.ixrelin.tdcmobil;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.github.lzyzsd.circleprogress.CircleProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import no.ixrelin.tdcmobil.activities.NavActivity;
import no.ixrelin.tdcmobil.adapters.twoColumnAdapter;
import no.ixrelin.tdcmobil.fragments.Contacts;
import no.ixrelin.tdcmobil.fragments.CustomerService;
import no.ixrelin.tdcmobil.fragments.Dashboard;
import no.ixrelin.tdcmobil.fragments.DoubleCalling;
import no.ixrelin.tdcmobil.fragments.NumberShowing;
import no.ixrelin.tdcmobil.fragments.PriceAbroad;
import no.ixrelin.tdcmobil.fragments.QueueGroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsDashboardAndOpensEveryScreenFromItsMenu() throws Exception {
        NavActivity nav = loggedIn();
        // Without any menu choice the container starts on the Dashboard.
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Dashboard);

        int[] items = {R.id.nav_contacts, R.id.nav_customerService, R.id.nav_doubleCalling, R.id.nav_numberShowing,
                R.id.nav_priceAbroad, R.id.nav_queueGroups, R.id.nav_dashboard};
        Class<?>[] screens = {Contacts.class, CustomerService.class, DoubleCalling.class, NumberShowing.class,
                PriceAbroad.class, QueueGroups.class, Dashboard.class};
        // Items and classes are paired by index, and the Dashboard comes last so the menu also
        // returns to the first screen; settle lets each screen's requests finish before the next
        // one replaces it.
        for (int i = 0; i < items.length; i++) {
            Fragment screen = open(nav, items[i]);
            assertEquals(screens[i], screen.getClass());
            assertNotNull(screen.getView());
            settle();
        }
    }

    @Test
    public void dashboardShowsTheUsageAgainstTheDataPackageAndRefreshes() throws Exception {
        account.simCardNo = "8947000000001";
        account.puk1 = "12345678";
        account.usage.put("dataInclusive", "5120");
        account.usage.put("nationalDataVolume", "2560");
        account.usage.put("nationalCallAmount", "100.5");
        account.usage.put("nationalDataAmount", "20");
        account.usage.put("specialNumberAmount", "3.25");
        account.usage.put("abroadAmount", "1");
        account.usage.put("contentServicesAmount", "2");
        account.usage.put("smsAmount", "4");
        account.usage.put("mmsAmount", "5");
        account.usage.put("roamingAmount", "6");
        account.usage.put("smsVolume", "12");
        account.usage.put("mmsVolume", "3");
        account.usage.put("nationalCallVolume", "45.4");
        Fragment dashboard = nav().getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> !text(dashboard, R.id.txtPUK).isEmpty());
        // Advancing the main looper clock two seconds lets delayed work posted by the dashboard
        // run before its widgets are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        CircleProgress circle = dashboard.getView().findViewById(R.id.circle_progress);
        assertEquals(View.VISIBLE, circle.getVisibility());
        // 2560 MB used of the 5120 MB package gives 50 percent, shown as 2.5GB / 5GB after
        // dividing both by 1024.
        assertEquals(50, circle.getProgress());
        assertEquals("2.5GB / 5GB", text(dashboard, R.id.dataUsageText));
        Calendar now = Calendar.getInstance();
        // Days left are the days in this month minus today's date, for example 31 minus 10 gives
        // 21.
        assertEquals(String.valueOf(now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH)), text(dashboard, R.id.txtDagerIgjen));
        // The total is the sum of the eight amounts: 100.5 + 20 + 3.25 + 1 + 2 + 4 + 5 + 6 =
        // 141.75.
        assertEquals("141.75 kr", text(dashboard, R.id.txtForbrukIKroner));
        assertEquals("141.75 kr", text(dashboard, R.id.txtTotalt));
        assertEquals("100.5 kr", text(dashboard, R.id.txtNasjonalTale));
        assertEquals("20 kr", text(dashboard, R.id.txtNasjonalData));
        assertEquals("3.25 kr", text(dashboard, R.id.txtSpesielnummere));
        assertEquals("1 kr", text(dashboard, R.id.txtTilUtland));
        assertEquals("2 kr", text(dashboard, R.id.txtInnholdstjenester));
        assertEquals("4 kr", text(dashboard, R.id.txtSMS));
        assertEquals("5 kr", text(dashboard, R.id.txtMMS));
        assertEquals("6 kr", text(dashboard, R.id.txtRoaming));
        assertEquals("12", text(dashboard, R.id.txtAntallSMS));
        assertEquals("3", text(dashboard, R.id.txtAntallMMS));
        // The call volume 45.4 is shown as whole minutes, 45.
        assertEquals("45 min", text(dashboard, R.id.txtAntallSamtaler));
        assertEquals(account.number, text(dashboard, R.id.txtTelefonnummer));
        assertEquals("8947000000001", text(dashboard, R.id.txtSimkortnummer));
        assertEquals("12345678", text(dashboard, R.id.txtPUK));

        // Pulling down loads the figures again
        account.usage.put("smsVolume", "13");
        SwipeRefreshLayout swipe = dashboard.getView().findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout gives no public way to fire its listener, so the private field is
        // read by reflection and called as a pull would; the refreshing state must end once the
        // new figures arrive.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil(() -> text(dashboard, R.id.txtAntallSMS).equals("13"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void answersThatComeAfterLeavingAScreenAreDropped() throws Exception {
        NavActivity nav = loggedIn();
        settle();
        // Each screen is put in place and at once replaced, so its answer comes back to a screen
        // that is gone; the total expects one request per screen on top of the two counted before
        // the loop, and no more.
        for (Fragment screen : new Fragment[]{new Dashboard(), new PriceAbroad(), new QueueGroups(), new NumberShowing()}) {
            show(nav, screen);
            show(nav, new CustomerService());
            settle();
        }
        assertEquals(2 + 4, stub.requests.size());
    }

    @Test
    public void requestsLeaveNoDispatcherThreadsBehind() throws Exception {
        NavActivity nav = nav();
        settle();
        // Threads left from earlier work are counted first, so only threads started by the three
        // dashboard loads must go away.
        long before = dispatchers();
        for (int i = 0; i < 3; i++) {
            open(nav, R.id.nav_dashboard);
            settle();
        }
        // The count must fall back to the starting value, so every queue made for these requests
        // has to stop its dispatcher threads.
        idleUntil(() -> dispatchers() <= before);
    }

    private static long dispatchers() {
        // Only live Volley NetworkDispatcher threads are counted, out of every thread the JVM
        // reports.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void dashboardWithoutDataPackageShowsTheVolumeInGigabytes() throws Exception {
        account.usage.put("nationalDataVolume", "1536");
        Fragment dashboard = nav().getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> !text(dashboard, R.id.txtTelefonnummer).isEmpty());

        // Without dataInclusive there is no package: 1536 MB is shown as 1536 / 1024 = 1.5 GB, the
        // circle is hidden and the running-usage label appears instead.
        assertEquals("1.5 GB", text(dashboard, R.id.dataUsageText));
        assertEquals(string(R.string.lopendeForbruk1), text(dashboard, R.id.ifNotDataPackage));
        assertEquals(View.GONE, dashboard.getView().findViewById(R.id.circle_progress).getVisibility());
    }

    @Test
    public void dashboardShowsTheServersRefusals() throws Exception {
        stub.addAccount("Ola", "98765432", "passord", "Firma AS", false);
        storeCredentials("98765432", "passord");
        // The refused account's stored credentials lead to a toast naming Mobilt sentralbord.
        Robolectric.buildActivity(NavActivity.class).setup();
        idleUntil(() -> toast() != null);
        assertTrue(toast().contains("Mobilt sentralbord"));

        // With no stored credentials the dashboard shows error code 102 in a toast and the
        // unknown-error text where the usage would be.
        prefs("userData").edit().clear().commit();
        Fragment dashboard = Robolectric.buildActivity(NavActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> toast().contains("Errorkode :102"));
        assertEquals(string(R.string.toast_ukjentFeil), text(dashboard, R.id.dataUsageText));
    }

    @Test
    public void pricesAbroadListsTheCountriesAndShowsTheChosenOne() throws Exception {
        stub.addCountry("Sverige", "0.49", "1.99", "2.49", "0.99", "9.99", "0.39", "0.79", "Telia", "0.05", "46");
        stub.addCountry("Danmark", "0.59", "2.19", "2.59", "1.09", "10.99", "0.49", "0.89", "TDC", "0.07", "45");
        PriceAbroad prices = (PriceAbroad) open(nav(), R.id.nav_priceAbroad);
        Spinner spinner = prices.getView().findViewById(R.id.spinner);
        idleUntil(() -> spinner.getAdapter().getCount() == 2);
        // Position 1 is Danmark, the second country added.
        spinner.setSelection(1);
        ListView list = prices.getView().findViewById(R.id.priceList);
        idleUntil(() -> list.getAdapter() != null && "Danmark".equals(((twoColumnAdapter) list.getAdapter()).list.get(0).get("Second")));

        // The list has eleven label and value rows in a different order than addCountry takes
        // them: the 0.07 price per MB comes before the operator TDC. Fixed prices get Kr and call
        // prices Kr/min, while operator and country code are shown as given.
        String[] expected = {"Danmark", "0.59 Kr", "2.19 Kr/min", "2.59 Kr/min", "1.09 Kr/min", "10.99 Kr/min",
                "0.49 Kr", "0.89 Kr", "0.07 Kr", "TDC", "45"};
        int[] labels = {R.string.pa_country, R.string.pa_startPrice, R.string.pa_callNorway, R.string.pa_callEU,
                R.string.pa_callLocal, R.string.pa_callWorld, R.string.pa_sendSMS, R.string.pa_sendMMS,
                R.string.pa_pricePrMb, R.string.pa_operator, R.string.pa_countryCode};
        assertEquals(11, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            HashMap<String, String> row = ((twoColumnAdapter) list.getAdapter()).list.get(i);
            assertEquals(string(labels[i]), row.get("First"));
            assertEquals(expected[i], row.get("Second"));
        }
    }

    @Test
    public void pricesAbroadShowsAnEmptyResultAndAFailedStatus() throws Exception {
        PriceAbroad prices = (PriceAbroad) open(nav(), R.id.nav_priceAbroad);
        // With no countries on the servers the screen shows a toast containing Fant ingen priser.
        idleUntil(() -> toast() != null && toast().contains("Fant ingen priser"));

        // populateData is called directly with a failed status; the toast shows its code and the
        // spinner keeps a single entry.
        prices.populateData(new JSONObject("{\"status\":105}"));
        assertTrue(toast().contains("Errorkode : 105"));
        assertEquals(1, ((Spinner) prices.getView().findViewById(R.id.spinner)).getAdapter().getCount());
    }

    @Test
    public void customerServiceChatFollowsTheOpeningHours() throws Exception {
        Fragment service = open(nav(), R.id.nav_customerService);
        View v = service.getView();
        Button chat = v.findViewById(R.id.startChatButton1);
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo")).get(Calendar.HOUR_OF_DAY);
        // Chat is open only from 8 to 16 Oslo time; outside that the button is disabled with the
        // closed text and the rest cannot be checked.
        if (hour < 8 || hour >= 16) {
            assertFalse(chat.isEnabled());
            assertEquals(string(R.string.ksStengt), chat.getText().toString());
            return;
        }
        chat.performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.startChatPage).getVisibility());
        v.findViewById(R.id.buttonAvbryt).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.mainPage).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.startChatPage).getVisibility());

        chat.performClick();
        ((EditText) v.findViewById(R.id.userName)).setText("Al");
        // The two-letter name is refused with a toast and nothing is started.
        v.findViewById(R.id.buttonStartChat).performClick();
        assertEquals("Navn må fylles ut", toast());
        assertEquals(null, shadowOf(service.getActivity()).getNextStartedActivity());

        ((EditText) v.findViewById(R.id.userName)).setText("Kari");
        v.findViewById(R.id.buttonStartChat).performClick();
        // An accepted name opens a VIEW intent whose URI carries the account's number, the name,
        // device=android and a ts value.
        Intent intent = shadowOf(service.getActivity()).getNextStartedActivity();
        Uri uri = intent.getData();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(account.number, uri.getQueryParameter("number"));
        assertEquals("Kari", uri.getQueryParameter("name"));
        assertEquals("android", uri.getQueryParameter("device"));
        assertNotNull(uri.getQueryParameter("ts"));
    }
}
