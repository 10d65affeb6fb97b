package no.ixrelin.tdcmobil.information;

/**
 * <p>Constant values used by the app.</p>
 */

public class Constants {
    public static final String FIRST_COLUMN="First";
    public static final String SECOND_COLUMN="Second";
}
