/*
 * Runs the third registration step, which shows an ad banner and a message and lets the user opt
 * in to SMS ("notify me") or skip. Both choices log in with the email and password from the shared
 * RegistrationContext. On success the page stores the token, user and credentials, then passes a
 * continuation to ErrorHandler.handleWarnings. That continuation sets the SMS preference on the
 * server if chosen, reloads preferences, refreshes the offer list and finishes the parent activity
 * with RESULT_OK. The isSMSEnabled field carries the user's choice through this chain of
 * callbacks. A failed login or preferences fetch shows a generic error dialog.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.registration;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.RegistrationActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.model.gateway.PreferencesData;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.welvotra.dairyqueen.mydq.model.type.ImageType;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.AdImagePresenter;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.PreferencesFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.PreferencesVisitor;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

import java.util.TimeZone;

public class StayInformedPage extends PagePresenter
		implements HasPageTitle, View.OnClickListener {

	/**
	 * Lower bound for the scroll view height; SCROLL_ALIGNMENT_DP is taken off the frame height.
	 */
	private static final int MIN_HEIGHT_DP = 60;
	private static final int SCROLL_ALIGNMENT_DP = 2;

	@UiField
	private FrameLayout frmBanner;
	@UiField
	private FrameLayout frmMessage;
	@UiField
	private ScrollView scrMessage;

	@UiField
	private TextView txtNoThanks;
	@UiField
	private Button btnNotifyMe;

	/**
	 * The field initializer runs right after the super constructor call, so getContext is already
	 * usable and the view exists before the constructor adds it to frmBanner.
	 */
	private final AdImagePresenter adImagePresenter
	= new AdImagePresenter(getContext(), ImageType.STAY_INFORMED);

	private boolean isSMSEnabled = false;

	private final RegistrationContext ctx;

	public StayInformedPage(final RegistrationContext ctx) {
		super(ctx.getContext(), R.layout.page_stay_informed);

		this.ctx = ctx;

		// Setup banner image.
		frmBanner.addView(adImagePresenter.getView());

		// Setup the scroll view.
		frmMessage.post(new Runnable() {
			@Override
			public void run() {
				// Posted so that it runs after layout, when frmMessage has a measured height;
				// inside the constructor that height would still be 0.
				setupScrollView();
			}
		});

		// Setup listeners.
		btnNotifyMe.setOnClickListener(this);
		txtNoThanks.setOnClickListener(this);
	}

	@Override
	public String getPageTitle() {
		return getString(R.string.createAccountActivity_stayInformed);
	}

	/**
	 * Makes the scroll view as tall as max(frame height − toPixels(2), toPixels(60)). With
	 * toPixels giving 4 and 120, a 300-pixel frame yields 296 and a 100-pixel frame yields 120.
	 */
	private void setupScrollView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				Math.max(
						frmMessage.getHeight() - DpVisitor.toPixels(SCROLL_ALIGNMENT_DP),
						DpVisitor.toPixels(MIN_HEIGHT_DP)));

		scrMessage.setLayoutParams(lp);
	}

	@Override
	public void onClick(final View v) {
		if (v == btnNotifyMe) {
			onNotifyMeClicked();
		} else if (v == txtNoThanks) {
			onNoThanksClicked();
		}
	}

	private void onNoThanksClicked() {
		autoLogin();
	}

	private void onNotifyMeClicked() {
		// Set before the login starts, so every later callback in the chain reads the choice.
		isSMSEnabled = true;
		autoLogin();
	}

	/**
	 * Auto-login.
	 */
	private void autoLogin() {

		final TimeZone timezone = TimeZone.getDefault();
		final String login = ctx.getEmailAddress();
		final String password = ctx.getPassword();
		// placeId holds the default time zone id, or an empty string when there is none.
		final String placeId = (timezone != null ? timezone.getID() : "");

		SubscriberFacade
				.login(login, password, placeId,
						new DqOperationCallback<LoginResponse>(getContext()) {
							@Override
							protected void onResponse(
									final LoginResponse response) {
								if (response != null && response.isOk()) {
									UserSettings.setToken(response.getData()
											.getToken());
									UserSettings.setMessagingToken(response
											.getData().getMessagingToken());
									UserSettings.setUser(response.getData()
											.getUser());
									UserSettings.setLogin(login);
									UserSettings.setPassword(password);
									// The choice is stored locally before any server update is
									// tried.
									AppSettings.setReceiveSMS(isSMSEnabled);
									AppSettings.setLastUserId(response
											.getData().getUser().getId());

									// The rest of the chain is wrapped in this Runnable, which is
									// handed to ErrorHandler.handleWarnings together with the
									// response.
									final Runnable runnable = new Runnable() {
										@Override
										public void run() {
											UpdateSmsSettings(response
													.getData());
											EventBus.fire("event_login");
										}
									};

									// Handle warnings, if any.
									ErrorHandler.handleWarnings(getContext(),
											response, runnable);

								} else {
									// Handle errors.
									Dialogs.showError(
											getContext(),
											getString(R.string.networkRequest_genericError));
								}
							}
						});
	}

	/**
	 * Sends an update only when SMS was chosen, with receive SMS set to true and every other field
	 * null. refreshPreferences follows either way, even when the update is not ok, while the SMS
	 * analytics event is sent only on an ok update.
	 */
	private void UpdateSmsSettings(final LoginResponse.LoginData data) {

		if (isSMSEnabled) {
			PreferencesFacade
					.update(
							data.getToken(), null, null,
							isSMSEnabled, null, null, null, null,
							null, null, null, null, null, null,
							new DqOperationCallback<PreferencesResponse>() {
								@Override
								protected void onResponse(
										final PreferencesResponse response) {
									if (response.isOk()) {

										sendSmsAnalytics(data.getUser());
									}

									refreshPreferences();
								}
							});
		} else {
			refreshPreferences();
		}
	}

	private void refreshPreferences() {
		PreferencesFacade
				.get(UserSettings.getToken(),
						new DqOperationCallback<PreferencesResponse>(
								getContext()) {
							@Override
							protected void onResponse(
									final PreferencesResponse response) {
								// A null or failed fetch stops the chain with an error dialog, and
								// the activity is not finished.
								if (response != null && response.isOk()) {

									final PreferencesData data = response
											.getData();
									if (data != null) {
										// The local choice overrides the fetched value, so stored
										// preferences reflect it even if the server update failed.
										data.setReceiveSms(isSMSEnabled);
										PreferencesVisitor
												.updatePreferences(data);
									}

									RewardMonitor
											.updateOfferList(
													getContext(),
													new Runnable() {
														@Override
														public void run() {
															// A guest's sign-up (register only) has no caller to take the result.
															if (getParentActivity().getIntent().getBooleanExtra(RegistrationActivity.EXTRA_REGISTER_ONLY, false)) {
																DashboardActivity.show(getContext());
															}
															// The result is set on every path, including the
															// register-only case that also opened the dashboard.
															getParentActivity()
																	.setResult(Activity.RESULT_OK);
															finishParentActivity();
														}
													});
								} else {
									Dialogs.showError(
											getContext(),
											getString(R.string.networkRequest_genericError));
								}
							}
						});
	}

	/**
	 * Records the SMS opt-in that follows the disable event sent at the end of the previous
	 * registration step.
	 */
	private void sendSmsAnalytics(final User user) {

		AnalyticsUtils
				.createEvent(
						AnalyticsTypes.EventType.UPDATED_SMS_SUBSCRIPTION,
						user.getId())
				.addProperty(
						AnalyticsTypes.EventPropertyValue.UPDATED_SMS_SUBSCRIPTION_ENABLE)
				.addProperty(
						AnalyticsTypes.EventPropertyValue.UPDATED_SMS_SUBSCRIPTION_USING_REGISTRATION)
				.send();
	}

	@Override
	public void aboutToEnter() {
		super.aboutToEnter();

		// Forwards each page lifecycle call to the banner presenter, after the superclass handles
		// it.
		adImagePresenter.aboutToEnter();
	}

	@Override
	public void aboutToLeave() {
		super.aboutToLeave();

		adImagePresenter.aboutToLeave();
	}

}
