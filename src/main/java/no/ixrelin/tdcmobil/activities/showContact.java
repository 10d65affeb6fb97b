package no.ixrelin.tdcmobil.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import no.ixrelin.tdcmobil.R;

/**
 * Shows the name and the number of the contact that was tapped (extras NAME and PHONE).
 */
public class showContact extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_contact);

        ((TextView) findViewById(R.id.contactName)).setText(getIntent().getStringExtra("NAME"));
        ((TextView) findViewById(R.id.contactPhone)).setText(getIntent().getStringExtra("PHONE"));
    }
}
