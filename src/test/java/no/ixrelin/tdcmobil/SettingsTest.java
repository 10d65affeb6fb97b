/*
 * Drives the dual-number, number-display and queue-group settings screens against the in-process
 * stub servers. It checks what each screen shows from the stub's account, what each switch saves
 * back into that account, and which toast follows. The helpers open a screen and wait for that
 * screen's own sign that loading ended, so the tests can use its views at once. Later tests expire
 * sessions, stop the stub or make every session die on use. They then count the login requests in
 * the stub's log to see how often a screen renews its session before it gives up.
 */
package no.ixrelin.tdcmobil;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.junit.Test;

import no.ixrelin.tdcmobil.activities.NavActivity;
import no.ixrelin.tdcmobil.fragments.CustomerService;
import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTest {

    /**
     * The session the app has stored; after a login against the stub it has the form
     * JSESSIONID=..., so a changed value shows that a renewal happened.
     */
    private static String session() {
        return prefs("userData").getString("session_mflex", "");
    }

    /**
     * Counts portal login requests (PA=12) in the stub's request log; the trailing & keeps out
     * other PA values that begin with 12.
     */
    private long logins() {
        // The stream iterates the synchronized list, so it must hold the list's lock while the
        // stub's server thread may still be appending to it.
        synchronized (stub.requests) {
            return stub.requests.stream().filter(request -> request.contains("PA=12&")).count();
        }
    }

    /**
     * The result type is inferred from the assignment, so a wrong view type only shows up as a
     * ClassCastException where the result is used.
     */
    private static <T extends View> T view(Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    private Fragment dualNumber(NavActivity nav) throws Exception {
        Fragment screen = open(nav, R.id.nav_doubleCalling);
        // Waits until mainView2 is shown, which these tests take as the end of the dual-number
        // load.
        idleUntil(() -> view(screen, R.id.mainView2).getVisibility() == View.VISIBLE);
        return screen;
    }

    private Fragment numberDisplay(NavActivity nav) throws Exception {
        Fragment screen = open(nav, R.id.nav_numberShowing);
        // An account without numbers keeps this switch disabled, so this helper only suits
        // accounts that have a number; the no-number test calls open() directly instead.
        idleUntil(() -> view(screen, R.id.switch_eksterne_samtaler).isEnabled());
        return screen;
    }

    private Fragment queueGroups(NavActivity nav) throws Exception {
        Fragment screen = open(nav, R.id.nav_queueGroups);
        // Waits until fullView is shown, which these tests take as the end of the queue-group
        // load.
        idleUntil(() -> view(screen, R.id.fullView).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void dualNumberShowsAndSavesTheSetting() throws Exception {
        // The stub's form (PA=520) reports these two values, so the screen should start checked
        // and showing this number.
        account.dualEnabled = true;
        account.dualNumber = "12345678";
        Fragment screen = dualNumber(loggedIn());
        Switch enabled = view(screen, R.id.enableSwitch);
        EditText number = view(screen, R.id.telefonnummer);
        assertTrue(enabled.isChecked());
        assertEquals("12345678", number.getText().toString());

        // Turning the switch off saves through the stub (PA=521), which sets dualEnabled only when
        // the request carries dualEnabled=on.
        enabled.performClick();
        idleUntil(() -> string(R.string.toast_changesSaved).equals(toast()));
        assertFalse(account.dualEnabled);

        // A four-digit number is refused on the click itself, before any wait, and the switch goes
        // back off; the five-digit 98765 below is accepted and saved.
        number.setText("4711");
        enabled.performClick();
        assertEquals(string(R.string.toast_needLongerNumer), toast());
        assertFalse(enabled.isChecked());

        number.setText("98765");
        enabled.performClick();
        idleUntil(() -> account.dualEnabled);
        assertEquals("98765", account.dualNumber);
    }

    @Test
    public void numberDisplayShowsBothNumbersAndSavesBothStates() throws Exception {
        // Only extSwitch starts on, so the external switch should show checked and the internal
        // one unchecked, each labelled with its number.
        account.extNumber = "22334455";
        account.intNumber = "100";
        account.extSwitch = true;
        Fragment screen = numberDisplay(loggedIn());
        Switch external = view(screen, R.id.switch_eksterne_samtaler);
        Switch internal = view(screen, R.id.switch_interne_samtaler);
        assertEquals("22334455", external.getText().toString());
        assertTrue(external.isChecked());
        assertEquals("100", internal.getText().toString());
        assertFalse(internal.isChecked());

        // The stub's save (PA=45) sets both switches and both numbers from every request, so
        // extSwitch still being true shows that this save also sent the external state.
        internal.performClick();
        idleUntil(() -> string(R.string.toast_changeSaved).equals(toast()));
        assertTrue(account.intSwitch && account.extSwitch);

        // The other switch's state is the one last saved
        external.performClick();
        idleUntil(() -> !account.extSwitch);
        assertTrue(account.intSwitch);
        // The stub would blank extNumber unless every save sent the number again.
        assertEquals("22334455", account.extNumber);
    }

    @Test
    public void numberDisplayWithoutNumbersKeepsTheSwitchesDisabled() throws Exception {
        // Uses open() because numberDisplay() would wait for a switch that stays disabled. With no
        // numbers on the account, the stub's form (PA=87) leaves out both number inputs.
        Fragment screen = open(loggedIn(), R.id.nav_numberShowing);
        idleUntil(() -> string(R.string.toast_fantIngenNummer).equals(toast()));
        assertFalse(view(screen, R.id.switch_eksterne_samtaler).isEnabled());
        assertFalse(view(screen, R.id.switch_interne_samtaler).isEnabled());
    }

    @Test
    public void queueGroupsShowTheChoosableGroupsAndSaveMembershipAndGoingHome() throws Exception {
        // Salg and Support can be chosen and Admin cannot; the stub's form (PA=84) sends Admin
        // only as a hidden input.
        account.addGroup("12", "Salg", true, true);
        StubServers.Group support = account.addGroup("40", "Support", true, false);
        account.addGroup("7", "Admin", false, true);
        Fragment screen = queueGroups(loggedIn());
        LinearLayout groups = view(screen, R.id.groupsWindow);
        // Four children for the two choosable groups, with the switches at 0 and 2, so each group
        // switch is followed by one other view and Admin gets none.
        assertEquals(4, groups.getChildCount());
        Switch sales = (Switch) groups.getChildAt(0);
        Switch supportSwitch = (Switch) groups.getChildAt(2);
        assertEquals("Salg", sales.getText().toString());
        assertTrue(sales.isChecked());
        assertEquals("Support", supportSwitch.getText().toString());
        assertFalse(supportSwitch.isChecked());

        supportSwitch.performClick();
        idleUntil(() -> string(R.string.toast_changesSaved).equals(toast()));
        // The stub's save (PA=41) resets every choosable group from the tilmkoe list, so Salg
        // staying a member shows it was sent again; Admin is not choosable and keeps its
        // membership whatever is sent.
        assertTrue(support.member && account.groups.get(0).member && account.groups.get(2).member);

        Switch goHome = view(screen, R.id.switch_ga_hjem);
        goHome.performClick();
        // The group list is hidden on the click itself, before the save is answered; this
        // confirmation is a literal text, not a string resource.
        assertEquals(View.GONE, groups.getVisibility());
        idleUntil(() -> "Endring lagret!".equals(toast()));
        // The stub sets goHome only when go_home is the first item of the tilmkoe list.
        assertTrue(account.goHome);
        goHome.performClick();
        assertEquals(View.VISIBLE, groups.getVisibility());
        idleUntil(() -> !account.goHome);
        // Turning go-home off saves the memberships again, since the stub recomputes them from
        // each save.
        assertTrue(support.member);
    }

    @Test
    public void queueGroupsTellAnAccountInNoGroup() throws Exception {
        open(loggedIn(), R.id.nav_queueGroups);
        idleUntil(() -> string(R.string.toast_ikkeMedlem).equals(toast()));
    }

    @Test
    public void expiredSessionsAreRenewedAndTheLoadOrSaveRepeated() throws Exception {
        // A group and an external number let the queue-group and number-display helpers finish
        // their loads.
        account.addGroup("12", "Salg", true, false);
        account.extNumber = "22334455";
        NavActivity nav = loggedIn();

        String before = session();
        // Expiring before the load makes the load's first request meet an expired session, so the
        // screen has to log in again and store a new session.
        stub.expireSessions(account.number);
        Fragment dual = dualNumber(nav);
        assertNotEquals(before, session());
        before = session();
        // Expired again once the load is done, so the save has to renew as well.
        stub.expireSessions(account.number);
        ((EditText) view(dual, R.id.telefonnummer)).setText("55555");
        view(dual, R.id.enableSwitch).performClick();
        idleUntil(() -> account.dualEnabled);
        assertNotEquals(before, session());
        settle();

        stub.expireSessions(account.number);
        Switch external = view(numberDisplay(nav), R.id.switch_eksterne_samtaler);
        stub.expireSessions(account.number);
        external.performClick();
        idleUntil(() -> account.extSwitch);
        settle();

        stub.expireSessions(account.number);
        Fragment queues = queueGroups(nav);
        stub.expireSessions(account.number);
        ((LinearLayout) view(queues, R.id.groupsWindow)).getChildAt(0).performClick();
        idleUntil(() -> account.groups.get(0).member);
        settle();
        stub.expireSessions(account.number);
        view(queues, R.id.switch_ga_hjem).performClick();
        idleUntil(() -> account.goHome);
        // One login before the first expiry, then one renewal for the load and one for the save on
        // each of the three screens, plus one for the go-home save: 1 + 2*3 + 1 = 8.
        assertEquals(1 + 2 * 3 + 1, logins());
    }

    @Test
    public void aRejectedRenewalKeepsTheSessionAndEndsInTheFaultMessage() throws Exception {
        NavActivity nav = loggedIn();
        String before = session();
        // A wrong stored password makes the stub refuse the renewal that the expired session
        // forces.
        storeCredentials(account.number, "feil1");
        stub.expireSessions(account.number);
        open(nav, R.id.nav_doubleCalling);
        idleUntil(() -> string(R.string.toast_fault).equals(toast()));
        assertEquals(before, session());
    }

    @Test
    public void failedLoadsAreShown() throws Exception {
        NavActivity nav = loggedIn();
        settle();
        // With the stub stopped every request fails. The dual-number screen reports this with
        // toast_fault, the queue groups with a literal text and a hidden loading view, and the
        // number display with toast_ukjentFeil.
        stub.stop();
        open(nav, R.id.nav_doubleCalling);
        idleUntil(() -> string(R.string.toast_fault).equals(toast()));
        Fragment queues = open(nav, R.id.nav_queueGroups);
        idleUntil(() -> "Fikk ikke hentet data".equals(toast()));
        assertEquals(View.GONE, view(queues, R.id.loadingView).getVisibility());
        open(nav, R.id.nav_numberShowing);
        idleUntil(() -> string(R.string.toast_ukjentFeil).equals(toast()));
    }

    @Test
    public void failedSavesAreShownAndTheSwitchesTurnBack() throws Exception {
        account.addGroup("12", "Salg", true, false);
        account.extNumber = "22334455";
        Switch external = view(numberDisplay(loggedIn()), R.id.switch_eksterne_samtaler);
        Fragment queues = queueGroups(nav());
        settle();
        // Both screens have loaded before the stub stops, so only the saves fail.
        stub.stop();

        // A failed save turns the switch back, so waiting for it to uncheck is waiting for the
        // failure.
        external.performClick();
        idleUntil(() -> !external.isChecked());
        assertEquals(string(R.string.toast_ukjentFeil), toast());

        Switch group = (Switch) ((LinearLayout) view(queues, R.id.groupsWindow)).getChildAt(0);
        group.performClick();
        idleUntil(() -> !group.isChecked());
        assertEquals(string(R.string.toast_fault), toast());

        Switch goHome = view(queues, R.id.switch_ga_hjem);
        goHome.performClick();
        idleUntil(() -> !goHome.isChecked());
        // The list that the go-home click hid comes back when that save fails.
        assertEquals(View.VISIBLE, view(queues, R.id.groupsWindow).getVisibility());
    }

    @Test
    public void savesAnsweredAfterLeavingTheScreenAreStillConfirmed() throws Exception {
        account.dualNumber = "12345678";
        account.extNumber = "22334455";
        account.addGroup("12", "Salg", true, false);
        NavActivity nav = loggedIn();
        // Turns dual number on with the stored eight-digit number, then shows another screen at
        // once; the confirmation must still come after the dual-number screen is gone.
        view(dualNumber(nav), R.id.enableSwitch).performClick();
        show(nav, new CustomerService());
        idleUntil(() -> string(R.string.toast_changesSaved).equals(toast()));

        Switch external = view(numberDisplay(nav), R.id.switch_eksterne_samtaler);
        external.performClick();
        show(nav, new CustomerService());
        idleUntil(() -> string(R.string.toast_changeSaved).equals(toast()));

        ((LinearLayout) view(queueGroups(nav), R.id.groupsWindow)).getChildAt(0).performClick();
        show(nav, new CustomerService());
        idleUntil(() -> account.groups.get(0).member && string(R.string.toast_changesSaved).equals(toast()));
    }

    @Test
    public void renewalStopsAtEachScreensRetryLimit() throws Exception {
        account.addGroup("12", "Salg", true, false);
        NavActivity nav = loggedIn();
        Fragment queues = queueGroups(nav);
        // From here the stub removes each session the first time a request presents it, so each
        // fresh login is expired on its next use and only each screen's retry limit ends the loop;
        // the load above ran before this, with a live session.
        account.expireOnEveryUse = true;

        ((LinearLayout) view(queues, R.id.groupsWindow)).getChildAt(0).performClick();
        idleUntil(() -> string(R.string.toast_fault).equals(toast()));
        // One login from before, then three renewals for the group save before it gives up with
        // toast_fault.
        assertEquals(1 + 3, logins());
        settle();

        open(nav, R.id.nav_queueGroups);
        idleUntil(() -> "Fikk ikke hentet data".equals(toast()));
        // Loading the queue groups stops after two renewals.
        assertEquals(1 + 3 + 2, logins());
        settle();

        open(nav, R.id.nav_doubleCalling);
        // The dual-number load also stops after two; the wait covers both the toast and the count.
        idleUntil(() -> string(R.string.toast_fault).equals(toast()) && logins() == 1 + 3 + 2 + 2);
        settle();

        open(nav, R.id.nav_numberShowing);
        idleUntil(() -> string(R.string.toast_ukjentFeil).equals(toast()));
        // The number-display load stops after two as well, and ends in its own message.
        assertEquals(1 + 3 + 2 + 2 + 2, logins());
    }
}
