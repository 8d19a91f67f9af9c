/*
 * ActionBar tab callbacks that a tab's fragment implements: tab reselected and tab unselected.
 */
package com.pelretec.panda;

import android.app.ActionBar;

public interface PandaTabFragment {
    void onTabReselected(ActionBar.Tab tab);
    void onTabUnselected(ActionBar.Tab tab);
}
