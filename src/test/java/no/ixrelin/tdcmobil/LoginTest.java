/*
 * Drives the login screen and both forgot-password flows against the stub servers, checking
 * toasts, stored preferences, the requests and SMS the servers record, and which activity starts
 * next. login() builds a fresh LoginActivity each time, fills in number and password and presses
 * the button. Because answers arrive on Volley threads, the tests then wait on the toast count, a
 * toast text or the activity finishing.
 */
package no.ixrelin.tdcmobil;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import no.ixrelin.tdcmobil.activities.ForgotPasswordActivity;
import no.ixrelin.tdcmobil.activities.LoginActivity;
import no.ixrelin.tdcmobil.activities.NavActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private LoginActivity login(String number, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputUsername)).setText(number);
        ((EditText) activity.findViewById(R.id.inputPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void successStoresCredentialsAndSessionAndOpensMainScreen() throws Exception {
        LoginActivity activity = login(account.number, account.password);
        idleUntil(activity::isFinishing);

        assertEquals(NavActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(account.number, prefs("userData").getString("user", ""));
        assertEquals(account.password, prefs("userData").getString("pass", ""));
        // The stored session value is expected to start with JSESSIONID=.
        assertTrue(prefs("userData").getString("session_mflex", "").startsWith("JSESSIONID="));
        // With the flag clear, Android backup does not copy the app's data, including the
        // preferences holding the password.
        assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void tooShortInputSendsNothing() throws Exception {
        // Seven digits are too few for a number and kort is too short for a password; neither try
        // may reach the servers, and settle waits long enough that a late request would show up.
        login("9123456", account.password);
        login(account.number, "kort");
        settle();

        assertEquals(string(R.string.toast_feilantall), toast());
        assertTrue(stub.requests.isEmpty());
    }

    @Test
    public void rejectedLoginsShowWhyAndTheFifthWrongTryLocks() throws Exception {
        // Five wrong passwords in a row: the first four give the wrong-credentials toast and the
        // fifth the locked one, and each time the button gets its login text back.
        for (int i = 1; i <= 5; i++) {
            final int shown = i;
            LoginActivity activity = login(account.number, "feil" + i);
            idleUntil(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(string(i < 5 ? R.string.toast_wrongCredentials : R.string.toast_sperret), toast());
            assertEquals(string(R.string.logginn), ((Button) activity.findViewById(R.id.btnLogin)).getText().toString());
        }
        // Once locked, even the right password is refused with the locked toast, the sixth one
        // shown.
        login(account.number, account.password);
        idleUntil(() -> ShadowToast.shownToastCount() == 6);
        assertEquals(string(R.string.toast_sperret), toast());

        stub.addAccount("Ola", "98765432", "passord", "Firma AS", false);
        // An account the servers refuse gets a toast starting with Finner ikke tjenesten, the
        // seventh.
        login("98765432", "passord");
        idleUntil(() -> ShadowToast.shownToastCount() == 7);
        assertTrue(toast().startsWith("Finner ikke tjenesten"));
    }

    @Test
    public void forgotPasswordOnLoginScreenSendsThePasswordBySms() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.openForgotPassword(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewForgot).getVisibility());

        EditText number = activity.findViewById(R.id.inputForgotNumber);
        number.setText("9123");
        activity.findViewById(R.id.btnForgot).performClick();
        // Four digits are rejected on the device with a toast and no request.
        assertEquals(string(R.string.toast_feilAntallTelefon), toast());
        assertTrue(stub.requests.isEmpty());

        number.setText(account.number);
        activity.findViewById(R.id.btnForgot).performClick();
        idleUntil(() -> string(R.string.password_sent).equals(toast()));

        assertEquals(1, stub.outbox.size());
        assertEquals(account.number, stub.outbox.get(0)[0]);
        assertTrue(stub.outbox.get(0)[1].contains(account.password));
        // The first request carries PA=11 and the second PA=30 with the number; afterwards the
        // login view is back with the number already filled in.
        assertTrue(stub.requests.get(0).endsWith("PA=11") && stub.requests.get(1).endsWith("PA=30&mobil=" + account.number));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewForgot).getVisibility());
        assertEquals(account.number, ((EditText) activity.findViewById(R.id.inputUsername)).getText().toString());

        activity.openForgotPassword(null);
        activity.backToLogin(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewLogin).getVisibility());
    }

    @Test
    public void forgotPasswordCountsExpiredSessionsAnewForEachRequest() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.openForgotPassword(null);
        ((EditText) activity.findViewById(R.id.inputForgotNumber)).setText(account.number);
        // With every anonymous session expiring on use, the request ends with the unknown-error
        // toast and no SMS; the same screen then succeeds once expiry stops, so a failed request
        // leaves nothing behind that blocks the next.
        stub.anonymous.expireOnEveryUse = true;
        activity.findViewById(R.id.btnForgot).performClick();
        idleUntil(() -> string(R.string.toast_ukjentFeil).equals(toast()));
        assertTrue(stub.outbox.isEmpty());

        stub.anonymous.expireOnEveryUse = false;
        activity.openForgotPassword(null);
        activity.findViewById(R.id.btnForgot).performClick();
        idleUntil(() -> string(R.string.password_sent).equals(toast()));
        assertEquals(1, stub.outbox.size());
    }

    @Test
    public void forgotPasswordScreenSendsThePasswordAndCloses() throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputMyNumber)).setText(account.number);
        activity.findViewById(R.id.btnForgot).performClick();
        // While the request is pending the button shows the sending text.
        assertEquals(string(R.string.sending_pw), ((Button) activity.findViewById(R.id.btnForgot)).getText().toString());
        idleUntil(activity::isFinishing);

        assertEquals(1, stub.outbox.size());
        assertTrue(stub.outbox.get(0)[1].contains(account.password));

        ForgotPasswordActivity cancelled = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Cancel closes the screen at once.
        cancelled.cancel(null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void forgotPasswordScreenReenablesTheButtonWhenTheRequestFails() throws Exception {
        // With the servers stopped the request fails; the button must come back enabled with its
        // first text, an unknown-error toast is shown and the screen stays open.
        stub.stop();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputMyNumber)).setText(account.number);
        Button button = activity.findViewById(R.id.btnForgot);
        button.performClick();
        idleUntil(button::isEnabled);

        assertEquals(string(R.string.send_me_password), button.getText().toString());
        assertEquals(string(R.string.toast_ukjentFeil), toast());
        assertTrue(!activity.isFinishing());
    }
}
