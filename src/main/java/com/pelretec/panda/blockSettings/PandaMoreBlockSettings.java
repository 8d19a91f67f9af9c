/*
 * Holds the More tab's configuration: two lists of InfoActionItem entries and three image name or
 * link strings, exposed through plain getters. The lists are initialised as empty ArrayLists, and
 * each getter returns the stored list itself, so changes a caller makes to a returned list are
 * seen by these settings.
 */
package com.pelretec.panda.blockSettings;

import com.pelretec.panda.InfoActionItem;

import java.util.ArrayList;

/**
 * Settings of the More tab and the links pages.
 */
public class PandaMoreBlockSettings extends PandaBlockSettings {
    private ArrayList<InfoActionItem> infoActionItems = new ArrayList<InfoActionItem>();
    private ArrayList<InfoActionItem> imageCredits = new ArrayList<InfoActionItem>();
    private String moreHeaderImageName;
    private String moreHeaderImageLinkString;
    private String moreBackgroundImageName;

    public ArrayList<InfoActionItem> infoActionItems() {
        return infoActionItems;
    }

    public ArrayList<InfoActionItem> imageCredits() {
        return imageCredits;
    }

    public String moreHeaderImageName() {
        return moreHeaderImageName;
    }

    public String moreHeaderImageLinkString() {
        return moreHeaderImageLinkString;
    }

    public String moreBackgroundImageName() {
        return moreBackgroundImageName;
    }
}
