/*
 * Drives a two-tab message center. Messages whose text contains "valid@favorite" go to the
 * favorite-store tab and the rest go to the general tab. fetchMessages rebuilds both adapters from
 * the messaging monitor and shows only the selected tab's adapter. It also schedules marking
 * everything read after one second. Deleting stages the row in DeletedMessages and slides in an
 * undo bar. Staged rows reach the monitor only on the next delete, Done, leaving the page or an
 * activity pause, and Undo puts them back. Between aboutToEnter and aboutToLeave, bus events
 * trigger refetches, and every list change fires event_message_list_changed.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.messagecenter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.libdroid.tools.EndActionAnimatorListener;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.message.Message;
import com.welvotra.dairyqueen.mydq.monitor.MessagingV2Monitor;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.welvotra.dairyqueen.mydq.widget.PlutoBoldTextView;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.ListPresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageCenterListPresenter extends ListPresenter implements
	EventHandler, MessageItemPresenter.Delegate, View.OnClickListener {

    private static final String TAG = "MessageCenter";

    /** Delay before marking fetched messages as read. */
    private static final int READ_DELAY = 1000;

    @UiField private TextView txtNoMessages;
    @UiField private Button btnUndo, btnDone;
    @UiField private FrameLayout frmUndo;
    @UiField private PlutoBoldTextView tabDqMessages;
    @UiField private PlutoBoldTextView tabFavStoreMessages;
    @UiField private LinearLayout lytLeftTabPointer;
    @UiField private LinearLayout lytRightTabPointer;
    @UiField private DqTextView txtFavStoreAddress;

    private final PresenterListAdapter<MessageItemPresenter> sectionDqMessages = new PresenterListAdapter<MessageItemPresenter>();
    private final PresenterListAdapter<MessageItemPresenter> sectionFavStoreMessages = new PresenterListAdapter<MessageItemPresenter>();

    /**
     * Holds rows whose deletion is staged but not yet sent to the monitor. The ordered list serves
     * undo, and the id set serves fast lookup during refetch.
     */
    private final DeletedMessages deletedMessages;

    /**
     * Tracks the undo bar's target state rather than its animation progress, so show and hide
     * calls are not repeated.
     */
    private boolean isUndoHidden = true;
    private final Handler handler = new Handler();
    private final Runnable readRunnable = new Runnable(){
        @Override
        public void run() {
            markAllAsRead();
        }
    };

    /**
     * Runs as a field initializer, after the superclass constructor and before the constructor
     * body, so the favorite store's address is read only once per presenter.
     */
    private final String msgValidAtText = getMsgValidAtText();

    public MessageCenterListPresenter(Context ctx) {
	super(ctx, R.layout.page_message_center);
	tabDqMessages.setSelected(true);
	tabDqMessages.setOnClickListener(this);
	tabFavStoreMessages.setOnClickListener(this);
	btnDone.setOnClickListener(this);
	btnUndo.setOnClickListener(this);

	// deletedMessages must exist before fetchMessages, because the fetch filters out staged
	// deletions through it.
	deletedMessages = new DeletedMessages();
	fetchMessages();
    }

    @Override
    public void aboutToEnter() {
	EventBus.registerEventHandler("event_message_received", this);
	EventBus.registerEventHandler("event_chat_initialized", this);
	super.aboutToEnter();
    }

    @Override
    public void aboutToLeave() {
	// Sends staged deletions to the monitor before leaving. It also cancels any pending
	// read-marking, so messages are not marked read after the page is gone.
	commitDeleted();
	handler.removeCallbacks(readRunnable);
	EventBus.unregisterEventHandler(this);
	super.aboutToLeave();
    }

    public void onActivityPaused() {
	commitDeleted();
    }

    public void onActivityResumed() {
	sectionDqMessages.refresh();
	sectionFavStoreMessages.refresh();
    }

    @Override
    public void handle(Event event) {
	if (event.is("event_message_received") || event.is("event_chat_initialized")) {
	    fetchMessages();
	}
    }

    /**
     * When no monitor is available, the lists, the read timer and the bus are all left untouched.
     */
    private void fetchMessages() {
	final MessagingV2Monitor monitor = ServicesHolder.getMessagingMonitor();
	if (monitor != null) {
	    final List<Message> messages = monitor.getMessages();
	    sectionDqMessages.clear();
	    sectionFavStoreMessages.clear();
	    for (final Message msg : messages) {
		// Leaving out staged deletions keeps a refetch from showing a deleted row again before it
		// is committed or undone.
		if (msg != null && !deletedMessages.contains(msg)) {
		    final MessageItemPresenter item = new MessageItemPresenter(getContext(), msg, this);
		    if (isFavStoreMessage(msg)) {
			sectionFavStoreMessages.add(item);
		    } else {
			sectionDqMessages.add(item);
		    }
		}
	    }
	    refreshSectionContent();

	    // Restarting the timer on every fetch collapses a burst of events into one markAllAsRead,
	    // run 1000 ms after the last fetch.
	    handler.removeCallbacks(readRunnable);
	    handler.postDelayed(readRunnable, READ_DELAY);

	    EventBus.fire("event_message_list_changed");
	}
    }

    /**
     * Collects rows from both tabs, including the hidden one, and marks each unread message as
     * read. Each one sends a MESSAGE_VIEWED analytics event with its id, its text and whether it
     * has an attachment. event_message_read fires only when at least one message changed.
     */
    private void markAllAsRead() {
	final MessagingV2Monitor messagingMonitor = ServicesHolder.getMessagingMonitor();
	final List<MessageItemPresenter> items = new ArrayList<MessageItemPresenter>();
	boolean updated = false;
	items.addAll(sectionDqMessages.getItems());
	items.addAll(sectionFavStoreMessages.getItems());

	if (items.size() > 0) {
	    for (final MessageItemPresenter item : items) {
		final Message msg = item.getChatMessage();
		if (msg.isUnread() && !deletedMessages.contains(msg)) {
		    messagingMonitor.markAsRead(msg);
		    updated = true;
		    AnalyticsUtils.createEvent(AnalyticsTypes.EventType.MESSAGE_VIEWED, UserSettings.getUser().getId())
			    .addProperty(AnalyticsTypes.EventProperty.MESSAGE_VIEWED_ID, msg.getMessageId())
			    .addProperty(AnalyticsTypes.EventProperty.MESSAGE_VIEWED_MESSAGE, msg.getText())
			    .addProperty(AnalyticsTypes.EventProperty.MESSAGE_VIEWED_ATTACHMENT, !StringUtils.isEmpty(msg.getAttachment()))
			    .addProperty(AnalyticsTypes.EventPropertyValue.MESSAGE_VIEWED_FROM_MESSAGING_PLATFORM)
				.send();
		}
	    }
	    if (updated) {
		EventBus.fire("event_message_read");
	    }
	}
    }

    @Override
    public void onDeleteClicked(MessageItemPresenter item) {
	removeMessage(item);
    }

    @Override
    public void onImageClicked(MessageItemPresenter item) {
	if (item != null && isFavStoreMessage(item.getChatMessage())) {
	    DashboardActivity.showFavStoreOffers(getContext());
	} else {
	    DashboardActivity.showOffers(getContext());
	}
    }

    /**
     * commit empties the staged list only when the monitor exists, so refreshUndoUi then hides the
     * bar. Otherwise the bar stays up.
     */
    private void commitDeleted() {
	if (deletedMessages.updated()) {
	    deletedMessages.commit();
	    refreshUndoUi();
	}
    }

    private void removeMessage(MessageItemPresenter item) {
	if (item != null) {
	    // Committing first keeps at most one pending deletion from this path, so Undo restores
	    // only the latest removed row.
	    commitDeleted();    // commit previous changes (if any)
	    deletedMessages.put(item);

	    if (isFavStoreMessage(item.getChatMessage())) {
		sectionFavStoreMessages.remove(item);

	    } else {
		sectionDqMessages.remove(item);
	    }

	    refreshSectionContent();
	    refreshUndoUi();
	    EventBus.fire("event_message_list_changed");
	}
    }

    @Override
    public void onClick(View view) {
	if (view == btnUndo) {
	    onUndoClicked();

	} else if (view == btnDone) {
	    commitDeleted();

	} else if (view == tabDqMessages) {
	    onDqCouponsTabClicked();

	} else if (view == tabFavStoreMessages) {
	    onFavStoreCouponsTabClicked();

	}
    }

    public void onDqCouponsTabClicked() {
	if (!tabDqMessages.isSelected()) {
	    tabDqMessages.setSelected(true);
	    tabFavStoreMessages.setSelected(false);

	    refreshTabsContent();
	}
    }

    public void onFavStoreCouponsTabClicked() {
	if (!tabFavStoreMessages.isSelected()) {
	    tabFavStoreMessages.setSelected(true);
	    tabDqMessages.setSelected(false);

	    refreshTabsContent();
	}
    }

    private void refreshTabsContent() {
	if (tabDqMessages.isSelected()) {
	    lytLeftTabPointer.setVisibility(View.VISIBLE);
	    lytRightTabPointer.setVisibility(View.GONE);
	    txtFavStoreAddress.setText(R.string.messageCenter_magValidAtAny);

	} else {
	    lytLeftTabPointer.setVisibility(View.GONE);
	    lytRightTabPointer.setVisibility(View.VISIBLE);
	    txtFavStoreAddress.setText(msgValidAtText);
	}

	refreshSectionContent();
    }

    private void refreshSectionContent() {
	// Only the selected tab's adapter is attached. The "no messages" text shows when that adapter
	// is empty, even if the other tab has rows.
	removeAllSections();
	if (tabDqMessages.isSelected()) {
	    addSection(sectionDqMessages);
	    txtNoMessages.setVisibility(sectionDqMessages.isEmpty() ? View.VISIBLE : View.GONE);

	} else {
	    addSection(sectionFavStoreMessages);
	    txtNoMessages.setVisibility(sectionFavStoreMessages.isEmpty() ? View.VISIBLE : View.GONE);

	}
    }

    private void onUndoClicked() {
	if (deletedMessages.updated()) {
	    final List<MessageItemPresenter> msgs = deletedMessages.getItems();
	    // A single restored row goes back to its time-ordered slot. Several rows can only come
	    // from a batch put, and they are appended at the end in staged order.
	    if (msgs.size() == 1) {
		final MessageItemPresenter item = msgs.get(0);
		final int position = findMessagePosition(item);
		if (isFavStoreMessage(item.getChatMessage())) {
		    sectionFavStoreMessages.add(position, item);

		} else {
		    sectionDqMessages.add(position, item);

		}

	    } else {
		for (MessageItemPresenter item : msgs) {
		    if (isFavStoreMessage(item.getChatMessage())) {
			sectionFavStoreMessages.add(item);

		    } else {
			sectionDqMessages.add(item);

		    }
		}
	    }
	    deletedMessages.clear();
	    refreshSectionContent();
	    refreshUndoUi();
	    EventBus.fire("event_message_list_changed");
	}
    }

    /**
     * Assumes the list runs newest first and returns the index of the first row that is not newer
     * than the item. For example, times [50, 40, 20] and item time 30 give 2. An empty list gives
     * 0, and a list where every row is newer gives its size.
     */
    private int findMessagePosition(final MessageItemPresenter item) {
        final List<MessageItemPresenter> items;

        if (isFavStoreMessage(item.getChatMessage())) {
            items = sectionFavStoreMessages.getItems();
        } else {
            items = sectionDqMessages.getItems();
        }

        final int count = items.size();
        final long time = item.getMessageTime().getTime();
        boolean found = false;
        int i = 0;
        while (i < count && !found) {
            final MessageItemPresenter currentItem = items.get(i);
            if (currentItem.getMessageTime().getTime() > time) {
                i++;

            } else {
                found = true;
            }
        }
        return i;
    }

    private void refreshUndoUi() {
	if (deletedMessages.updated()) {
	    if (isUndoHidden) {
		// The bar starts one full height below its resting place and slides up to 0 over 300 ms.
		final int height = frmUndo.getHeight();
		isUndoHidden = false;
		ViewHelper.setTranslationY(frmUndo, height);
		frmUndo.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(frmUndo)
			.translationY(0f)
			.setDuration(300)
			.start();
	    }

	} else {
	    if (!isUndoHidden) {
		final int height = frmUndo.getHeight();
		isUndoHidden = true;
		ViewHelper.setTranslationY(frmUndo, 0);
		// Slides the bar down by its height, then hides it and resets the translation so the next
		// show starts from a known state.
		ViewPropertyAnimator.animate(frmUndo)
			.translationY(height)
			.setDuration(300)
			.setListener(new EndActionAnimatorListener(new Runnable() {

			    @Override
			    public void run() {
				// A show may have started while this hide animation ran, and in that case the bar
				// must stay visible.
				if (isUndoHidden) {
				    frmUndo.setVisibility(View.INVISIBLE);
				    ViewHelper.setTranslationY(frmUndo, 0);
				}
			    }
			}))
			.start();

	    }
	}
    }

    /**
     * The store address has each newline and any whitespace after it turned into ", ", so "12 Main
     * St\n  Springfield" becomes "12 Main St, Springfield". With no favorite store set, a "not
     * set" string is shown instead.
     */
    private String getMsgValidAtText() {
	final Store favStore = UserSettings.getFavoriteStore();
	final String text;
	if (favStore != null) {
	    final String favStoreAddress = StoreVisitor.getStoreAddress(favStore);
	    text = getString(R.string.messageCenter_magValidAt,
		    favStoreAddress.replaceAll("\n\\s*", ", "));

	} else {
	    text = getString(R.string.messageCenter_favStoreNotSet);
	}
	return text;
    }

    private boolean isFavStoreMessage(Message msg) {
	// A null message or empty text counts as a general message.
	if (msg != null && !StringUtils.isEmpty(msg.getText())) {
	    return msg.getText().contains("valid@favorite");
	}

	return false;
    }

    private static class DeletedMessages {
	private final List<MessageItemPresenter> msgs = new ArrayList<MessageItemPresenter>();
	private final Set<Long> ids = new HashSet<Long>();

	public boolean updated() {
	    return !msgs.isEmpty();
	}

	public int size() {
	    return msgs.size();
	}

	public void put(MessageItemPresenter item) {
	    // Items whose message or message id is null are not staged, so contains never matches them
	    // and Undo cannot return them.
	    if (item != null && item.getChatMessage() != null
		    && item.getChatMessage().getId() != null) {
		msgs.add(item);
		ids.add(item.getChatMessage().getId());
	    }
	}

	public List<MessageItemPresenter> getItems() {
	    // The returned list is a read-only view of the staged list, so it reflects later changes.
	    return Collections.unmodifiableList(msgs);
	}

	public void put(List<MessageItemPresenter> items) {
	    if (items != null) {
		for (MessageItemPresenter item : items) {
		    put(item);
		}
	    }
	}

	public boolean contains(Message msg) {
	    return msg != null && msg.getId() != null && ids.contains(msg.getId());
	}

	public void clear() {
	    msgs.clear();
	    ids.clear();
	}

	/**
	 * Deletes each staged message through the monitor and then clears both collections. If the
	 * monitor is missing, everything stays staged.
	 */
	public void commit() {
	    if (updated()) {
		final MessagingV2Monitor monitor = ServicesHolder.getMessagingMonitor();
		if (monitor != null) {
		    for (final MessageItemPresenter msg : msgs) {
			monitor.deleteMessage(msg.getChatMessage());
		    }
		    msgs.clear();
		    ids.clear();

		}
	    }
	}
    }
}
