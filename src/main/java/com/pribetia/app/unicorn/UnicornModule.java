/*
 * Exposes the Unicorn customer-service SDK to React Native JavaScript: opening the service window
 * with optional group and FAQ ids, setting user info, logging out and reading the unread count.
 * The module registers itself as the unread-count listener in initialize() and unregisters in
 * invalidate(), forwarding each change as a device event. Promise methods settle from SDK
 * callbacks or from a direct call.
 */
package com.pribetia.app.unicorn;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.netease.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFUserInfo;

import javax.annotation.Nonnull;

public class UnicornModule extends ReactContextBaseJavaModule implements UnreadCountChangeListener {

    public UnicornModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        Unicorn.addUnreadCountChangeListener(this, true);
    }

    @Override
    public void invalidate() {
        // A reload or bridge teardown removes this module, so it stops emitting to the old context.
        Unicorn.addUnreadCountChangeListener(this, false);
        super.invalidate();
    }

    @Override
    public void onUnreadCountChange(int count) {
        // Each change reaches JavaScript as an "onUnreadCountChanged" event carrying the new
        // count.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onUnreadCountChanged",
                        count);
    }

    @ReactMethod
    public void openServiceWindow(double faqGroupId) {
        ConsultSource source = new ConsultSource("", "", "custom information string");
        if (faqGroupId > 0) {
            source.faqGroupId = (long) faqGroupId;
        }
        Unicorn.openServiceActivity(getReactApplicationContext(), "在线咨询", source);
    }

    @ReactMethod
    public void openServiceWindowByGroupAndTemplateId(double groupId, double faqGroupId) {
        ConsultSource source = new ConsultSource("", "", "custom information string");
        if (groupId > 0) {
            source.groupId = (long) groupId;
        }
        if (faqGroupId > 0) {
            source.faqGroupId = (long) faqGroupId;
            source.robotFirst = true;
        }
        Unicorn.openServiceActivity(getReactApplicationContext(), "在线咨询", source);
    }

    @ReactMethod
    public void setUserInfo(ReadableMap userInfo, final Promise promise) {
        YSFUserInfo ysfUserInfo = new YSFUserInfo();
        ysfUserInfo.userId = userInfo.getString("userId");
        ysfUserInfo.data = userInfo.getString("data");
        // A failure code and an exception both reject with the same message, so the numeric code
        // is not passed on to JavaScript.
        Unicorn.setUserInfo(ysfUserInfo, new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                promise.resolve(param);
            }

            @Override
            public void onFailed(int code) {
                promise.reject(new Throwable("连接失败"));
            }

            @Override
            public void onException(Throwable exception) {
                exception.printStackTrace();
                promise.reject(new Throwable("连接失败"));
            }
        });
    }

    @ReactMethod
    public void logout() {
        Unicorn.logout();
    }

    @ReactMethod
    public void getUnreadCount(final Promise promise) {
        try {
            // This resolves straight away with the SDK's current count, and an exception from the
            // SDK rejects the promise instead.
            promise.resolve(Unicorn.getUnreadCount());
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript looks up this module by this exact string.
        return "UnicornModule";
    }
}
