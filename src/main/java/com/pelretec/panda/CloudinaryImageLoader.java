/*
 * Turns a cloud name, an image path and size or crop attributes into an image-server URL and
 * passes it to Universal Image Loader, whose display, asynchronous load and synchronous load it
 * wraps. Every entry point goes through url(), which reads the server base from
 * PandaConfiguration.
 */
package com.pelretec.panda;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads images from the image server in Cloudinary's URL form,
 * {imageServerUrl}{cloudName}/image/upload/{transformation}/{path}, through Universal Image Loader.
 * Attributes: "kCloudinaryWidthAttributeName" and "kCloudinaryHeightAttributeName" (Integer),
 * "kCloudinaryCropModeAttributeName" (String, e.g. "fill", "lfill", "scale").
 */
public class CloudinaryImageLoader {
    private static final String UPLOAD = "image/upload/";
    private static CloudinaryImageLoader instance;

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static CloudinaryImageLoader getInstance() {
        if (instance == null) {
            instance = new CloudinaryImageLoader();
        }
        return instance;
    }

    public void displayImage(String cloudName, String path, Map<String, Object> attributes, ImageView imageView) {
        displayImage(cloudName, path, attributes, imageView, null);
    }

    public void displayImage(String cloudName, String path, Map<String, Object> attributes, ImageView imageView,
                             DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url(cloudName, path, attributes), imageView, options);
    }

    public void loadImage(String cloudName, String path, Map<String, Object> attributes, ImageLoadingListener listener,
                          DisplayImageOptions options) {
        // The listener receives the result; nothing is bound to a view.
        ImageLoader.getInstance().loadImage(url(cloudName, path, attributes), options, listener);
    }

    public Bitmap loadImageSync(String cloudName, String path, Map<String, Object> attributes, DisplayImageOptions options) {
        // Runs on the calling thread and returns the bitmap directly.
        return ImageLoader.getInstance().loadImageSync(url(cloudName, path, attributes), options);
    }

    /**
     * For example ("ixvedor", "image/upload/v1/harbour.jpg", width 330 and crop "scale") gives
     * {imageServerUrl}ixvedor/image/upload/w_330,c_scale/v1/harbour.jpg. A bare public id gets the
     * same form; an http(s) URL is used as it is. No path gives null, which the image loader
     * shows as an empty image.
     */
    private String url(String cloudName, String path, Map<String, Object> attributes) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Full URLs bypass the server base and the attributes entirely.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // The configured base is concatenated directly with the cloud name, so it needs its
        // trailing slash.
        StringBuilder url = new StringBuilder(PandaConfiguration.getInstance(PandaApplication.getContext()).imageServerUrl);
        url.append(cloudName).append('/').append(UPLOAD);
        List<String> transformation = new ArrayList<String>();
        // Transformations are always written in width, height, crop order; with only height 200
        // the segment is "h_200/", and with no attributes the segment and its slash are left out,
        // giving {imageServerUrl}{cloudName}/image/upload/{path}.
        if (attributes != null) {
            addParameter(transformation, "w_", attributes.get("kCloudinaryWidthAttributeName"));
            addParameter(transformation, "h_", attributes.get("kCloudinaryHeightAttributeName"));
            addParameter(transformation, "c_", attributes.get("kCloudinaryCropModeAttributeName"));
        }
        if (!transformation.isEmpty()) {
            url.append(TextUtils.join(",", transformation)).append('/');
        }
        // Stripping a leading "image/upload/" keeps paths that already carry it from doubling the
        // prefix appended above.
        url.append(path.startsWith(UPLOAD) ? path.substring(UPLOAD.length()) : path);
        return url.toString();
    }

    /**
     * Values are joined to the prefix by string concatenation, so Integer 330 becomes "w_330"; a
     * null value adds nothing.
     */
    private static void addParameter(List<String> transformation, String prefix, Object value) {
        if (value != null) {
            transformation.add(prefix + value);
        }
    }
}
