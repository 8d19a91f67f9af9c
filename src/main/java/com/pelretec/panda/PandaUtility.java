/*
 * Static helpers for checking connectivity, launching intents, choosing density-specific image
 * names, caching the asset listing, building the action bar's up icon and formatting distances.
 * Density selection maps a display density of at least 3 to "@3x", at least 1.5 to "@2x", and
 * anything lower to the plain name. The asset variant also checks that each candidate exists
 * against a listing of the asset root, which is read once and kept in a static list.
 */
package com.pelretec.panda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelretec.evp.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class PandaUtility {
    /**
     * Filled on the first successful assetFileExists call and never refreshed; it holds only
     * top-level asset names, so paths into subfolders never match.
     */
    static List<String> assetFiles = null;

    public static boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void openActivityWithAutoIdArgument(Context context, Class<?> activityClass, int autoID) {
        Intent i = new Intent(context, activityClass);
        // Uses the same "content_autoid" key that PandaFragmentActivity.getAutoIdArgument reads.
        i.putExtra("content_autoid", autoID);
        context.startActivity(i);
    }

    public static void openURL(Context context, String urlString) {
        if (!urlString.startsWith("http://")
                && !urlString.startsWith("https://"))
        {
            urlString = "http://" + urlString;
        }

        openURL(context, Uri.parse(urlString));
    }

    public static void openURL(Context context, Uri uri) {
        Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW);
        webBrowserIntent.setData(uri);
        context.startActivity(webBrowserIntent);
    }

    public static void openBusinessPage(Context context) {
        openURL(context, context.getString(MainActivity.ResourceNamed("string/url_business_page")));
    }

    public static Bitmap getMoreHeaderImage(Context context) {
        InputStream imageInputStream;
        Bitmap bitmap = null;

        AssetManager am = context.getAssets();
        try {
            // Reads "more.png" from the asset root; returns null if it cannot be opened.
            imageInputStream = am.open("more.png");
            bitmap = BitmapFactory.decodeStream(imageInputStream);
            imageInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static File getImageCacheDir(Context context) {
        File externalCacheDir = context.getApplicationContext().getExternalCacheDir();

        File imageCacheDir = null;
        // getExternalCacheDir is null when external storage is unavailable, and then the method
        // returns null; the result of mkdirs is ignored, so an existing folder is fine.
        if (externalCacheDir != null) {
            imageCacheDir = new File(externalCacheDir.getAbsolutePath()+"/images");
            imageCacheDir.mkdirs();
        }

        return imageCacheDir;
    }

    public static Spanned spannedStringFromHtmlString(String string) {
        // HTML rendering collapses plain newlines, so they become explicit breaks first.
        string = string.replace("\n", "<br/>");
        return Html.fromHtml(string);
    }

    public static String urlForCurrentDensity(Context context, String url) {
        int dotIdx = url.lastIndexOf(".");
        String extension = (dotIdx >= 0) ? url.substring(dotIdx + 1, url.length()) : "";
        String filename = (dotIdx >= 0) ? url.substring(0, dotIdx) : url;
        String extensionDot = (dotIdx >= 0) ? "." : "";
        String filename3x = filename + "@3x" + extensionDot + extension;
        String filename2x = filename + "@2x" + extensionDot + extension;
        String filename1x = url;

        String result;

        double scale = context.getResources().getDisplayMetrics().density;

        if (scale >= 3) {
            result = filename3x;
        } else if (scale >= 1.5) {
            result = filename2x;
        } else {
            result = filename1x;
        }

        return result;
    }

    public static boolean assetFileExists(Context context, String filename) {
        boolean result = false;

        try {
            // An IOException leaves the cache null and returns false, so the next call lists the
            // assets again.
            if (assetFiles == null) {
                AssetManager am = context.getResources().getAssets();
                assetFiles = Arrays.asList(am.list(""));
            }
            result = assetFiles.contains(filename);
        } catch (IOException e) {
            ;
        }

        return result;
    }

    public static String assetFilenameForCurrentDensity(Context context, String url) {
        String result = null;

        if (url != null) {
            int dotIdx = url.lastIndexOf(".");
            String extension = (dotIdx >= 0) ? url.substring(dotIdx + 1, url.length()) : "";
            String filename = (dotIdx >= 0) ? url.substring(0, dotIdx) : url;
            String extensionDot = (dotIdx >= 0) ? "." : "";
            String filename3x = filename + "@3x" + extensionDot + extension;
            String filename2x = filename + "@2x" + extensionDot + extension;
            String filename1x = url;

            double scale = context.getResources().getDisplayMetrics().density;

            // Falls back step by step: on a 3.0 device with no @3x asset it tries @2x and then the
            // plain name; a 1.0 device checks only the plain name; null means none exist.
            if (scale >= 3 && assetFileExists(context, filename3x)) {
                result = filename3x;
            } else if (scale >= 1.5 && assetFileExists(context, filename2x)) {
                result = filename2x;
            } else if (assetFileExists(context, filename1x)) {
                result = filename1x;
            }
        }
        return result;
    }

    public static String getFormattedImageFilename(String imgURL) {
        String imgFilename = imgURL;

        // A null input is returned as null, and names without a slash are returned unchanged.
        if (imgURL != null && imgURL.contains("/")) {
            imgFilename = imgURL.substring(imgURL.lastIndexOf("/")+1);
        }

        return imgFilename;
    }

    public static int getMaxImageWidthForCloudinary(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);

        // Converts the screen width from pixels to dp; example: 1080 px at density 3.0 gives 360.
        return (int)(point.x / activity.getResources().getDisplayMetrics().density);
    }

    public static void setupHamburgerDrawable(final Activity activity) {
        // Enable the action bar interface elements
        activity.getActionBar().setHomeButtonEnabled(true);
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);

        // Custom home/up drawable
        final Drawable drawable = activity.getResources().getDrawable(MainActivity.ResourceNamed("drawable/button_thin_hamburger"));
        Bitmap bm;

        if (drawable != null && drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            // Example: a 48x48 icon gives a 98x48 bitmap with the icon drawn from x=20 to 68,
            // leaving 20 px on the left and 30 on the right.
            bm = Bitmap.createBitmap(drawable.getIntrinsicWidth()+50, drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(20, 0, drawable.getIntrinsicWidth()+20, canvas.getHeight());
        drawable.draw(canvas);

        Drawable upDrawable = new BitmapDrawable(activity.getResources(), bm);

        // API 18 and later set the indicator directly; ICS through API 17 take the first child of
        // the home view's parent as the up ImageView; older versions look it up by the "id/up"
        // resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            activity.getActionBar().setHomeAsUpIndicator(upDrawable);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Seek for the hidden ImageView
            ViewGroup actionBarView = (ViewGroup) activity.findViewById(android.R.id.home).getParent();
            final ImageView upView = (ImageView) actionBarView.getChildAt(0);
            upView.setImageDrawable(upDrawable);
        } else {
            final ImageView upView = (ImageView) activity.findViewById(MainActivity.ResourceNamed("id/up"));
            upView.setImageDrawable(upDrawable);
        }
    }

    public static String formatDist(float meters) {
        if (meters < 1000) {
            // Adding 5 and rounding always moves up to the next multiple of ten; example: 123
            // gives round(12.8)=13, so "130m", 120 also gives "130m", and 995 gives "1000m".
            double roundedDist = Math.round((meters + 5) / 10.0) * 10.0;
            return (int)roundedDist + "m";
        } else if (meters < 10000) {
            // Distances from 1000 to 9999 m show one decimal; example: 2345 gives "2.3km".
            return formatDec(meters / 1000, 1) + "km";
        }
        else {
            // Truncates; example: 12800 gives "12km".
            return (int)(meters / 1000) + "km";
        }
    }

    static String formatDec(float val, int dec) {
        int factor = (int)Math.pow(10 , dec);

        int front = (int)(val);
        // The fraction digits are truncated, not rounded; example: val 2.345 with dec 1 gives
        // factor 10, front 2 and back 23 % 10 = 3, so "2.3".
        int back = (int)Math.abs(val * (factor)) % factor;

        return front + "." + back;
    }
}
