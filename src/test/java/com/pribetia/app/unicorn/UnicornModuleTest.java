/*
 * Checks UnicornModule and UnicornPackage through a ReactApplicationContext whose event emitter
 * records events as strings, and through Promises whose calls are recorded in call order. Opened
 * windows are read back from the last "Unicorn" log line. Because Unicorn keeps static state
 * across tests, each test starts with a logout.
 */
package com.pribetia.app.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnicornModuleTest {
    /**
     * Each emitter call is recorded as "name data", for example "onUnreadCountChanged 1".
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private ReactApplicationContext context;
    private List<NativeModule> modules;
    private UnicornModule module;

    @Before
    public void setUp() {
        // Unicorn's user, session and unread count are static and would otherwise carry over from
        // earlier tests in the same JVM.
        Unicorn.logout();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter)
                        (name, data) -> events.add(name + " " + data));
            }
        };
        modules = new UnicornPackage().createNativeModules(context);
        module = (UnicornModule) modules.get(0);
    }

    /** Records what JS would receive: the resolved value, or the rejection's Throwable. */
    private Promise promise() {
        // Records the first argument of any Promise method, so results holds resolved values and
        // rejection Throwables alike, in call order.
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[]{Promise.class}, (proxy, method, args) -> results.add(args[0]));
    }

    /**
     * Unicorn logs each opened window as its latest "Unicorn" line, ending with the group, FAQ
     * group and robot-first values.
     */
    private String lastWindow() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unicorn");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void registersOneModuleAndNoViews() {
        assertEquals(1, modules.size());
        assertEquals("UnicornModule", module.getName());
        assertTrue(new UnicornPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void openServiceWindowSetsFaqGroupAboveZero() {
        // 0 gives FAQ group 0 and 12 gives FAQ group 12; in both cases the group stays 0 and robot
        // first stays false.
        module.openServiceWindow(0);
        assertTrue(lastWindow().endsWith("group 0, FAQ group 0, robot first false"));
        module.openServiceWindow(12);
        assertTrue(lastWindow().endsWith("group 0, FAQ group 12, robot first false"));
    }

    @Test
    public void openServiceWindowByGroupAndTemplateIdMakesRobotFirst() {
        // (3, 0) gives group 3, FAQ group 0, robot first false; (0, 7) gives group 0, FAQ group 7,
        // robot first true.
        module.openServiceWindowByGroupAndTemplateId(3, 0);
        assertTrue(lastWindow().endsWith("group 3, FAQ group 0, robot first false"));
        module.openServiceWindowByGroupAndTemplateId(0, 7);
        assertTrue(lastWindow().endsWith("group 0, FAQ group 7, robot first true"));
    }

    @Test
    public void setUserInfoResolvesOrRejects() {
        module.setUserInfo(JavaOnlyMap.of("userId", "u1", "data", "[]"), promise());
        module.setUserInfo(JavaOnlyMap.of("userId", "u1", "data", "oops"), promise());
        assertEquals(2, results.size());
        assertEquals(null, results.get(0));
        // "oops" fails to parse as a JSON array, so the call is rejected with a Throwable carrying
        // this message.
        assertEquals("连接失败", ((Throwable) results.get(1)).getMessage());
    }

    @Test
    public void unreadCountReachesJs() {
        // initialize must run before the reply so the module hears the change to 1 and forwards it
        // as an event.
        module.initialize();
        Unicorn.receiveStaffReply("hello");
        module.getUnreadCount(promise());
        assertEquals(List.of(1), results);
        assertEquals(List.of("onUnreadCountChanged 1"), events);
    }

    @Test
    public void logoutClearsUnreadCount() {
        // Without initialize no event is expected; logout resets the count from 1 to 0, so 0 is
        // resolved.
        Unicorn.receiveStaffReply("hello");
        module.logout();
        module.getUnreadCount(promise());
        assertEquals(List.of(0), results);
    }
}
