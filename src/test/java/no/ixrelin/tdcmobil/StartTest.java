/*
 * Starts the app with no stored credentials, with accepted ones and with rejected ones, and checks
 * which activity it opens and what session it keeps.
 */
package no.ixrelin.tdcmobil;

import org.junit.Test;

import no.ixrelin.tdcmobil.activities.LoginActivity;
import no.ixrelin.tdcmobil.activities.NavActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void withoutStoredCredentialsOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
        // With nothing stored the app contacts no server at all.
        assertTrue(stub.requests.isEmpty());
    }

    @Test
    public void acceptedCredentialsOpenMainScreenWithNewSession() throws Exception {
        storeCredentials(account.number, account.password);
        assertEquals(NavActivity.class.getName(), startApp().getComponent().getClassName());
        // The stub's cookie is JSESSIONID= followed by a 32-character hex id, which \w+ matches,
        // so the stored value has the cookie's name=value form.
        assertTrue(prefs("userData").getString("session_mflex", "").matches("JSESSIONID=\\w+"));
    }

    @Test
    public void rejectedCredentialsOpenLogin() throws Exception {
        storeCredentials(account.number, "feil1");
        // feil1 is not the account's password, so the stub's login (PA=12) refuses it.
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
    }
}
