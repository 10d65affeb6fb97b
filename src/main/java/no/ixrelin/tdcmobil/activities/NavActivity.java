/*
 * Starts with the Dashboard in the container and swaps the screen there whenever a menu item is
 * chosen. Each choice builds a new fragment, so no screen keeps its state between visits. Every
 * screen change goes through showFragment, which replaces the container's content without a back
 * stack entry, so the back key leaves the activity rather than stepping back through earlier
 * screens.
 */
package no.ixrelin.tdcmobil.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.fragments.Contacts;
import no.ixrelin.tdcmobil.fragments.CustomerService;
import no.ixrelin.tdcmobil.fragments.Dashboard;
import no.ixrelin.tdcmobil.fragments.DoubleCalling;
import no.ixrelin.tdcmobil.fragments.NumberShowing;
import no.ixrelin.tdcmobil.fragments.PriceAbroad;
import no.ixrelin.tdcmobil.fragments.QueueGroups;

/**
 * Main screen after login: one fragment container, opening on the Dashboard. The options menu in
 * the action bar puts each screen's fragment in the container.
 */
public class NavActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav);

        // After a recreation the fragment manager restores the screen that was showing, and adding
        // a Dashboard here would throw that screen away.
        if (savedInstanceState == null) {
            showFragment(new Dashboard());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_dashboard:
                showFragment(new Dashboard());
                return true;
            case R.id.nav_contacts:
                showFragment(new Contacts());
                return true;
            case R.id.nav_customerService:
                showFragment(new CustomerService());
                return true;
            case R.id.nav_doubleCalling:
                showFragment(new DoubleCalling());
                return true;
            case R.id.nav_numberShowing:
                showFragment(new NumberShowing());
                return true;
            case R.id.nav_priceAbroad:
                showFragment(new PriceAbroad());
                return true;
            case R.id.nav_queueGroups:
                showFragment(new QueueGroups());
                return true;
            default:
                // Ids not listed above, such as items the base class itself adds, are left to the
                // base class to handle or refuse.
                return super.onOptionsItemSelected(item);
        }
    }

    private void showFragment(Fragment fragment) {
        // The commit runs on a later pass of the main looper, not at once, so a caller cannot read
        // the new fragment from the container straight after this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
