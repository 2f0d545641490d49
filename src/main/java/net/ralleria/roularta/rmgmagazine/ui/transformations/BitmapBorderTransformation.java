/*
 * A Picasso transformation that draws the loaded bitmap onto a larger ARGB_8888 bitmap filled with
 * one colour, leaving a frame borderWidth pixels wide on every side.
 */
package net.ralleria.roularta.rmgmagazine.ui.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Transformation;

import net.ralleria.roularta.rmgmagazine.RMGApplication;

/**
 * Draws a border of the given width and colour around a cover.
 */
public class BitmapBorderTransformation implements Transformation {
    private final int borderWidth;
    private final int colorResource;

    public BitmapBorderTransformation(int borderWidth, int colorResource) {
        this.borderWidth = borderWidth;
        this.colorResource = colorResource;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Example: a 300×400 cover with borderWidth 1 becomes a 302×402 bitmap, with the source
        // drawn at offset (1, 1).
        Bitmap bordered = Bitmap.createBitmap(source.getWidth() + 2 * borderWidth, source.getHeight() + 2 * borderWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bordered);
        // The colour is resolved from its resource id through the application context at transform
        // time.
        canvas.drawColor(ContextCompat.getColor(RMGApplication.getAppContext(), colorResource));
        canvas.drawBitmap(source, borderWidth, borderWidth, null);
        // Picasso requires the source to be recycled when a transformation returns a different
        // bitmap.
        source.recycle();
        return bordered;
    }

    @Override
    public String key() {
        // The key is part of Picasso's cache key, so each pair of width and colour is cached
        // separately.
        return "border(" + borderWidth + "," + colorResource + ")";
    }
}
