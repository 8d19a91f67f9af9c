/*
 * Binds PlaceGroup objects into route list rows, caching the child views of each inflated row in a
 * holder stored as its tag. Each row shows the group's name, an image resolved from its
 * imageFilename (bundled drawables first, then assets, then a remote load), and the length of the
 * group's first child route after reloading that route through the application's PandaDbHelper.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A raw ArrayAdapter over PlaceGroup items, so getItem results are cast.
 */
public class RouteItemArrayAdapter extends ArrayAdapter {
    Context context;
    LayoutInflater layoutInflater;

    public RouteItemArrayAdapter(Context context, int resource, ArrayList<PlaceGroup> placeGroups) {
        super(context, resource, placeGroups);

        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        RouteListItemViewHolder viewHolder;

        if (rowView == null) {
            rowView = layoutInflater.inflate(MainActivity.ResourceNamed("layout/listitem_route"), parent, false);

            // The length icon is set once at inflation, directly on the view, and is not kept in
            // the holder.
            ImageView lenghtImageView = (ImageView) rowView.findViewById(MainActivity.ResourceNamed("id/listitem_route_lenght_imageview"));
            lenghtImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));

            viewHolder = new RouteListItemViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (RouteListItemViewHolder) rowView.getTag();
        }

        // The cast requires the application object to be a PandaApplication.
        PandaDbHelper dbHelper = ((PandaApplication) context.getApplicationContext()).getDbHelper();

        PlaceGroup pg = (PlaceGroup) getItem(position);

        viewHolder.nameTextView.setText(pg.name);

        String urlString = null;

        if (pg.imageFilename != null)
            urlString = pg.imageFilename;

        // With no image filename the image view is cleared, so a reused row drops the picture of
        // the group it showed before.
        if (urlString!=null) {
            Bitmap placeImage = null;

            // The first non-null bitmap wins, and only when both local lookups fail does the
            // remote load run.
            placeImage = PandaImageHandler.tryGetBitmapFromDrawables(context, urlString);

            if (placeImage == null)
                placeImage = PandaImageHandler.tryGetBitmapFromAssets(context, urlString);

            if (placeImage != null)
                viewHolder.imageView.setImageBitmap(placeImage);
            else
                PandaImageHandler.tryDisplayFromCloudinary(urlString, viewHolder.imageView, "lfill", 0, 0, null, true);
        } else {
            viewHolder.imageView.setImageDrawable(null);
        }

        try {
            // The first element is taken in the child collection's iteration order, and refresh
            // reloads that route through the route DAO before its length string is built. A
            // SQLException is only printed.
            if (pg.childRoutes.toArray().length > 0) {

                Route route = (Route) pg.childRoutes.toArray()[0];

                dbHelper.getRouteDao().refresh(route);

                viewHolder.lenghtTextView.setText(route.lengthString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Strips any path up to the last slash, so "images/route.png" becomes "route.png", and asks
     * PandaUtility for the density-specific asset name. A null name or an IOException makes it
     * return null.
     */
    private Bitmap tryLoadFromAssets(String placeholderFilename) {
        Bitmap bm = null;

        String filenameNormal;

        if (placeholderFilename.contains("/"))
            filenameNormal = PandaUtility.assetFilenameForCurrentDensity(context, placeholderFilename.substring(placeholderFilename.lastIndexOf("/") + 1));
        else
            filenameNormal = PandaUtility.assetFilenameForCurrentDensity(context, placeholderFilename);

        if (filenameNormal!=null) {
            AssetManager asset = context.getAssets();
            InputStream istr = null;
            try {
                istr = asset.open(filenameNormal);
                bm = BitmapFactory.decodeStream(istr);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bm;
    }

    /**
     * Holds the row's image, name and length views, looked up once per inflated row.
     */
    private static class RouteListItemViewHolder {
        ImageView imageView;
        TextView nameTextView;
        TextView lenghtTextView;

        private RouteListItemViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_route_imageview"));
            nameTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_route_name_text"));
            lenghtTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_route_lenght_text"));
        }
    }
}
