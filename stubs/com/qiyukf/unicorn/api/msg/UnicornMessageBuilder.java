// Stand-in for the Qiyu customer-service SDK, which no registry serves.
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.unicorn.api.Unicorn;

public class UnicornMessageBuilder {

    public static class TextMessage {
        final String sessionId;
        final String text;

        TextMessage(String sessionId, String text) {
            this.sessionId = sessionId;
            this.text = text;
        }
    }

    public static TextMessage buildTextMessage(String sessionId, String text) {
        return new TextMessage(sessionId, text);
    }

    public static String getSessionId() {
        return Unicorn.sessionId();
    }
}
