/*
 * Builds round profile images: each source bitmap, decoded from a resource or passed in, is
 * centre-cropped to a square, masked to an oval the size of the frame drawable, and has the frame
 * painted on top. A separate helper decodes a resource at reduced resolution by measuring it first
 * and then decoding with a sample size.
 */
package com.welvotra.dairyqueen.mydq.visitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader;
import com.welvotra.dairyqueen.mydq.tools.DrawableTools;

/**
 * Helper class for bitmap decoding and profile photo framing.
 */
public class BitmapVisitor {

    /**
     * Decodes the resource at full size and hands it to the bitmap overload below.
     */
    public static Bitmap createRoundedBitmap(Context context, int drawableResId, int frameResId) {
        return createRoundedBitmap(context,
                BitmapFactory.decodeResource(context.getResources(), drawableResId), frameResId);
    }

    /**
     * The source is cropped to its centred square, cut to a circle the size of the frame drawable,
     * and the frame is drawn over it.
     */
    public static Bitmap createRoundedBitmap(Context context, Bitmap source, int frameResId) {
        Drawable frame = DrawableTools.getDrawable(context, frameResId);
        // A drawable without an intrinsic size reports -1, so the output then takes the source's
        // size instead.
        int width = frame.getIntrinsicWidth() > 0 ? frame.getIntrinsicWidth() : source.getWidth();
        int height = frame.getIntrinsicHeight() > 0 ? frame.getIntrinsicHeight() : source.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The opaque oval acts as the mask: SRC_IN below keeps source pixels only where it was
        // drawn, and leaves the corners transparent.
        canvas.drawOval(new RectF(0, 0, width, height), paint);

        // Centred square crop, e.g. a 200x100 source gives side 100, left 50, top 0.
        int side = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - side) / 2;
        int top = (source.getHeight() - side) / 2;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The square is scaled to the whole output, so a frame that is not square stretches the
        // circle into an ellipse.
        canvas.drawBitmap(source, new Rect(left, top, left + side, top + side),
                new Rect(0, 0, width, height), paint);

        // The frame is drawn last and with its own paint, so it sits over the masked photo rather
        // than being clipped by it.
        frame.setBounds(0, 0, width, height);
        frame.draw(canvas);
        return result;
    }

    /**
     * Decodes the resource at the largest power-of-two reduction that still covers the required
     * size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId,
            int requiredWidth, int requiredHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the dimensions into outWidth and outHeight and does not allocate
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        options.inSampleSize = AsyncImageLoader.calculateInSampleSize(options.outWidth,
                options.outHeight, requiredWidth, requiredHeight);
        // Must be reset, or the second decode would return bounds again instead of a bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }
}
