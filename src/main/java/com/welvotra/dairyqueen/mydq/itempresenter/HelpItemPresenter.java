/*
 * Shows one fixed text, given at construction, in the txtNote view of a help_item row each time
 * the view is bound.
 */
package com.welvotra.dairyqueen.mydq.itempresenter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.ItemPresenter;

@SuppressWarnings("unused")
public class HelpItemPresenter extends ItemPresenter {

	private static final String TAG = HelpItemPresenter.class.getSimpleName();

	private final String title;

	public HelpItemPresenter(Context context, String title) {
		super(context, R.layout.help_item);
		this.title = title;
	}

	@Override
	protected void initView(View view) {
		TextView txtNote = (TextView) view.findViewWithTag("txtNote");
		// The title is set again on every bind, so a reused view always shows this presenter's
		// text.
		txtNote.setText(title);
	}
}
