/*
 * Extends the offline map screen for one place group, adding a download button and the group's
 * route drawn as a line. setupTileLoader loads the group by mGroupID. It uses the group's own
 * downloaded tiles when present and otherwise falls back to the parent's tile loading. The
 * download button is hidden once the group's map is downloaded; it starts MapDownloader, which on
 * success loads and adds the new tiles. Each reloadMapView also draws the group's first child
 * route and zooms to it.
 */
package com.pelretec.evp.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.api.MapDownloader;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;

import java.sql.SQLException;

public class GroupOfflineMapActivity extends OfflineMapActivity {
    private Button mDownloadButton;
    /**
     * Assigned only in setupTileLoader, while onCreate reads it directly after super.onCreate.
     */
    private PlaceGroup mPlaceGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDownloadButton = (Button) findViewById(MainActivity.ResourceNamed("id/activity_group_offline_map_download_button"));

        Drawable img = getResources().getDrawable(MainActivity.ResourceNamed("drawable/icon_download"));
        mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        mDownloadButton.setVisibility(View.VISIBLE);
        mDownloadButton.setVisibility(View.VISIBLE);

        // An already downloaded group map needs no download button.
        if (mPlaceGroup.mapDownloaded(this)) {
            mDownloadButton.setVisibility(View.GONE);
        }

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Download map
                mDownloadButton.setText(getString(MainActivity.ResourceNamed("string/downloading_map")));
                downloadMap();
            }
        });
    }

    @Override
    protected void setupTileLoader() {
        // check if we have a mapTile:
        TileLoader tileLoader;

        try {
            mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryBuilder()
                    .where()
                    .eq("_id", mGroupID)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (mPlaceGroup != null && mPlaceGroup.mapDownloaded(this)) {
            tileLoader = new TileLoader();
            tileLoader.loadTilesAsync(this, mPlaceGroup, new TileLoader.OnTilesLoaded() {
                @Override
                public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                    // The group's own tiles replace the current tile source.
                    mMapView.setTileSource(mbTilesLayer);
                    reloadMapView();
                }
            });
        } else {
            super.setupTileLoader();
        }
    }

    /**
     * On success, tiles are loaded with the application context, added as an extra tile source
     * rather than replacing it, the map reloads and the button is hidden. On failure, only the
     * button label is reset to the inactive download text.
     */
    public void downloadMap() {
        MapDownloader mapDownloader = new MapDownloader(this, getPandaDbHelper());
        mapDownloader.downloadOfflineMap(mPlaceGroup, new MapDownloader.OnMapUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {
                // Download succeeded. Load tiles:
                TileLoader tileLoader = new TileLoader();

                tileLoader.loadTilesAsync(getApplicationContext(), mPlaceGroup, new TileLoader.OnTilesLoaded() {
                    @Override
                    public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                        mMapView.addTileSource(mbTilesLayer);
                        reloadMapView();
                        mDownloadButton.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onUpdateFailed() {
                // make download button available again:
                mDownloadButton.setText(getString(MainActivity.ResourceNamed("string/button_download_inactive")));
            }
        });
    }

    @Override
    protected void reloadMapView() {
        // group has line

        super.reloadMapView();

        // Takes the first element of the group's child routes. The route DAO refresh then fills in
        // the stroke colour and line width used for the overlay.
        Route route = (Route) mPlaceGroup.childRoutes.toArray()[0];

        try {
            // fetch route's colour

            getPandaDbHelper().getRouteDao().refresh(route);

            int routeColour = route.getStrokeColor();

            PathOverlay pathOverlay = new PathOverlay(routeColour, (float) route.lineWidth);

            // add each point of the route's path:
            for (LatLng point: route.getOfflinePathArrayLatLng()) {
                pathOverlay.addPoint(point.getLatitude(), point.getLongitude());
            }

            mMapView.addOverlay(pathOverlay);

            // The bounds come from the route's offline path, and the zoom to them is animated.
            BoundingBox box = BoundingBox.fromLatLngs(route.getOfflinePathArray());
            mMapView.zoomToBoundingBox(box, true);

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

}
