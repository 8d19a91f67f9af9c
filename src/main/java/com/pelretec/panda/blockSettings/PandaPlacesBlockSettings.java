package com.pelretec.panda.blockSettings;

import android.graphics.Bitmap;

import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaImageHandler;

import java.util.ArrayList;

/**
 * Settings of the places modules.
 */
public class PandaPlacesBlockSettings extends PandaBlockSettings {
    private boolean showDistance;
    /** Server ids of the place groups a module shows; empty means all. */
    private ArrayList<String> mapListPlacesPlaceGroups;
    private String groupedPlacesHeaderImage;
    private transient Bitmap headerBitmap;

    public boolean getShowDistance() {
        return showDistance;
    }

    public ArrayList<String> getMapListPlacesPlaceGroups() {
        return mapListPlacesPlaceGroups;
    }

    /** A drawable or asset of that name, decoded once. */
    public Bitmap groupedPlacesHeaderBitmap() {
        if (headerBitmap == null && groupedPlacesHeaderImage != null) {
            headerBitmap = PandaImageHandler.tryGetBitmapFromDrawables(PandaApplication.getContext(), groupedPlacesHeaderImage);
            if (headerBitmap == null) {
                headerBitmap = PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), groupedPlacesHeaderImage);
            }
        }
        return headerBitmap;
    }
}
