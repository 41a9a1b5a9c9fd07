/*
 * Starts the app process: it sets up ACRA crash reporting, then builds one instance of each
 * service and monitor and publishes it through ServicesHolder. Eleven of those instances are then
 * added to MonitorsManager, which is registered once the list is complete. StoreTransactionService
 * and RequestIdGenerator are only stored in the holder. onTerminate undoes this, unregistering the
 * monitors before the holder is emptied. Two static helpers let other code end the process after a
 * short delay and read a version string.
 */
package com.welvotra.dairyqueen.mydq;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor;
import com.welvotra.dairyqueen.mydq.monitor.AdImageMonitor;
import com.welvotra.dairyqueen.mydq.monitor.CheckOutMonitor;
import com.welvotra.dairyqueen.mydq.monitor.FavoriteStoreMonitor;
import com.welvotra.dairyqueen.mydq.monitor.KouponMediaMonitor;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.MessagingV2Monitor;
import com.welvotra.dairyqueen.mydq.monitor.MonitorsManager;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.monitor.SessionMonitor;
import com.welvotra.dairyqueen.mydq.monitor.StoreMonitor;
import com.welvotra.dairyqueen.mydq.monitor.StoreTransactionService;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.service.RequestIdGenerator;
import com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader;
import com.welvotra.dairyqueen.mydq.tools.AsyncTaskHelper;
import com.welvotra.dairyqueen.mydq.tools.adimage.BucketHelper;
import com.dradelio.libdroid.core.AbstractApplication;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.network.SimpleImageCache;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA settings read by ACRA.init: in NOTIFICATION mode a crash raises a status-bar notification
 * that leads to a dialog, with every shown text taken from the string resources named here.
 */
@ReportsCrashes(
        mailTo = "crash.reports@mail.example",
        formKey = "",
        mode = ReportingInteractionMode.NOTIFICATION,
        resToastText = R.string.crash_toast_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast
)
public class DqCustomerApplication extends AbstractApplication {
    @Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        // Runs after ACRA.init so that failures during the base class start-up and the rest of
        // this method are already reported.
        super.onCreate();

        AsyncTaskHelper.initAsyncTask();

        // Attaches the version from CoreSettings to every later crash report as the custom field
        // "version".
        ACRA.getErrorReporter().putCustomData("version",
                CoreSettings.getVersion());

        // Every instance is placed in ServicesHolder before the addMonitor calls below, because
        // those calls read the instances back through the holder's getters and would otherwise
        // pass null.
        ServicesHolder.setStoreTransactionService(new StoreTransactionService());
        ServicesHolder.setMessagingMonitor(new MessagingV2Monitor());
        ServicesHolder.setLocationMonitor(new LocationMonitor());
        ServicesHolder.setRewardMonitor(new RewardMonitor());
        ServicesHolder.setSessionMonitor(new SessionMonitor());
        ServicesHolder.setRequestIdGenerator(new RequestIdGenerator());
        // StoreMonitor is the only monitor built with MonitorsManager's handler, so it must be
        // created after MonitorsManager.INSTANCE is available.
        ServicesHolder.setStoreMonitor(new StoreMonitor(MonitorsManager.INSTANCE.getMonitorHandler()));
        ServicesHolder.setKouponMediaMonitor(new KouponMediaMonitor());
        ServicesHolder.setWalletMonitor(new WalletMonitor());
        ServicesHolder.setActiveActivityMonitor(new ActiveActivityMonitor());
        ServicesHolder.setFavoriteStoreMonitor(new FavoriteStoreMonitor());
        ServicesHolder.setCheckOutMonitor(new CheckOutMonitor());
        ServicesHolder.setAdImageMonitor(new AdImageMonitor());
        BucketHelper.hideAdImages();

        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getCheckOutMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getRewardMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getMessagingMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getLocationMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getSessionMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getStoreMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getKouponMediaMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getActiveActivityMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getWalletMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getFavoriteStoreMonitor());
        MonitorsManager.INSTANCE.addMonitor(ServicesHolder.getAdImageMonitor());
        // Called once, only after all eleven monitors have been added.
        MonitorsManager.INSTANCE.register();

        // The image cache size comes from an integer resource, so it can be changed without
        // touching code.
        AsyncImageLoader.setCache(new SimpleImageCache(getResources().getInteger(R.integer.asyncImageLoaderCacheSize)));
    }

    @Override
    public void onTerminate() {
        // Monitors are unregistered before the holder is cleared, while their references are still
        // set.
        MonitorsManager.INSTANCE.unregister();
        ServicesHolder.clear();
        super.onTerminate();
    }

    public static void exit() {
        // new Handler() binds to the calling thread's Looper, so exit must be called from a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The process is killed from the posted task, so exit returns at once and the
                // caller keeps running for about 500 ms.
                System.exit(0);
            }
        }, 500); // Exit the process after 500 ms.
    }

    /**
     * Returns "versionName.versionCode", so name "2.4" with code 57 gives "2.4.57"; any exception
     * leaves the empty string.
     */
    public static String getVersionName() {
        String versionInfo = "";
        try {
            Context context = AppContextHolder.getAppContext();
            PackageManager pkgManager = context.getPackageManager();
            String versionName = pkgManager.getPackageInfo(
                    context.getPackageName(), 0).versionName;
            int buildNumber = pkgManager.getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            versionInfo = String.format("%s.%d", versionName, buildNumber);
        } catch (Exception e) {
            // The version stays empty when the package info is unavailable.
        }
        return versionInfo;
    }
}
