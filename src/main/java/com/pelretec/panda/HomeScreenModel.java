package com.pelretec.panda;

import java.util.ArrayList;

/**
 * The home screen of a bundle of sections: how the sections are sorted and the rows above them.
 */
public class HomeScreenModel extends PandaScreenModel {
    /** "name_ascending" or "user_location". */
    public String sectionSortMode = "name_ascending";
    public ArrayList<HSActivityModel> hsActivities = new ArrayList<HSActivityModel>();
    public String sectionTitle;
    public boolean showMapView;
}
