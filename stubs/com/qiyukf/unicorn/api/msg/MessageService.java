// Stand-in for the Qiyu customer-service SDK, which no registry serves: a sent message is added to
// its session in the service window, which this replacement shows in the Android log.
package com.qiyukf.unicorn.api.msg;

import android.util.Log;

public class MessageService {

    public static void sendMessage(UnicornMessageBuilder.TextMessage message) {
        Log.i("Unicorn", "session " + message.sessionId + " sent: " + message.text);
    }
}
