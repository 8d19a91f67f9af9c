// Stand-in for Google Maps Android utils' IconGenerator: renders its content view into a Bitmap; no bubble background.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class IconGenerator {
    private View contentView;

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Bitmap makeIcon() {
        // With no content view this gives a blank 1 x 1 bitmap, while the library draws its
        // default bubble.
        int w = 1;
        int h = 1;
        if (contentView != null) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            contentView.measure(spec, spec);
            w = Math.max(1, contentView.getMeasuredWidth());
            h = Math.max(1, contentView.getMeasuredHeight());
            contentView.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (contentView != null) {
            contentView.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
