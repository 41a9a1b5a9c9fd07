/*
 * Shows one page of a welcome tour and animates it as the pager slides. The constructor wires the
 * left and right tap panels to the Delegate only where a neighbouring page exists, and sizes the
 * page image to the screen width. transformPage gives the page a parallax shift and a sliding
 * shadow, using nineoldandroids proxies on platforms that need them. onDestroy detaches and
 * recycles the decoded bitmap.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.tour;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.visitor.BitmapVisitor;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.dradelio.libdroid.presenter.UiField;

public class WelcomeTourPagePresenter extends AbstractTourPagePresenter implements View.OnClickListener {

    private static final String TAG = WelcomeTourPagePresenter.class.getSimpleName();

    @UiField
    private FrameLayout frmTransformer;
    @UiField
    private View viwLeftPanel;
    @UiField
    private View viwRightPanel;
    @UiField
    private ImageView imgContent;
    @UiField
    private View viwLeftShadow;

    /**
     * Zero-based position of this page in the tour; it decides which tap panels are active and is
     * reported back to the Delegate.
     */
    private final int index;
    private final Delegate delegate;

    /**
     * Parallax factor: the content moves at half the pager's speed as the page leaves to the left.
     */
    private final float speed = 0.5f;
    /**
     * Both proxies are non-null only when AnimatorProxy.NEEDS_PROXY is true, so transformPage
     * tests just transformerProxy to choose between them and the native setTranslationX.
     */
    private final AnimatorProxy transformerProxy;
    private final AnimatorProxy leftShadowProxy;

    public WelcomeTourPagePresenter(
        Context context,
        WelcomeTourPageContent welcomeTourPageContent,
        Delegate delegate) {

        super(context, R.layout.page_welcome_tour);

        this.delegate = delegate;
        this.index = welcomeTourPageContent.getPageIndex();

        // The first page gets no listener on its left panel, so tapping it does nothing.
        if (index > 0) {
            viwLeftPanel.setOnClickListener(this);
        }
        // Likewise the last page (index == pageCount - 1) gets no right-panel listener.
        if (index < welcomeTourPageContent.getPageCount() - 1) {
            viwRightPanel.setOnClickListener(this);
        }
        // An image id of 0 or less means no image, and imgContent keeps its layout size.
        if (welcomeTourPageContent.getImageId() > 0) {
            setImgContent(welcomeTourPageContent.getImageId());
        }

        if (AnimatorProxy.NEEDS_PROXY) {
            transformerProxy = AnimatorProxy.wrap(frmTransformer);
            leftShadowProxy = AnimatorProxy.wrap(viwLeftShadow);
        } else {
            transformerProxy = null;
            leftShadowProxy = null;
        }
    }

    /**
     * Decodes the resource at a size that suits the screen, then resizes imgContent to fill the
     * width between its margins while keeping the image's aspect ratio.
     */
    private void setImgContent(int id) {
        final DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();

        final int DISPLAY_WIDTH = dm.widthPixels;

        final ViewGroup.MarginLayoutParams LAYOUT_PARAMS =
            ((ViewGroup.MarginLayoutParams) imgContent.getLayoutParams());
        // Example: a 1080 px display with 20 px side margins gives MIN_WIDTH = 1040.
        final int MIN_WIDTH =
            DISPLAY_WIDTH - LAYOUT_PARAMS.rightMargin - LAYOUT_PARAMS.leftMargin;
        // The decode target is twice as tall as it is wide.
        final int MIN_HEIGHT = 2 * MIN_WIDTH;

        final Bitmap BITMAP =
            BitmapVisitor.decodeSampledBitmapFromResource(
                this.getContext().getResources(),
                id,
                MIN_WIDTH,
                MIN_HEIGHT);
        imgContent.setImageBitmap(BITMAP);

        final Drawable IMG_CONTENT_DRAWABLE = imgContent.getDrawable();

        // If nothing was set, the layout params are left unchanged.
        if (IMG_CONTENT_DRAWABLE == null) {
            return;
        }

        final int SRC_IMAGE_WIDTH = IMG_CONTENT_DRAWABLE.getIntrinsicWidth();
        final int SRC_IMAGE_HEIGHT = IMG_CONTENT_DRAWABLE.getIntrinsicHeight();

        Log.d(
            TAG,
            "index=" + index + " image: " + SRC_IMAGE_WIDTH + "x" + SRC_IMAGE_HEIGHT +
                "(" + (float) SRC_IMAGE_HEIGHT / (float) SRC_IMAGE_WIDTH + ")" +
                " xdpi:" + dm.xdpi + " ydpi:" + dm.ydpi);

        // The height is scaled to match the width. A 500x1000 image at MIN_WIDTH 1040 gives a
        // height of 1000 * 1040 / 500 = 2080.
        LAYOUT_PARAMS.width = MIN_WIDTH;
        LAYOUT_PARAMS.height =
            (int) ((float) SRC_IMAGE_HEIGHT * MIN_WIDTH / SRC_IMAGE_WIDTH);

        Log.d(
            TAG,
            "index=" + index + " layout: " + LAYOUT_PARAMS.width + "x" + LAYOUT_PARAMS.height +
                "(" + (float) LAYOUT_PARAMS.height / (float) LAYOUT_PARAMS.width + ")");

        imgContent.setLayoutParams(LAYOUT_PARAMS);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(float position) {
        float width = frmTransformer.getWidth();
        float leftShadowWidth = viwLeftShadow.getWidth();

        if (position > -1.0f && position < 0.0f) {
            if (transformerProxy != null) {
                // Example: at position -0.5 with a 1000 px frame, the content shifts right by 0.5
                // * 1000 * 0.5 = 250 px while the page itself moves left.
                transformerProxy.setTranslationX(-position * width * speed);
                // The shadow slides from fully offset (position near 0) to its resting place
                // (position near -1). A 40 px shadow at -0.5 sits at 20 px.
                leftShadowProxy.setTranslationX((position + 1) * leftShadowWidth);
            } else {
                frmTransformer.setTranslationX(-position * width * speed);
                viwLeftShadow.setTranslationX((position + 1) * leftShadowWidth);
            }
            viwLeftShadow.setVisibility(View.VISIBLE);
        } else if (position >= 0.0f) {
            // A centred page or one to the right is reset: no content offset, and the shadow is
            // pushed out by its own width and hidden.
            if (transformerProxy != null) {
                transformerProxy.setTranslationX(0.0f);
                leftShadowProxy.setTranslationX(leftShadowWidth);
            } else {
                frmTransformer.setTranslationX(0.0f);
                viwLeftShadow.setTranslationX(leftShadowWidth);
            }
            viwLeftShadow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The view is cleared before the bitmap is recycled, so it never tries to draw a recycled
        // bitmap.
        Drawable image = imgContent.getDrawable();
        imgContent.setImageDrawable(null);
        recycleDrawable(image);
    }

    /**
     * Only a BitmapDrawable's bitmap is recycled; other drawable types are left alone.
     */
    private void recycleDrawable(final Drawable d) {
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            Bitmap bm = bd.getBitmap();
            bm.recycle();
        }
    }

    /**
     * Each panel reports this page's index, and a null delegate turns taps into no-ops.
     */
    @Override
    public void onClick(View v) {
        if (v == viwLeftPanel) {
            if (delegate != null) {
                delegate.onPreviousClicked(index);
            }
        } else if (v == viwRightPanel) {
            if (delegate != null) {
                delegate.onNextClicked(index);
            }
        }
    }

    /**
     * Implemented by whoever owns the pager, to move to the page before or after the given index.
     */
    public interface Delegate {
        public void onPreviousClicked(int index);

        public void onNextClicked(int index);
    }
}
