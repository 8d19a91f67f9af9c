package com.pelretec.panda;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One configured screen: the fragment class of a tab, its module and its title and icon.
 */
public class PandaScreenModel implements Serializable {
    public String className;
    public String moduleId;
    public String title;
    public transient Drawable icon;
}
