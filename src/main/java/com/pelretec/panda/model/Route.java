/*
 * Stores a route of a place group as a JSON path of latitude and longitude pairs, with stroke
 * colour, line width and length, and turns them into map types. Each path getter parses the JSON
 * again on every call through points, then builds Google Maps or Mapbox LatLng objects from the
 * pairs.
 */
package com.pelretec.panda.model;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelretec.panda.PandaUtility;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "routes")
public class Route extends TTUniqueIdObject {
    @DatabaseField(columnName = "group", foreign = true)
    public PlaceGroup group;
    // JSON array of [latitude, longitude] pairs, e.g. [[56.15,10.2],[56.16,10.21]]
    @DatabaseField(columnName = "path")
    public String path;
    // "#RRGGBB"
    @SerializedName("color")
    @DatabaseField(columnName = "strokeColor")
    public String strokeColor;
    @SerializedName("line_width")
    @DatabaseField(columnName = "lineWidth")
    public double lineWidth;
    // Metres
    @SerializedName("length")
    @DatabaseField(columnName = "length")
    public double length;

    public int getStrokeColor() {
        // Color.parseColor throws IllegalArgumentException on a colour string it does not
        // recognise.
        return Color.parseColor(strokeColor);
    }

    public String lengthString() {
        // The length in metres is narrowed to float before formatting.
        return PandaUtility.formatDist((float) length);
    }

    private double[][] points() {
        // Each inner array becomes one row, which the callers read as latitude at index 0 and
        // longitude at index 1.
        return new Gson().fromJson(path, double[][].class);
    }

    public List<LatLng> getPathArrayLatLng() {
        List<LatLng> list = new ArrayList<LatLng>();
        for (double[] point : points()) {
            list.add(new LatLng(point[0], point[1]));
        }
        return list;
    }

    public List<com.mapbox.mapboxsdk.geometry.LatLng> getOfflinePathArrayLatLng() {
        return getOfflinePathArray();
    }

    /**
     * A new list on every call; callers add to it.
     */
    public ArrayList<com.mapbox.mapboxsdk.geometry.LatLng> getOfflinePathArray() {
        ArrayList<com.mapbox.mapboxsdk.geometry.LatLng> list = new ArrayList<com.mapbox.mapboxsdk.geometry.LatLng>();
        for (double[] point : points()) {
            list.add(new com.mapbox.mapboxsdk.geometry.LatLng(point[0], point[1]));
        }
        return list;
    }

    public com.mapbox.mapboxsdk.geometry.LatLng getOfflineStartLatLng() {
        // An empty path makes index 0 throw ArrayIndexOutOfBoundsException, so this needs at least
        // one point.
        double[] start = points()[0];
        return new com.mapbox.mapboxsdk.geometry.LatLng(start[0], start[1]);
    }
}
