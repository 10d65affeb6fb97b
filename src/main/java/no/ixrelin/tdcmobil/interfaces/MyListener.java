package no.ixrelin.tdcmobil.interfaces;

/**
 * <p> Callback that is fired when a new login has completed.</p>
 */

public interface MyListener {
    void somethingHappened();
}
