/*
 * Shows one tappable row of a wallet action list, with an icon and a label, and reports taps to
 * its delegate.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class WalletActionItemPresenter extends Presenter implements View.OnClickListener {

	public interface Delegate {
		void onItemClicked(WalletActionItemPresenter source);
	}

	@UiField
	private ImageView imgIcon;
	@UiField
	private TextView txtLabel;
	@UiField
	private LinearLayout lytContent;
	@UiField
	private View viwLine;

	private final Delegate delegate;

	public WalletActionItemPresenter(Context context, int iconResId, int labelResId, boolean lastItem, Delegate delegate) {
		super(context, R.layout.presenter_wallet_action_item);

		this.delegate = delegate;

		txtLabel.setText(labelResId);
		imgIcon.setImageResource(iconResId);
		lytContent.setOnClickListener(this);

		// INVISIBLE rather than GONE hides the separator on the last row but keeps its space, so
		// row heights match.
		if (lastItem) {
			viwLine.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// A null delegate is allowed; clicks are then ignored.
		if (v == lytContent && delegate != null) {
			delegate.onItemClicked(this);
		}
	}

}
