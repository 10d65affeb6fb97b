package no.ixrelin.tdcmobil.interfaces;

/**
 * <p> Callback that is fired when a new login attempt has ended.</p>
 */

public interface MyListener {
    void somethingHappened();
}
