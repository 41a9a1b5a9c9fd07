/*
 * Offers a two-button toggle that selects either a 5-spoon or a 10-spoon filter. Exactly one
 * button is selected at any time, starting with 5. Tapping the unselected button swaps the
 * selection and notifies the delegate, while tapping the selected one does nothing. The callback
 * carries no value, so the delegate reads the choice back through getLevel.
 */
package com.welvotra.dairyqueen.mydq.presenter.rewards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

public class RewardsFilterButtonsPresenter extends PagePresenter implements View.OnClickListener {
	private static final String TAG = RewardsFilterButtonsPresenter.class.getSimpleName();

    // ///////////////////////////////////////////////////////////////////////
	// INTERFACES
	// ///////////////////////////////////////////////////////////////////////

	public interface Delegate {
		public void onFilterClicked();
	}

	@UiField
	private TextView btn5Spoons;
	@UiField
	private TextView btn10Spoons;

	private final Delegate delegate;

	public RewardsFilterButtonsPresenter(Context context, Delegate delegate) {
		super(context, R.layout.page_spoon_filter_buttons);

		btn5Spoons.setOnClickListener(this);
		btn10Spoons.setOnClickListener(this);

		// Initial state: the 5-spoon filter is active, so getLevel returns 5 until the user
		// switches.
		btn5Spoons.setSelected(true);
		btn10Spoons.setSelected(false);

		this.delegate = delegate;
	}

	@Override
	public void onClick(View v) {

		if (v == btn5Spoons) {

			on5SpoonsClicked();

		} else if (v == btn10Spoons) {

			on10SpoonsClicked();

		}
	}

	private void on5SpoonsClicked() {

		// The guard keeps repeated taps on the active button from firing onFilterClicked again.
		if (!btn5Spoons.isSelected()) {
			btn10Spoons.setSelected(false);
			btn5Spoons.setSelected(true);

			onFilterClicked();
		}
	}

	private void on10SpoonsClicked() {

		if (!btn10Spoons.isSelected()) {
			btn5Spoons.setSelected(false);
			btn10Spoons.setSelected(true);

			onFilterClicked();
		}
	}

	/**
	 * Any state other than 5 being selected reports 10. Because the click handlers keep exactly
	 * one button selected, this maps the selection directly to a level.
	 */
	public int getLevel() {

		if (btn5Spoons.isSelected()) {
			return 5;
		}

		return 10;
	}

	private void onFilterClicked() {

		if (delegate != null) {
			delegate.onFilterClicked();
		}
	}


}
