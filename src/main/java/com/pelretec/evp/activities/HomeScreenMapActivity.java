/*
 * Shows every stored TTSection as a pin on a Google map, under the same header as the home screen
 * list but with the map button highlighted. Sections load in onCreate, and the map fragment is
 * asked for its map last. onMapReady adds one marker per section, records each marker's section in
 * markerMapping, and fits the camera to all markers on the first camera change. Tapping a marker's
 * info window syncs that section and opens TabActivity on success. The list button finishes with
 * RESULT_OK so the calling list refreshes.
 */
package com.pelretec.evp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.api.PandaAPI;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeScreenMapActivity extends PandaFragmentActivity implements OnMapReadyCallback {

    List<TTSection> sections;
    /**
     * Filled in onMapReady and read by the info-window click to find the section behind a marker.
     */
    protected HashMap<Marker, TTSection> markerMapping = new HashMap<Marker, TTSection>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load TTSection data
        try {
            // Loaded before the map is requested, since onMapReady iterates this list.
            sections = getPandaDbHelper().getSectionDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        this.setContentView(MainActivity.ResourceNamed("layout/activity_home_screen_map"));

        View header = findViewById(MainActivity.ResourceNamed("id/header"));
        int theme_accent_color = MainActivity.ResourceNamed("color/theme_accent_color");
        int gray_light = MainActivity.ResourceNamed("color/gray_light");

        // Button colors are the mirror of the list screen's header: list is grey here and map
        // carries the accent color.
        Button listButton = (Button) header.findViewById(MainActivity.ResourceNamed("id/listButton"));
        listButton.setCompoundDrawablePadding(30);
        Drawable listButtonDrawable = listButton.getCompoundDrawables()[0];
        listButtonDrawable.setColorFilter(getApplicationContext().getResources().getColor(gray_light), PorterDuff.Mode.SRC_IN);
        listButton.setTextColor(getApplicationContext().getResources().getColor(gray_light));
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the launching intent with RESULT_OK; HomeScreenActivity's
                // onActivityResult then refreshes its adapter.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button mapButton = (Button) header.findViewById(MainActivity.ResourceNamed("id/mapButton"));
        mapButton.setCompoundDrawablePadding(30);
        Drawable mapButtonDrawable = mapButton.getCompoundDrawables()[0];
        mapButtonDrawable.setColorFilter(getApplicationContext().getResources().getColor(theme_accent_color), PorterDuff.Mode.SRC_IN);
        // The map button gets no click handler here, since this is already the map view.
        mapButton.setTextColor(getApplicationContext().getResources().getColor(theme_accent_color));

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(MainActivity.ResourceNamed("id/map"));
        // onMapReady is called back once the map is ready, so all marker and camera setup waits
        // until then.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Shows the user's own location layer alongside the section pins.
        map.setMyLocationEnabled(true);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Download new content
                final ProgressDialog progress = new ProgressDialog(HomeScreenMapActivity.this);
                progress.setTitle(getString(MainActivity.ResourceNamed("string/loading")));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();

                // The marker's section comes from markerMapping, which holds every marker added
                // below.
                final TTSection section = markerMapping.get(marker);
                // The static id is set before the sync as well as after it, so it stays changed
                // even when the sync fails.
                PandaDbHelper.sectionId = section.id;
                MainActivity.getService().synchronizeSection(section.id, new PandaAPI.OnSyncCompleteHandler() {
                    @Override
                    public void onSyncComplete(boolean success) {
                        // A failed sync only closes the spinner; no screen opens.
                        progress.dismiss();
                        if (success) {
                            PandaDbHelper.sectionId = section.id;

                            // Open section
                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, TabActivity.class);
                            Bundle extras = new Bundle();
                            extras.putBoolean ("multipleSectionBundle", true);
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        // One pin per section, titled with its name, which the info window shows.
        for (TTSection ttSection : sections) {
            Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(ttSection.latitude, ttSection.longitude))
                .title(ttSection.name)
            .icon(BitmapDescriptorFactory.fromResource(MainActivity.ResourceNamed("drawable/pin"))));
            markerMapping.put(marker, ttSection);
        }

        // Move location bounds
        final List<Marker> markerList = new ArrayList<Marker>();
        // Collects the markers so the bounds cover every pin.
        for (Marker marker : markerMapping.keySet()) {
            markerList.add(marker);
        }
        // LatLngBounds.Builder.build() throws IllegalStateException when nothing was included, so
        // with no sections the camera stays where it is.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markerList) {
            builder.include(marker.getPosition());
        }

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Move camera.
                if (!markerList.isEmpty()) {
                    // Padding is 10 px around the bounds of all pins, applied once on the first
                    // camera change.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                }
                // Remove listener to prevent position reset on camera move.
                map.setOnCameraChangeListener(null);
            }
        });
    }
}
