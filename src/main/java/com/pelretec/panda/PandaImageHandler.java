/*
 * Static helpers that find an image by URL in several sources: bundled assets chosen for the
 * screen density, drawable resources listed in R, a Cloudinary-backed loader given the name
 * "ixvedor", the Universal Image Loader, or a header bitmap held in a module's block settings.
 * Asset lookups reduce the URL to its last path segment and ask PandaUtility for the best density
 * variant that exists, returning null when none does. The display methods share two option
 * builders: one with a fade-in and memory and disc caching, and one that adds placeholder_thumb
 * for loading and failure. Cloudinary size and crop attributes are sent only when they are set.
 */
package com.pelretec.panda;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.ixvedor.base.R;

public class PandaImageHandler {
    public static Drawable tryGetDrawableFromAssets(Context context, String imgURL) {
        Drawable result = null;
        Bitmap bitmap;

        bitmap = tryGetBitmapFromAssets(context, imgURL);
        if (bitmap != null) {
            // The drawable wraps the bitmap with the context's resources, so it is scaled for that
            // display.
            result = new BitmapDrawable(context.getResources(), bitmap);
        }

        return result;
    }

    public static Bitmap tryGetBitmapFromAssets(Context context, String imgURL) {
        Bitmap bitmap = null;
        String formattedFeatureImageFilename = PandaUtility.assetFilenameForCurrentDensity(
                                                    context.getApplicationContext(),
                                                    PandaUtility.getFormattedImageFilename(imgURL)
                                                );

        if (formattedFeatureImageFilename != null) {
            AssetManager assets = context.getAssets();
            try {
                // An IOException is only printed; if open fails the bitmap stays null, and
                // decodeStream returns null for undecodable data.
                InputStream iStream = assets.open(formattedFeatureImageFilename);
                bitmap = BitmapFactory.decodeStream(iStream);
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static BitmapDescriptor tryGetBitmapDescriptorFromAssets(Context context, String imgURL) {
        BitmapDescriptor result = null;

        String formattedFeatureImageFilename = PandaUtility.assetFilenameForCurrentDensity(
                                                    context.getApplicationContext(),
                                                    PandaUtility.getFormattedImageFilename(imgURL)
                                                );

        if (formattedFeatureImageFilename != null) {
            // Produces a marker icon descriptor from the asset path, or null when no matching
            // asset exists.
            result = BitmapDescriptorFactory.fromAsset(formattedFeatureImageFilename);
        }

        return result;
    }

    public static Drawable tryGetDrawableFromDrawables(Context context, String imgURL) {
        Drawable result = null;
        Field[] drawables = R.drawable.class.getFields();
        String imageName;

        int dotIdx = imgURL.lastIndexOf(".");
        int slashIdx = imgURL.lastIndexOf("/");
        // Example: "images/pin.png" gives "pin"; without a dot the whole URL, path included, is
        // used. The name is not lowercased, so it matches only when it is already lowercase.
        imageName = (dotIdx >= 0) ? imgURL.substring(slashIdx + 1, dotIdx) : imgURL;
        // The loop keeps scanning after a match, and every match resolves through the same
        // identifier lookup.
        for (Field f : drawables) {
            try {
                if (f.getName().toLowerCase().equals(imageName)) {
                    result = context.getResources().getDrawable(
                            context.getResources().getIdentifier(
                                    imageName,
                                    "drawable",
                                    context.getPackageName()
                            )
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static Bitmap tryGetBitmapFromDrawables(Context context, String imgURL) {
        Bitmap result = null;
        String imageName;

        int dotIdx = imgURL.lastIndexOf(".");
        // Unlike tryGetDrawableFromDrawables this keeps any path before the dot, so "img/pin.png"
        // looks up "img/pin"; getIdentifier returns 0 when no drawable has that name.
        imageName = (dotIdx >= 0) ? imgURL.substring(0, dotIdx) : imgURL;

        int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        result = BitmapFactory.decodeResource(context.getResources(), id);

        return result;
    }

    public static void tryDisplayFromCloudinary(String imgURL, ImageView imgView, String imgCropMode, int imgWidth, int imgHeight, DisplayImageOptions.Builder builder, Boolean useTemplate) {

        Map<String, Object> attributes = PandaImageHandler.setCloudinaryAttributes(imgWidth, imgHeight, imgCropMode);


        // A builder passed in by the caller is used as is; only when it is null does useTemplate
        // pick one, and useTemplate must then be non-null because it is unboxed.
        if(builder == null) {
            if(useTemplate) {
                builder = PandaImageHandler.createBuilderWithPlaceholder();
            }
            else {
                builder = PandaImageHandler.createBuilderNoPlaceholder();
            }
        }

        // An empty attribute map is sent as null, so the loader gets no size or crop settings.
        CloudinaryImageLoader.getInstance().displayImage("ixvedor", imgURL, (attributes.size() > 0 ? attributes : null), imgView, builder.build());
    }

    public static void tryDisplayFromGenericLoader(String imgURL, ImageView imgView, boolean useTemplate) {

        if(useTemplate) {
            DisplayImageOptions.Builder builder = PandaImageHandler.createBuilderWithPlaceholder();

            ImageLoader.getInstance().displayImage(imgURL, imgView, builder.build());
        }
        else {
            // Without the template the loader's default display options apply.
            ImageLoader.getInstance().displayImage(imgURL, imgView);
        }

    }

    /**
     * Loads the image on the calling thread and returns it, or null when the load fails.
     */
    public static Bitmap tryLoadFromCloudinary(String imgURL, String imgCropMode, int imgWidth, int imgHeight) {

        Map<String, Object> attributes = PandaImageHandler.setCloudinaryAttributes(imgWidth, imgHeight, imgCropMode);

        return CloudinaryImageLoader.getInstance().loadImageSync("ixvedor", imgURL, (attributes.size() > 0 ? attributes : null), null);
    }

    public static Bitmap tryGetBitmapFromBlockSettings(String moduleId) {
        Bitmap headerBitmap = null;

        PandaConfiguration pandaConfiguration = PandaConfiguration.getInstance(PandaApplication.getContext());
        // Requires the module's block settings to be PandaPlacesBlockSettings, otherwise the cast
        // throws; returns null when the module has no settings or no header bitmap.
        PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) pandaConfiguration.moduleConfiguration.blockSettingsForModuleId(moduleId);
        if (blockSettings != null && blockSettings.groupedPlacesHeaderBitmap() != null) {
            headerBitmap = blockSettings.groupedPlacesHeaderBitmap();
        }

        return headerBitmap;
    }

    /**
     * Width and height are added only when positive and crop mode only when non-null; example:
     * (300, 0, "fill") yields a width of 300 and crop "fill", with no height.
     */
    private static Map<String, Object> setCloudinaryAttributes (int imgWidth, int imgHeight, String imgCropMode) {
        Map<String, Object> attributes = new HashMap<String, Object>();

        if(imgWidth > 0) {
            attributes.put("kCloudinaryWidthAttributeName", imgWidth);
        }
        if (imgHeight > 0) {
            attributes.put("kCloudinaryHeightAttributeName", imgHeight);
        }
        if (imgCropMode != null) {
            attributes.put("kCloudinaryCropModeAttributeName", imgCropMode);
        }

        return attributes;
    }

    public static DisplayImageOptions.Builder createBuilderNoPlaceholder() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Fades in over 150 ms for images coming from the network or disc, but not for images
        // already in memory.
        builder.displayer(new FadeInBitmapDisplayer(150, true, true, false))
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisc(true);

        return builder;
    }

    public static DisplayImageOptions.Builder createBuilderWithPlaceholder() {
        // Starts from the no-placeholder options so both builders share the fade and caching
        // settings.
        DisplayImageOptions.Builder builder = createBuilderNoPlaceholder();
        builder.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"))
                .showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));

        return builder;
    }
}
