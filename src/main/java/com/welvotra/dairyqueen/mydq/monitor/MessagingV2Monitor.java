/*
 * Keeps a logged-in user's message inbox in sync by polling the messaging platform while the app
 * is in the foreground. Each received message is stored locally and can raise a system
 * notification and an analytics event. Lifecycle calls and EventBus events go through requestState
 * and handleRequestedState, which run only one start, restart or stop at a time;
 * changeStateCompleteAction clears the in-progress flag and replays any request that arrived
 * meanwhile. Entering START switches polling to Normal, which starts the heartbeat, and each tick
 * lists messages newer than the receiver's last poll time. Reads such as getMessages and
 * getUnreadMessagesCount come from the local datastore, not the network.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.activities.MessageCenterActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.facade.MessageDatastoreFacade;
import com.welvotra.dairyqueen.mydq.datastore.facade.MessageUserDatastoreFacade;
import com.welvotra.dairyqueen.mydq.gcm.GcmMessageNotification;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.model.message.Message;
import com.welvotra.dairyqueen.mydq.model.message.User;
import com.welvotra.dairyqueen.mydq.model.messageV2.Attachment;
import com.welvotra.dairyqueen.mydq.model.messageV2.MessageV2;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GetUserResponse;
import com.welvotra.dairyqueen.mydq.response.ListMessageV2Response;
import com.welvotra.dairyqueen.mydq.serverfacade.MessagingPlatformFacadeV2;
import com.welvotra.dairyqueen.mydq.serverfacade.PushNotificationFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.RetailMessagingFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.UserFacade;
import com.welvotra.dairyqueen.mydq.tools.message.MessageTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.MessagingPlatformV2Visitor;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MessagingV2Monitor implements Monitor, EventHandler {

    private static final String TAG = "MessagingV2Monitor";
    /**
     * 10 * 60 * 1000 = 600000 ms; onMessageReceived compares received times against now minus this
     * gap.
     */
    private static final int FIRST_POLL_READ_MESSAGES_GAP = 10 * 60 * 1000; // on the first poll, messages older than this are stored as read
    /**
     * Intervals are in milliseconds: Eager ticks every 2.5 s and Normal every 16 s; Sleep's 0 is
     * never handed to the heartbeat, because setPollingMode stops it instead.
     */
    private static final int EAGER_POLLING_INTERVAL = 2500;
    private static final int NORMAL_POLLING_INTERVAL = 16000;
    private static final int SLEEP_POLLING_INTERVAL = 0;

    /**
     * START holds only while a receiver user has been resolved by startChat.
     */
    private enum State { START, STOP };

    /**
     * Maps each mode to the heartbeat tick interval; changePollingMode only ever chooses Sleep or
     * Normal.
     */
    private enum PollingMode {
        Sleep(SLEEP_POLLING_INTERVAL),
        Normal(NORMAL_POLLING_INTERVAL),
        Eager(EAGER_POLLING_INTERVAL);

        private final int pollingInterval;

        PollingMode(int pollingInterval) {
            this.pollingInterval = pollingInterval;
        }

        public int getPollingInterval() {
            return pollingInterval;
        }
    }

    /**
     * Starting at Sleep means the first switch to Normal counts as leaving Sleep and so starts the
     * heartbeat.
     */
    private PollingMode pollingMode = PollingMode.Sleep;

    /**
     * The pending request; NONE means nothing is waiting for handleRequestedState.
     */
    private enum RequestedState { NONE, START, RESTART, STOP };

    private final MessageComparator comparator = new MessageComparator();
    /**
     * True from the moment startChat, restartChat or stopChat begins until
     * changeStateCompleteAction runs; while it is set, handleRequestedState leaves the request
     * pending.
     */
    private boolean inProgress = false;
    private State state = State.STOP;
    private RequestedState requestedState = RequestedState.NONE;

    private String messagingToken;
    private User receiver; //is available when state = START
    /**
     * Stays true until a poll gets a non-null response, so messages backfilled right after a start
     * are stored without system notifications.
     */
    private boolean offlineLoading = true;

    /**
     * Set from the value MessageTools.initReceiver returns; while true, onMessageReceived stores
     * only messages within FIRST_POLL_READ_MESSAGES_GAP as unread.
     */
    private boolean firstPoll = false;

    /**
     * Passed as the completion of every state change; inProgress is cleared before the replay,
     * otherwise the replayed handleRequestedState call would be skipped.
     */
    private final Runnable changeStateCompleteAction = new Runnable() {
        @Override
        public void run() {
            inProgress = false;
            if (requestedState != RequestedState.NONE) {
                handleRequestedState();
            }
        }
    };

    /**
     * Replaced by the handler passed to start; heartbeat starts, tick completions and analytics
     * posts all use it.
     */
    private Handler handler = new Handler();

    /**
     * Each tick runs one poll; pollPendingMessages reports completion through onTickComplete on
     * every path, so the heartbeat always learns that the tick finished.
     */
    private final HeartbeatSequential heartBeat = new HeartbeatSequential() {
        @Override
        public void onTick() {
            pollPendingMessages();
        }
    };

    public MessagingV2Monitor() {

    }

    /**
     * Subscribes to app-state, token, login and logout events, then asks for START, which only
     * takes effect if the app is in the foreground.
     */
    @Override
    public void start(Handler handler) {
        this.handler = handler;
        EventBus.registerEventHandler("event_app_state_changed", this);
        EventBus.registerEventHandler("event_token_renewed", this);
        EventBus.registerEventHandler("event_logout", this);
        EventBus.registerEventHandler("event_login", this);
        requestState(RequestedState.START);
    }

    /**
     * STOP is handled in any app mode, so this takes effect even in the background unless another
     * change is in progress.
     */
    @Override
    public void stop(Handler handler) {
        EventBus.unregisterEventHandler(this);
        requestState(RequestedState.STOP);
    }

    /**
     * Clears the receiver and flags, then, if logged in, resolves the receiver asynchronously; the
     * state becomes START only when the callback gets a non-null user. completeAction runs on both
     * branches so inProgress is released.
     */
    private void startChat(final Runnable completeAction) {
        offlineLoading = true;
        receiver = null;
        firstPoll = false;
        if (UserSettings.isLoggedIn() && UserSettings.getUser() != null) {
            messagingToken = UserSettings.getMessagingToken();
            initRegistrationId();
            firstPoll = MessageTools.initReceiver(new Callback<User>() {
                @Override
                public void onResult(User user) {
                    state = (user != null) ? State.START : State.STOP;
                    receiver = user;
                    if (receiver != null) {
                        Log.d(TAG, "user id: " + receiver.getId() + " startPoll:" + receiver.getLastPollAt());
                    }
                    offlineLoading = true;
                    changePollingMode();
                    if (completeAction != null){
                        completeAction.run();
                    }
                }

            });
        }
        else {
            state = State.STOP;
            changePollingMode();
            if (completeAction != null){
                completeAction.run();
            }

        }
    }

    /**
     * stopChat gets no completion action, so inProgress stays set until startChat's completion
     * runs.
     */
    private void restartChat(final Runnable completeAction) {
        stopChat(null);
        startChat(completeAction);
    }

    /**
     * Logs the current messaging token out remotely if there is one, and clears it so
     * pollPendingMessages stops making network calls.
     */
    private void stopChat(final Runnable completeAction) {
        state = State.STOP;
        receiver = null;
        offlineLoading = true;
        if (!StringUtils.isEmpty(messagingToken)) {
            RetailMessagingFacade.logout(messagingToken, null);
        }
        messagingToken = null;
        changePollingMode();
        if (completeAction != null){
            completeAction.run();
        }
    }

    /**
     * STOP maps to Sleep and START to Normal.
     */
    private void changePollingMode() {
        PollingMode newPollingMode = (state == State.STOP) ? PollingMode.Sleep : PollingMode.Normal;
        setPollingMode(newPollingMode);
    }

    /**
     * Does nothing for null or for the current mode. The heartbeat is started only when leaving
     * Sleep; moving between non-sleep modes only changes the interval. Example: Sleep to Normal
     * gives shouldStart true, ticking time 16000 and startNow; Normal to Sleep stops the
     * heartbeat.
     */
    private void setPollingMode(PollingMode pollingMode) {
        if (pollingMode != null && this.pollingMode != pollingMode) {
            boolean shouldStart = (this.pollingMode == PollingMode.Sleep || this.pollingMode == null);
            this.pollingMode = pollingMode;
            if (pollingMode == PollingMode.Sleep) {
                heartBeat.stop();
            } else {
                heartBeat.setTickingTime(this.pollingMode.getPollingInterval());
                if (shouldStart) {
                    heartBeat.startNow(handler);
                }
            }
        }
    }

    /**
     * Records the newest request, except that START never replaces a pending RESTART, then tries
     * to handle it at once. Example: RESTART pending while a stop runs, then START arrives;
     * RESTART is kept, but a later STOP would replace it.
     */
    private void requestState(RequestedState requestedState) {
        Log.d(TAG, "requestState " + requestedState + " currentState: " + state);
        RequestedState newState = requestedState;
        // check for behavior like a dispatcher - if state already has been requested - modify it if necessary
        if (newState == RequestedState.START && this.requestedState == RequestedState.RESTART) {
            newState = this.requestedState; // do not override restart request
        }

        this.requestedState = newState;
        handleRequestedState();
    }

    /**
     * Does nothing while a change is in progress. START and RESTART are consumed only in
     * FOREGROUND and otherwise stay pending for a later call; STOP is consumed in any mode. A
     * START or STOP matching the current state just clears the request.
     */
    private void handleRequestedState() {
        Log.d(TAG, "handleRequestedState");
        if (inProgress){
            Log.d(TAG, "handleRequestedState skipped");
        }
        if (!inProgress) {
            // until handling requested state will be completed - we can't perform another calls to this method
            switch (requestedState) {
                case START:
                    if (ActiveActivityMonitor.getApplicationMode() == ActiveActivityMonitor.Mode.FOREGROUND) {
                        requestedState = RequestedState.NONE;// now we can change state, because request will be processed with current state
                        if (state != State.START) {
                            inProgress = true;
                            Log.d(TAG, "start polling");
                            startChat(changeStateCompleteAction);
                        }
                    }
                    break;

                case RESTART:
                    if (ActiveActivityMonitor.getApplicationMode() == ActiveActivityMonitor.Mode.FOREGROUND) {
                        requestedState = RequestedState.NONE;// now we can change state, because request will be processed with current state
                        inProgress = true;
                        Log.d(TAG, "restart polling");
                        restartChat(changeStateCompleteAction);
                    }
                    break;

                case STOP:
                    requestedState = RequestedState.NONE;// now we can change state, because request will be processed with current state
                    if (state != State.STOP) {
                        inProgress = true;
                        Log.d(TAG, "stop polling");
                        stopChat(changeStateCompleteAction);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Counts over getMessages, so the result is capped by its 100-message limit.
     */
    public int getUnreadMessagesCount() {
        Log.d(TAG, "getUnreadMessagesCount");
        int result = 0;
        List<Message> msgs = getMessages();
        if (msgs != null) {
            for (Message msg : msgs) {
                Log.d(TAG, "msg.messageId:" + msg.getMessageId() + " unread: " + msg.isUnread());
                if (msg.isUnread()) {
                    result++;
                }
            }
        }
        Log.d(TAG, "UnreadMessagesCount: " + result);
        return result;
    }

    /**
     * Prefers the in-memory receiver; otherwise looks up the local user by person id, so stored
     * messages stay readable while polling is stopped. Returns null when not logged in or when no
     * local user exists.
     */
    private Long getReceiverId() {
        Long receiverId = null;
        if (receiver != null) {
            receiverId = receiver.getId();
        } else {
            if (UserSettings.isLoggedIn() && UserSettings.getUser() != null) {
                Long personId = MessageTools.getCurrentUserPersonId();
                if (personId != null) {
                    User user = MessageUserDatastoreFacade.getByPersonId(personId);
                    if (user != null) {
                        receiverId = user.getId();
                    }
                }
            }
        }
        return receiverId;
    }

    /**
     * Returns an empty list when there is no receiver id; otherwise up to 100 stored messages,
     * sorted newest first with undated messages last.
     */
    public List<Message> getMessages() {
        ArrayList<Message> messages = new ArrayList<Message>();
        Long receiverId = getReceiverId();
        if (receiverId != null) {
            List<Message> datastoreMessages = MessageDatastoreFacade.list(receiverId, 100);
            messages.addAll(datastoreMessages);
        }
        Log.d(TAG, "getMessages count: " + messages.size());
        Collections.sort(messages, comparator);
        return messages;
    }

    /**
     * Loads and sorts the full list only to count it.
     */
    public int getMessageCount() {
        return getMessages().size();
    }

    public void deleteMessage(Message msg) {
        MessageDatastoreFacade.remove(msg);
    }

    public void markAsRead(Message msg) {
        MessageDatastoreFacade.markAsRead(msg);
    }

    private Context getContext() {
        return AppContextHolder.getAppContext();
    }

    private String initRegistrationId() {
        return PushNotificationFacade.getRegistrationId(AppContextHolder.getAppContext());
    }

    /**
     * Used to suppress system notifications while the message center is on screen.
     */
    public boolean isInMessageCenterActivity() {
        boolean result = false;
        Activity activeActivity = ActiveActivityMonitor.getActiveActivity();
        if (activeActivity != null && activeActivity instanceof MessageCenterActivity) {
            result = true;
        }
        return result;
    }

    /**
     * On return to the foreground, START is requested only if the server accepts the session
     * token; on any other response nothing is requested.
     */
    private void startChatWithTokenValidation() {
        if (UserSettings.isLoggedIn() && UserSettings.getUser() != null) {
            UserFacade.getUser(UserSettings.getToken(), null, new DqOperationCallback<GetUserResponse>() {
                @Override
                protected void onResponse(GetUserResponse response) {
                    if (response.isOk()) {
                        requestState(RequestedState.START);
                    }
                }
            });
        }
    }

    /**
     * Token renewal and login force a restart so polling picks up the new messaging token; logout,
     * background and stopped request STOP.
     */
    @Override
    public void handle(Event event) {
        if (event.is("event_token_renewed")) {
            requestState(RequestedState.RESTART);
        } else if (event.is("event_logout")) {
            requestState(RequestedState.STOP);
        } else if (event.is("event_login")) {
            requestState(RequestedState.RESTART);
        } else if (event.is("event_app_state_changed")) {
            Log.d(TAG, "app mode changed: " + ActiveActivityMonitor.getApplicationMode());
            switch (ActiveActivityMonitor.getApplicationMode()) {
                case FOREGROUND:
                    startChatWithTokenValidation();
                    break;
                case BACKGROUND:
                case STOPPED:
                    requestState(RequestedState.STOP);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null when there is no receiver or it has never been polled.
     */
    private Long getPollingSince(){
        Long from = null;
        if (receiver != null){
            from = receiver.getLastPollAt();
        }
        return from;
    }

    /**
     * Requires login and a messaging token. A null response leaves firstPoll and offlineLoading
     * unchanged, so the next response is still treated as the first.
     */
    public void pollPendingMessages() {
        final Long since = getPollingSince();
        if (UserSettings.isLoggedIn() && UserSettings.getUser() != null && !StringUtils.isEmpty(messagingToken)) {
            MessagingPlatformFacadeV2.list(messagingToken, since, new DqOperationCallback<ListMessageV2Response>() {
                @Override
                protected void onResponse(ListMessageV2Response response) {
                    if (response != null) {
                        if (!response.isEmpty()) {
                            onMessagesReceived(response);
                        }
                        firstPoll = false;
                        offlineLoading = false;
                    }
                    onTickComplete();
                }
            });
        } else {
            onTickComplete();
        }
    }

    /**
     * Reads the receiver field once so the whole batch uses the same user even if stopChat clears
     * the field. After the loop, the user with its advanced lastPollAt is saved and a single event
     * is fired for the batch.
     */
    private void onMessagesReceived(List<MessageV2> messages) {
        User currentReceiver = receiver;
        if (messages != null && !messages.isEmpty() && currentReceiver != null) {
            Log.d(TAG,"on messages received: " + messages.size());
            for (MessageV2 msg : messages) {
                onMessageReceived(msg, currentReceiver);
            }
            //save latest pollAt timestamp into local user
            MessageUserDatastoreFacade.update(currentReceiver);
            EventBus.fire("event_message_received");
        }
    }

    /**
     * Moves lastPollAt to one second past the message's received time, never backwards. Example:
     * lastPollAt 5000 and a message at 7000 gives 8000; a later message at 3000 gives 4000, which
     * is below 8000, so nothing changes.
     */
    private void updateLastPollAt(Message msg, User currentReceiver) {
        if (currentReceiver != null) {

            if (msg.getReceived() != null && (currentReceiver.getLastPollAt() == null || currentReceiver.getLastPollAt() < msg.getReceived().getTime() + 1000)) {
                currentReceiver.setLastPollAt(msg.getReceived().getTime() + 1000);
            }
        }
    }

    /**
     * Builds, marks, stores and counts one message, then notifies and posts analytics; lastPollAt
     * advances in memory only, and onMessagesReceived persists it.
     */
    private void onMessageReceived(MessageV2 msg, User currentReceiver) {
        final Message message = buildMessage(msg, currentReceiver);

        if (message != null) {
            if (firstPoll) {
                // Example: now 1000000000 ms and a gap of 600000 give a cutoff of 999400000, so a
                // message received at 999500000 stays unread and one received at 999000000 is
                // stored as read.
                boolean isRecentMessage = message.getReceived() != null && message.getReceived().getTime() > System.currentTimeMillis() - FIRST_POLL_READ_MESSAGES_GAP;
                message.setUnread(isRecentMessage);
            } else {
                message.setUnread(true);
            }

            Log.d(TAG, "message unread: " + message.isUnread() + " firstPoll: " + firstPoll);

            MessageDatastoreFacade.update(message);

            updateLastPollAt(message, currentReceiver);

            // No notification during offline loading or while the message center is showing.
            if (!offlineLoading && !isInMessageCenterActivity()) {
                GcmMessageNotification.sendNotification(getContext(), message.getText());
            }
            // Analytics are posted to the handler; the event is dropped if the user has logged out
            // by then.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (UserSettings.getUser() == null) {
                        return;
                    }
                    AnalyticsUtils.createEvent(AnalyticsTypes.EventType.MESSAGE_RECEIVED, UserSettings.getUser().getId()).
                            addProperty(AnalyticsTypes.EventProperty.MESSAGE_RECEIVED_ID, message.getMessageId()).
                            addProperty(AnalyticsTypes.EventProperty.MESSAGE_RECEIVED_MESSAGE, message.getText()).
                            addProperty(AnalyticsTypes.EventProperty.MESSAGE_RECEIVED_ATTACHMENT, Boolean.valueOf(!StringUtils.isEmpty(message.getAttachment()))).
                            addProperty(AnalyticsTypes.EventPropertyValue.MESSAGE_RECEIVED_FROM_MESSAGING_PLATFORM).
                            send();

                }
            });
        }
    }

    /**
     * Passes the current time as the second argument to parseResponseDate and keeps only the first
     * attachment link. currentReceiver must not be null, because its id is read for every message.
     */
    private Message buildMessage(MessageV2 msg, User currentReceiver) {
        Message message = null;
        if (msg != null) {
            message = new Message();
            message.setMessageId(msg.getMessageId());
            message.setReceived(MessagingPlatformV2Visitor.parseResponseDate(msg.getDate(), new Date()));
            message.setUnread(true);
            message.setText(msg.getBody());
            if (msg.getAttachmentLinks() != null && !msg.getAttachmentLinks().isEmpty()) {
                message.setAttachment(((Attachment) msg.getAttachmentLinks().get(0)).getLink());
            }

            Log.d(TAG, "push message: " + msg.getPushMessage());

            message.setUserId(currentReceiver.getId());
        }
        return message;
    }

    /**
     * Posting moves the heartbeat completion onto the handler's thread, whichever thread delivered
     * the response.
     */
    private void onTickComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                heartBeat.onTickComplete();
            }
        });
    }

    /**
     * Orders newest first, with null received dates after all dated ones. Example: lhs dated and
     * rhs null returns -1, so lhs comes first.
     */
    private static class MessageComparator implements Comparator<Message> {
        @Override
        public int compare(Message lhs, Message rhs) {
            int result = 0;
            if (rhs.getReceived() == null && lhs.getReceived() == null) {
                result = 0;
            } else if (rhs.getReceived() == null) {
                result = -1;
            } else if (lhs.getReceived() == null) {
                result = 1;
            } else {
                result = rhs.getReceived().compareTo(lhs.getReceived());
            }
            return result;
        }
    }
}
