package no.ixrelin.tdcmobil.information;

/*
* <p> Holds the data of a single list entry: icon, title and subtitle.</p>
 */
public class contactListInformation {
    public int iconID;
    public String title;
    public String subTitle;

    public String getTitle() {
        return title;
    }

    public String getSub() {
        return subTitle;
    }

    public int getIconID() {
        return iconID;
    }
}
