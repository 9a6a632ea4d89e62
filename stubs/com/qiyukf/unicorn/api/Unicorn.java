// Stand-in for the Qiyu customer-service SDK, which no registry serves. It keeps one service
// session, its user and its unread count in memory, and shows the service window as lines in the
// Android log.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

import com.netease.nimlib.sdk.RequestCallback;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Unicorn {
    private static final String TAG = "Unicorn";
    private static final List<UnreadCountChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static YSFUserInfo user;
    private static String sessionId;
    private static int unreadCount;

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (add) {
            listeners.add(listener);
        } else {
            listeners.remove(listener);
        }
    }

    /** Opening the window starts or resumes the session and reads its messages. */
    public static synchronized void openServiceActivity(Context context, String title,
                                                        ConsultSource source) {
        String window = "window \"" + title + "\" open on session " + sessionId();
        if (source != null) {
            window += ", group " + source.groupId + ", FAQ group " + source.faqGroupId
                    + ", robot first " + source.robotFirst;
        }
        Log.i(TAG, window);
        setUnreadCount(0);
    }

    public static synchronized void setUserInfo(YSFUserInfo userInfo, RequestCallback<Void> callback) {
        try {
            if (userInfo.data != null) {
                new JSONArray(userInfo.data);
            }
        } catch (JSONException e) {
            callback.onFailed(400);
            return;
        }
        user = userInfo;
        callback.onSuccess(null);
    }

    public static synchronized void logout() {
        user = null;
        sessionId = null;
        setUnreadCount(0);
    }

    public static synchronized int getUnreadCount() {
        return unreadCount;
    }

    /**
     * The service side: a staff reply reaches the session. This replacement keeps no window on
     * screen, so the reply stays unread until the window is opened again.
     */
    public static synchronized void receiveStaffReply(String text) {
        Log.i(TAG, "session " + sessionId() + " staff: " + text);
        setUnreadCount(unreadCount + 1);
    }

    /** The open session's id, started when there is none. */
    public static synchronized String sessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    private static void setUnreadCount(int count) {
        if (count != unreadCount) {
            unreadCount = count;
            for (UnreadCountChangeListener listener : listeners) {
                listener.onUnreadCountChange(count);
            }
        }
    }
}
