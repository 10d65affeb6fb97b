/*
 * Checks the contacts tabs against the stub servers: the company list with its favourite stars and
 * search, logging out when stored credentials are refused, adding and removing favourites, the
 * favourites tab, the phone's contacts behind READ_CONTACTS, and opening a contact. Each test
 * opens the main screen with nav(), then tab() picks a pager page and finds its fragment. list()
 * and click() lay the RecyclerView out at a fixed size so rows get view holders, while rows() and
 * icon() read the adapter's data instead of the views.
 */
package no.ixrelin.tdcmobil;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import no.ixrelin.tdcmobil.activities.LoginActivity;
import no.ixrelin.tdcmobil.activities.NavActivity;
import no.ixrelin.tdcmobil.activities.showContact;
import no.ixrelin.tdcmobil.adapters.contactsAdapter;
import no.ixrelin.tdcmobil.fragments.ContactsBedriften;
import no.ixrelin.tdcmobil.fragments.ContactsFavoritter;
import no.ixrelin.tdcmobil.fragments.ContactsLokalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

    /** The phone's contacts: {id, name, number}; one without a number. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Row 2 has no number, so it is reported with HAS_PHONE_NUMBER 0 and yields no phone row;
         * the local tab is expected to leave it out.
         */
        static final String[][] ROWS = {{"1", "Anne Lokal", "41122334"}, {"2", "Uten Nummer", null}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (String[] row : ROWS) {
                    contacts.addRow(new Object[]{row[0], row[1], row[2] == null ? 0 : 1});
                }
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : ROWS) {
                // Any URI other than the contacts list is answered as a phone lookup: only the row
                // whose id equals the first selection argument and that has a number is returned,
                // so for id 2 the cursor is empty.
                if (row[0].equals(args[0]) && row[2] != null) {
                    phones.addRow(new Object[]{row[2]});
                }
            }
            return phones;
        }

        @Override
        public boolean onCreate() {
            // True reports the provider as loaded; the tests only read from it, so the write
            // methods below do nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private NavActivity nav;

    /**
     * Each call opens the contacts screen from the menu again, so the pager and its tabs are new.
     * idleUntil with an already true condition runs the main looper once so the pager attaches its
     * page fragments, and since it can hold neighbouring pages too, the search goes by type, not
     * position.
     */
    private <T extends Fragment> T tab(Class<T> type, int page) throws Exception {
        Fragment contacts = open(nav, R.id.nav_contacts);
        ((ViewPager) contacts.getView()).setCurrentItem(page);
        idleUntil(() -> true);
        for (Fragment child : contacts.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static RecyclerView list(Fragment tab, int id) {
        RecyclerView list = tab.getView().findViewById(id);
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its visible rows;
        // without it no view holder exists for any position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Titles are read from the model rather than the row views, so rows below the laid-out
            // area are counted too.
            rows.add(((contactsAdapter) list.getAdapter()).data.get(i).getTitle());
        }
        return rows;
    }

    private static void click(RecyclerView list, int position, int id) throws Exception {
        // The looper runs first so pending adapter updates are applied, then a fresh layout
        // creates the holder for the position before its child view is clicked.
        idleUntil(() -> true);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    private static int icon(RecyclerView list, int position) {
        return ((contactsAdapter) list.getAdapter()).data.get(position).getIconID();
    }

    @Test
    public void companyContactsAreListedWithFavouritesStarredAndNarrowedBySearch() throws Exception {
        stub.addAccount("Per Hansen", "92345678", "passord", "Firma AS", true);
        stub.addAccount("Eva Annen", "93456789", "passord", "Annet AS", true);
        prefs("userFavs").edit().putString("numbers", "Per Hansen__92345678").commit();
        nav = nav();
        ContactsBedriften company = tab(ContactsBedriften.class, 0);
        RecyclerView list = list(company, R.id.rec_bedriften);
        idleUntil(() -> rows(list).contains("Per Hansen"));

        // Eva Annen belongs to another company and is not listed; the stored favourite, name and
        // number joined by two underscores, marks Per Hansen's row, the second, with the filled
        // star.
        assertEquals("[Kari Nordmann, Per Hansen]", rows(list).toString());
        assertEquals(android.R.drawable.btn_star_big_off, icon(list, 0));
        assertEquals(android.R.drawable.btn_star_big_on, icon(list, 1));

        SearchView search = company.getView().findViewById(R.id.search_bedriften);
        // PER matches Per Hansen's title ignoring case, 9123 matches the start of Kari Nordmann's
        // number 91234567, and an empty query brings both rows back.
        search.setQuery("PER", false);
        idleUntil(() -> rows(list).size() == 1);
        assertEquals("[Per Hansen]", rows(list).toString());
        search.setQuery("9123", false);
        idleUntil(() -> rows(list).toString().equals("[Kari Nordmann]"));
        search.setQuery("", false);
        idleUntil(() -> rows(list).size() == 2);
    }

    @Test
    public void companyContactsWithRefusedCredentialsLogOut() throws Exception {
        // The account is added with its last argument false and is expected to be refused; the app
        // then removes the stored user and opens the login screen.
        account = stub.addAccount("Ola", "98765432", "passord", "Firma AS", false);
        nav = nav();
        tab(ContactsBedriften.class, 0);
        idleUntil(() -> !prefs("userData").contains("user"));

        Intent next = shadowOf(nav).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theStarAddsAndRemovesAFavourite() throws Exception {
        nav = nav();
        RecyclerView list = list(tab(ContactsBedriften.class, 0), R.id.rec_bedriften);
        idleUntil(() -> rows(list).contains("Kari Nordmann"));

        click(list, 0, R.id.icon);
        // The first tap stores the entry followed by a comma; the second tap removes the key
        // altogether instead of leaving an empty value.
        assertEquals("Kari Nordmann__91234567,", prefs("userFavs").getString("numbers", ""));
        assertEquals(android.R.drawable.btn_star_big_on, icon(list, 0));
        click(list, 0, R.id.icon);
        assertTrue(!prefs("userFavs").contains("numbers"));
        assertEquals(android.R.drawable.btn_star_big_off, icon(list, 0));
    }

    @Test
    public void aFavouriteWithACommaInItsNameKeepsTheListsLoading() throws Exception {
        stub.addAccount("Hansen, Per", "92345678", "passord", "Firma AS", true);
        nav = nav();
        RecyclerView list = list(tab(ContactsBedriften.class, 0), R.id.rec_bedriften);
        idleUntil(() -> rows(list).contains("Hansen, Per"));
        // Kari Nordmann is row 0, so row 1 is Hansen, Per, whose name contains the comma used
        // between stored entries.
        click(list, 1, R.id.icon);

        RecyclerView again = list(tab(ContactsBedriften.class, 0), R.id.rec_bedriften);
        idleUntil(() -> rows(again).contains("Hansen, Per"));
        assertEquals(android.R.drawable.btn_star_big_on, icon(again, 1));
        // The company tab still loads and shows the star, and the favourites tab lists the name
        // with the comma dropped.
        assertEquals("[Hansen Per]", rows(list(tab(ContactsFavoritter.class, 1), R.id.rec_favs)).toString());
    }

    @Test
    public void favouritesTabListsTheSavedOnesAndDropsARemovedOne() throws Exception {
        prefs("userFavs").edit().putString("numbers", "Per Hansen__92345678,Eva Annen__93456789").commit();
        nav = nav();
        RecyclerView list = list(tab(ContactsFavoritter.class, 1), R.id.rec_favs);
        // The favourites tab is filled in stored order, and the test reads it without waiting on
        // the servers.
        assertEquals("[Per Hansen, Eva Annen]", rows(list).toString());

        click(list, 0, R.id.icon);
        assertEquals("[Eva Annen]", rows(list).toString());
        // Removing the first of two entries leaves the other one without a trailing comma.
        assertEquals("Eva Annen__93456789", prefs("userFavs").getString("numbers", ""));
    }

    @Test
    public void localContactsLoadOnceReadingIsGrantedAndNotWhenDenied() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Denied is answered first, then granted, each on a new main screen, with the answer
        // delivered through the activity as after the system dialog.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            nav = nav();
            ContactsLokalt local = tab(ContactsLokalt.class, 2);
            ShadowActivity.PermissionsRequest request = shadowOf(nav).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
            nav.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});

            RecyclerView list = local.getView().findViewById(R.id.rec_lokalt);
            if (answer == PackageManager.PERMISSION_DENIED) {
                assertEquals("Tilgang nektet", toast());
                // On denial a toast is shown and the list never gets an adapter.
                assertEquals(null, list.getAdapter());
            } else {
                // Only the contact with a number is listed, with that number as its subtitle.
                assertEquals("[Anne Lokal]", rows(list).toString());
                assertEquals("41122334", ((contactsAdapter) list.getAdapter()).data.get(0).getSub());
            }
        }
    }

    @Test
    public void tappingAContactShowsItsNameAndNumber() throws Exception {
        nav = nav();
        RecyclerView list = list(tab(ContactsBedriften.class, 0), R.id.rec_bedriften);
        idleUntil(() -> rows(list).contains("Kari Nordmann"));
        click(list, 0, R.id.rowLayout);

        Intent intent = shadowOf(nav).getNextStartedActivity();
        assertEquals(showContact.class.getName(), intent.getComponent().getClassName());
        // Building showContact from the captured intent checks that the name and number extras it
        // carries reach the two text views.
        showContact shown = Robolectric.buildActivity(showContact.class, intent).setup().get();
        assertEquals("Kari Nordmann", ((TextView) shown.findViewById(R.id.contactName)).getText().toString());
        assertEquals("91234567", ((TextView) shown.findViewById(R.id.contactPhone)).getText().toString());
    }
}
