/*
 * Customer service screen with a chat entry that works only during opening hours in Oslo time.
 * Outside those hours the start button is disabled and greyed out. Inside them, onClick routes
 * taps by view tag to swap between the main page and a name form. Submitting the form opens an
 * external chat URL with the stored user number, the entered name, the device type and a
 * timestamp.
 */
package no.ixrelin.tdcmobil.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import no.ixrelin.tdcmobil.R;

public class CustomerService extends Fragment  implements View.OnClickListener {

    TextView callButton, emailButton;
    Button startChatButton1, buttonAvbryt, buttonStartChat;
    LinearLayout mainPage, startChatPage;
    EditText userName;

    /**
     * Start and end hour of the chat window. The start is inclusive and the end exclusive, so with
     * 8 and 16 the chat opens at 08:00 and closes at 16:00.
     */
    int[] openingHours = {8, 16};   //SETT KL FOR START/SLUTT


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_customer, container, false);

        TextView title = (TextView) v.findViewById(R.id.headerName);
        title.setText(R.string.headerKs);

        mainPage = (LinearLayout) v.findViewById(R.id.mainPage);
        startChatPage = (LinearLayout) v.findViewById(R.id.startChatPage);
        callButton = (TextView) v.findViewById(R.id.call);
        emailButton = (TextView) v.findViewById(R.id.email);
        enableChatButton(v);

        return v;
    }

    public void enableChatButton(View v) {

        startChatButton1 = (Button) v.findViewById(R.id.startChatButton1);  // -- ÅPNE CHAT --

        // The hour is taken in the Europe/Oslo zone rather than the phone's zone, so the window is
        // the same wherever the device is set.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo")); //Norwegian Time
        int hour    = c.get(Calendar.HOUR_OF_DAY); //return the hour in 24 hrs format (ranging from 0-23)

        // Only this branch gives the form buttons listeners and assigns userName. For example, at
        // 15:59 hour is 15 and chat is enabled; at 16:00 hour is 16 and it is not.
        if(hour>=openingHours[0] && hour<openingHours[1]) { //Samsvarer med åpningstider
            startChatButton1.setOnClickListener(this);

            // -- Åpne chat DEL 2 --
            buttonAvbryt = (Button) v.findViewById(R.id.buttonAvbryt);
            buttonAvbryt.setOnClickListener(this);
            buttonStartChat = (Button) v.findViewById(R.id.buttonStartChat);
            buttonStartChat.setOnClickListener(this);
            userName = (EditText) v.findViewById(R.id.userName);
        } else {
            startChatButton1.setEnabled(false);
            startChatButton1.setBackgroundColor(getResources().getColor(R.color.gray_light));
            startChatButton1.setText(R.string.ksStengt);
        }

    }

    
    //BRUKES PÅ CHAT
    @Override
    public void onClick(View v) {

        Log.d("CLICKED", v.getTag().toString()); //sjekker Tag

        // Dispatch goes by each button's tag in the layout, not its id, so a view whose tag
        // matches none of these strings does nothing.
        if (v.getTag().toString().equals("startChatButton1")) {
            openChatPart1();
        } else if (v.getTag().toString().equals("buttonAvbryt")) {
            closeChatPart1();
        } else if (v.getTag().toString().equals("startChat")) {
            doOpenChat();
        }
    }



    public void openChatPart1() {
        mainPage.setVisibility(View.GONE);
        startChatPage.setVisibility(View.VISIBLE);
    }

    public void closeChatPart1() {
        mainPage.setVisibility(View.VISIBLE);
        startChatPage.setVisibility(View.GONE);
    }

    public void doOpenChat() {

        String name = userName.getText().toString();
        // The number comes from the same "userData" preferences the dashboard reads; an empty
        // string is used when none is stored.
        String number = getContext().getSharedPreferences("userData", Context.MODE_PRIVATE).getString("user","");


        String nameText = name + " / " + number;

        // The name must be at least three characters: "Ali" passes, while "Al" shows the toast and
        // the form stays open.
        if(name.length()>2) {

            long unixTime = System.currentTimeMillis() / 1000L;
            String ts = Long.valueOf(unixTime).toString();


            String url = "https://api.mobileserver.example/chat";

            Uri.Builder builtUrl = Uri.parse(url)
                    .buildUpon();
            builtUrl.appendQueryParameter("number", number);
            builtUrl.appendQueryParameter("name", name);
            builtUrl.appendQueryParameter("device", "android");
            builtUrl.appendQueryParameter("ts", ts);

            String nyurl = builtUrl.build().toString();

            // ACTION_VIEW hands the URL to whatever app handles it, such as a browser, and the
            // form then returns to the main page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nyurl));
            startActivity(intent);
            closeChatPart1();
        } else {
            Toast.makeText(getContext(), "Navn må fylles ut", Toast.LENGTH_SHORT).show();
        }




    }

}
