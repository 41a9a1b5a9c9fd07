/*
 * Inflates the navigation drawer footer layout and lets the caller fill in its version text
 * through setVersion. The constructor sets no text, so until then the label shows whatever the
 * layout defines.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

//-------------------------------------------------------------------------------------------------
public class NavigationDrawerFooterPresenter extends Presenter {

	//---------------------------------------------------------------------------------------------
	// Ui.
	
	@UiField
	private TextView txtVersion;
	
	//---------------------------------------------------------------------------------------------
	// Constructors.

	public NavigationDrawerFooterPresenter(Context context) {
		super(context, R.layout.presenter_navigation_drawer_footer);
	}
	
	//---------------------------------------------------------------------------------------------
	// Public.
	
	public void setVersion(String version) {
		// The string is shown exactly as given; no formatting is applied here.
		txtVersion.setText(version);
	}

}
//-------------------------------------------------------------------------------------------------
