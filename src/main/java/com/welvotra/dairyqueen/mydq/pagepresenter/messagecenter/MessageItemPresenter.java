/*
 * Presents one message row: its text, its attachment image or a default inbox image, and a delete
 * area beside the content in a horizontal scroller. The content width is the screen width minus 16
 * dp on each side, so the content fills the visible row. Tapping delete scrolls the row back left,
 * locks scrolling and, 300 ms later, runs this object as a Runnable that unlocks scrolling and
 * tells the delegate. Both the bound view and the delegate are held weakly, so every view lookup
 * and delegate call first checks that the reference is still present.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.messagecenter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.message.Message;
import com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader;
import com.welvotra.dairyqueen.mydq.widget.LockableHorizontalScrollView;
import com.dradelio.libdroid.presenter.ItemPresenter;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.tools.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Message item presenter.
 */
public class MessageItemPresenter extends ItemPresenter implements View.OnClickListener, Runnable {

    private static final int DEFAULT_PADDING = 16;

    private final Message message;
    private final WeakReference<Delegate> delegate;
    private WeakReference<View> holderReference;
    private final int itemWidth;

    public MessageItemPresenter(Context ctx, Message message, Delegate delegate) {
	super(ctx, R.layout.list_message);
	this.message = message;
	this.delegate = new WeakReference<MessageItemPresenter.Delegate>(delegate);
	// The context must be an Activity, or this cast throws. If 16 dp converts to 48 px, a 1080 px
	// display gives 1080 - 96 = 984 px.
	this.itemWidth = ((Activity)getContext()).getWindowManager()
		.getDefaultDisplay().getWidth() - DpVisitor.toPixels(DEFAULT_PADDING) * 2;
    }

    public Date getMessageTime() {
        return message.getReceived();
    }

    @Override
    protected void initView(View view) {
	final TextView txtTitle =
		(TextView) view.findViewWithTag("txtTitle");
	final LinearLayout lytContent =
		(LinearLayout) view.findViewWithTag("lytContent");
	final LockableHorizontalScrollView scrHolder =
		(LockableHorizontalScrollView) view.findViewWithTag("scrHolder");
	final LinearLayout lytDelete =
		(LinearLayout) view.findViewWithTag("lytDelete");
	final ImageView imgImage = (ImageView) view.findViewWithTag("imgImage");

	lytContent.getLayoutParams().width = itemWidth;

	txtTitle.setText(message.getText());
	// The view is held weakly so a recycled row is not kept alive. The tag getters return null
	// once it is gone.
	holderReference = new WeakReference<View>(view);
	// The row view may be reused while scrolled to the delete area, so each bind starts from the
	// content side.
	scrHolder.scrollTo(0, 0);
	lytDelete.setOnClickListener(this);
	imgImage.setOnClickListener(this);

	if (hasImage()) {
	    AsyncImageLoader.load(getAttachment(), imgImage);
	} else {
	    imgImage.setImageResource(R.drawable.img_inbox_default);
	}
    }

    private View getWeakRefViewByTag(String tag) {
	if (holderReference != null) {
	    final View view = holderReference.get();
	    if (view != null) {
		return view.findViewWithTag(tag);
	    }
	}
	return null;
    }

    private ImageView getImgImage() {
	return (ImageView) getWeakRefViewByTag("imgImage");
    }

    private LinearLayout getLytDelete() {
	return (LinearLayout) getWeakRefViewByTag("lytDelete");
    }

    private LockableHorizontalScrollView getScrHolder() {
	return (LockableHorizontalScrollView) getWeakRefViewByTag("scrHolder");
    }

    @Override
    public void run() {
	final LockableHorizontalScrollView scrHolder = getScrHolder();
	if (scrHolder != null) {
	    scrHolder.setScrollingEnabled(true);
	}
	if (delegate != null && delegate.get() != null) {
	    delegate.get().onDeleteClicked(this);
	}
    }

    @Override
    public void onClick(View v) {
	// Taps are matched against children of the view this item last bound. If that view is gone,
	// neither branch fires.
	if (v == getLytDelete()) {
	    onDeleteClicked();

	} else if (v == getImgImage()) {
	    onImageClicked();

	}
    }

    private void onDeleteClicked() {
	final LockableHorizontalScrollView scrHolder = getScrHolder();
	if (scrHolder != null) {
	    scrHolder.setScrollingEnabled(false);
	    scrHolder.fullScroll(View.FOCUS_LEFT);
	    // The 300 ms delay lets the scroll back finish before run asks the delegate to remove the
	    // row. If the scroller cannot be found, no delete happens.
	    scrHolder.postDelayed(this, 300);
	}
    }

    private void onImageClicked() {
        if (delegate != null && delegate.get() != null) {
            delegate.get().onImageClicked(this);
        }
    }

    public String getAttachment() {
	return message.getAttachment();
    }

    public boolean hasImage() {
	return message != null && !StringUtils.isEmpty(message.getAttachment());
    }

    public String getText() {
	return message != null ? message.getText() : "";
    }

    public Message getChatMessage() {
	return message;
    }

    /**
     * Receives row actions. The list presenter implements it and is referenced only weakly from
     * each row.
     */
    public static interface Delegate {
	public void onDeleteClicked(MessageItemPresenter item);
	public void onImageClicked(MessageItemPresenter item);
    }
}
