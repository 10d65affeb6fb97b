/*
 * Shows the local contacts list, but only once READ_CONTACTS is available. On API 23 and above,
 * onCreateView checks the permission and either loads at once or asks for it.
 * onRequestPermissionsResult then loads the list when request 101 is granted, or shows a denial
 * toast otherwise. loadData attaches contactsAdapter, tagged "lokalt", with the placeholder row
 * from getData.
 */
package no.ixrelin.tdcmobil.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;

import no.ixrelin.tdcmobil.R;
import no.ixrelin.tdcmobil.adapters.contactsAdapter;
import no.ixrelin.tdcmobil.information.contactListInformation;

public class ContactsLokalt extends Fragment {

    Activity act;
    RecyclerView recLokalt;
    SearchView searchView;

    public ContactsLokalt() {
        // Required empty public constructor
    }

    /**
     * Same one-row placeholder as the favourites list: "Henter data.." as title and subtitle, with
     * the info icon.
     */
    public static ArrayList<contactListInformation> getData() {

        ArrayList<contactListInformation> dataList = new ArrayList<>();

        String[] title = { "Henter data..", };

        String[] subTitle = { "Henter data..",  };

        int[] icons = {
                android.R.drawable.btn_star_big_off,
                android.R.drawable.btn_star_big_on,
                android.R.drawable.ic_dialog_info
        };

        contactListInformation information = new contactListInformation();
        information.iconID = icons[2];
        information.title = title[0];
        information.subTitle = subTitle[0];
        dataList.add(information);

        return dataList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contacts_lokalt, container, false);
        act = getActivity();

        recLokalt = (RecyclerView) v.findViewById(R.id.rec_lokalt);


        // Above API 22 contacts access is granted at run time, so it must be checked here; on
        // older versions it is granted at install and the list loads straight away.
        if (Build.VERSION.SDK_INT>22) {
            if(!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission();
            } else {loadData();}
        } else {loadData();}

        return v;
    }

    /**
     * Uses act and recLokalt, so it may only run after onCreateView has assigned them; the
     * permission answer always arrives after that.
     */
    public void loadData() {
        contactsAdapter adapter = new contactsAdapter(act, getData(), "lokalt");
        recLokalt.setAdapter(adapter);
        recLokalt.setLayoutManager(new LinearLayoutManager(act));
    }

    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(act, Manifest.permission.READ_CONTACTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        // Calling the fragment's own requestPermissions, not the activity's, routes the answer to
        // onRequestPermissionsResult below; 101 must match the case there.
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 101);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                // An interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadData();
                    break;
                }
                Toast.makeText(getContext(), "Tilgang nektet", Toast.LENGTH_SHORT).show();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



}
