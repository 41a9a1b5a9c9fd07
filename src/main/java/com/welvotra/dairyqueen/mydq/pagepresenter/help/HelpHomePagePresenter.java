/*
 * Builds the help center list page. Six HelpItemPresenter rows are created as fields, added in
 * display order to one adapter, and registered as a single section whose click listener sends each
 * row to its own private handler. The handlers open another activity (welcome tour, privacy
 * policy, terms of use), push the FAQ page, open the app's store listing, or open an email
 * chooser, and some of them send analytics events. Leaving the page sends a closed-help-center
 * event.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.help;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.TermsActivity;
import com.welvotra.dairyqueen.mydq.activities.WelcomeTourActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.itempresenter.HelpItemPresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.help.faq.FaqHomePagePresenter;
import com.dradelio.libdroid.presenter.ListPresenter;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;
import com.dradelio.libdroid.widget.listview.PresenterListClickListener;

public class HelpHomePagePresenter extends ListPresenter {
    private static final String TAG = HelpHomePagePresenter.class.getSimpleName();

    private static final String FEEDBACK_EMAIL = "feedback@support.example";

    /**
     * Holds the rows in the order they are added in the constructor; that order is the order shown
     * on screen.
     */
    private final PresenterListAdapter<HelpItemPresenter> items = new PresenterListAdapter<HelpItemPresenter>();

    /**
     * Field initializers run after the ListPresenter constructor returns and before the
     * constructor body, so each row already exists when the body adds it to items.
     */
    private final HelpItemPresenter faqItem = new HelpItemPresenter(getContext(), getString(R.string.help_faqs));
    private final HelpItemPresenter rateItem =
            new HelpItemPresenter(getContext(), getString(R.string.help_rate));
    private final HelpItemPresenter welcomeTourItem =
            new HelpItemPresenter(getContext(), getString(R.string.help_welcomeTour));
    private final HelpItemPresenter feedbackItem =
            new HelpItemPresenter(getContext(), getString(R.string.help_appFeedback));
    private final HelpItemPresenter privacyPolicyItem =
            new HelpItemPresenter(getContext(), getString(R.string.privacy_title));
    private final HelpItemPresenter termsItem =
            new HelpItemPresenter(getContext(), getString(R.string.help_termOfUse));

    public HelpHomePagePresenter(Context context) {
        super(context, R.layout.page_help_home);
        items.add(faqItem);
        items.add(rateItem);
        items.add(welcomeTourItem);
        items.add(feedbackItem);
        items.add(privacyPolicyItem);
        items.add(termsItem);

        // The listener is built on the same adapter, so any row added to items also needs a branch
        // in onSelection, or selecting it does nothing.
        addSection(items, new PresenterListClickListener<HelpItemPresenter>(items) {

            @Override
            public void onSelection(HelpItemPresenter item, View view) {
                // Rows are matched by reference, not by title, so two rows with the same text
                // still reach different handlers.
                if (item == faqItem) {
                    onFaqClicked();
                } else if (item == privacyPolicyItem) {
                    onPrivacyClicked();
                } else if (item == feedbackItem) {
                    onFeedbackClicked();
                } else if (item == rateItem) {
                    onRateClicked();
                } else if (item == welcomeTourItem) {
                    onWelcomeTourClicked();
                } else if (item == termsItem) {
                    onTermOfUseClicked();
                }

            }

        });
    }

    private void onWelcomeTourClicked() {
        Intent intent = new Intent(getParentActivity(), WelcomeTourActivity.class);
        startActivity(intent);
    }

    private void onRateClicked() {
        final String APP_PNAME = getContext().getPackageName();
        // Marks the user as having rated the app
        AppSettings.setLaunchCount(-2);
        // The launch count is set before this call, so it keeps its new value even when no app can
        // open the store link.
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + APP_PNAME)));
        } catch (ActivityNotFoundException anfe) {
            Log.e(TAG, anfe.getMessage());
            // Reached only when no installed app handles the market: scheme; the user sees an
            // error dialog instead.
            Dialogs.showError(getContext(), R.string.help_appFeedbackError);
        }
    }

    private void onPrivacyClicked() {
        TermsActivity.showForResult(getParentActivity(), "file:///android_asset/privacy_policy.html", true);
    }

    private void onTermOfUseClicked() {
        TermsActivity.showForResult(getParentActivity(), "file:///android_asset/terms_of_use.html", true);
    }

    private void onFaqClicked() {
        // The FAQ page is pushed onto this presenter's page stack rather than started as an
        // activity; the analytics event is sent after the push.
        pushPage(new FaqHomePagePresenter(getContext()));
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLICKED_FAQ_MENU).send();
    }

    private void onFeedbackClicked() {
        // ACTION_SENDTO with a mailto: URI limits the handlers to apps that can send email.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + FEEDBACK_EMAIL));
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLICKED_APP_FEEDBACK).send();

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_feedbackSubject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.help_feedbackText));
        // The chooser lets the user pick an email app each time instead of using a default.
        startActivity(Intent.createChooser(intent, getString(R.string.help_sendEmail)));
    }

    @Override
    public void aboutToLeave() {
        // The parent class handles leaving first; the analytics event is sent after it returns.
        super.aboutToLeave();
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLOSED_HELP_CENTER).send();
    }
}
