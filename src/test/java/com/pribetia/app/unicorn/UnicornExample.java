/*
 * Drives UnicornModule through the calls JS would make, then a share through FilePickActivity, in
 * one Robolectric run, printing each JS event, promise outcome and "Unicorn" log line to standard
 * output instead of asserting anything. The emitter and promises are replaced by printers, and the
 * upload goes to a local UploadServer.
 */
package com.pribetia.app.unicorn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pribetia.app.stubs.UploadServer;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Does the hosts' part, which can't run here, and prints what JS and the service window receive:
 * the React Native host's (it registers UnicornPackage, and JS calls the module) and Android's (an
 * app shares a file with FilePickActivity). Not a test: `mvn -q test -Dtest=UnicornExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnicornExample {

    @Test
    public void run() throws Exception {
        // Unicorn writes the service window, staff replies and sent messages to the Android log,
        // so this sends that log to standard output.
        ShadowLog.stream = System.out;
        // getJSModule returns a printing event emitter; asking for any other JavaScriptModule
        // interface would fail the cast.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter)
                        (name, data) -> System.out.println("JS event " + name + ": " + data));
            }
        };
        // get(0) works because the package returns this module as its only native module, as
        // UnicornModuleTest checks.
        UnicornModule module = (UnicornModule) new UnicornPackage().createNativeModules(context).get(0);
        // initialize comes before the staff reply so that the unread change reaches JS as an
        // event.
        module.initialize();
        module.setUserInfo(JavaOnlyMap.of("userId", "u1",
                "data", "[{\"key\":\"real_name\",\"value\":\"李雷\"}]"), promise("setUserInfo"));
        // "oops" is not a JSON array, so this call rejects and prints the error's message.
        module.setUserInfo(JavaOnlyMap.of("userId", "u1", "data", "oops"), promise("setUserInfo"));
        Unicorn.receiveStaffReply("您好, 请问有什么可以帮您?");
        module.getUnreadCount(promise("getUnreadCount"));
        module.openServiceWindow(12);
        module.openServiceWindowByGroupAndTemplateId(3, 7);
        module.logout();

        UploadServer server = new UploadServer();
        System.setProperty("app.backend.url", server.url());
        System.setProperty("qiniu.upload.url", server.url());
        File file = File.createTempFile("example", ".txt");
        Files.write(file.toPath(), "a shared file".getBytes());
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra("type", "sharing")
                .putExtra("uri", Uri.fromFile(file).toString());
        FilePickActivity activity = Robolectric.buildActivity(FilePickActivity.class, intent).setup().get();
        // The same wait as FilePickActivityTest.awaitFinish, but without an assertion, so whatever
        // was stored is still printed.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        server.files.forEach((key, bytes) -> System.out.println(
                "server stored " + key + ": " + new String(bytes)));
        server.stop();
        file.delete();
    }

    private static Promise promise(String call) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    // reject(Throwable) passes the error as its first argument, so its message is
                    // printed; resolve prints its value, which may be null.
                    Object value = args[0] instanceof Throwable ? ((Throwable) args[0]).getMessage() : args[0];
                    System.out.println("JS " + call + " promise " + method.getName() + ": " + value);
                    // Every Promise method returns void, so the proxy gives back null.
                    return null;
                });
    }
}
