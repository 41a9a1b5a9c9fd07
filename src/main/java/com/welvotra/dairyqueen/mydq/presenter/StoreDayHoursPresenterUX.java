/*
 * Inflates one row of a store's opening hours and fills its two labels, the day and that day's
 * hours, from the constructor arguments. The texts are set once, and no method changes them
 * afterward.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

//-------------------------------------------------------------------------------------------------
public class StoreDayHoursPresenterUX extends Presenter {

	//---------------------------------------------------------------------------------------------
	// Ui.

	@UiField
	private TextView txtDay;
	
	@UiField
	private TextView txtDayHours;
	
	//---------------------------------------------------------------------------------------------
	// Constructors.
	
	public StoreDayHoursPresenterUX(Context context, String day, String dayHours) {
		super(context, R.layout.presenter_store_day_hours_ux);

		// Both strings are shown exactly as passed, so any formatting of the day name or hours is
		// up to the caller.
		txtDay.setText(day);
		txtDayHours.setText(dayHours);
	}

}
//-------------------------------------------------------------------------------------------------
