package com.welvotra.dairyqueen.mydq.presenter.drawer;

import android.widget.AdapterView;

import com.dradelio.libdroid.activity.ActivityResultObserver;
import com.dradelio.libdroid.trait.HasNavigation;

public interface DrawerPresenter extends ActivityResultObserver, HasNavigation {

    void onShow();

    void setUnreadMessageNumber(int unreadMessageNumber);

    void aboutToEnter();

    void aboutToLeave();

    void onProfilePictureUpdated();

    void onProfileUpdated();

    void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

}
