/*
 * Tests FilePickActivity under Robolectric against an in-process UploadServer that serves both the
 * token endpoint and the upload endpoint, whose URLs the activity reads from system properties set
 * before each test. A file arrives either as the picker's result or through "sharing" extras, and
 * a good run must store it on the server under a key of the form qiyu_file_<digits>_<name> and log
 * a sent message carrying its asset link. Refusals (a file over the limit, or a failed token
 * request or upload) are checked by the toast text. Cancelling is checked by watching a raw socket
 * close mid-request.
 */
package com.pribetia.app.unicorn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pribetia.app.R;
import com.pribetia.app.stubs.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilePickActivityTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so "report
     * 1.pdf" never carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets a new server with no
     * issued tokens and no stored files.
     */
    private final UploadServer server;
    private File file;

    public FilePickActivityTest() throws Exception {
        server = new UploadServer();
    }

    @Before
    public void setUp() throws Exception {
        // Both endpoints point at the same server; failedTokenRequestOrUploadIsRefused redirects
        // them one at a time to break each step.
        System.setProperty("app.backend.url", server.url());
        System.setProperty("qiniu.upload.url", server.url());
        // The space in the name lets assertUploadedAndSent check that the key and the link keep
        // the name unescaped.
        file = folder.newFile("report 1.pdf");
        Files.write(file.toPath(), "%PDF-1.4 report".getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FilePickActivity share() {
        // Delivers the file the way a share does: a "sharing" type extra and the URI as a string
        // extra, not as the intent's data.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("type", "sharing")
                .putExtra("uri", Uri.fromFile(file).toString());
        return Robolectric.buildActivity(FilePickActivity.class, intent).setup().get();
    }

    /** Runs the main looper, and its clock, while the upload's threads work, until the activity finishes. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Up to 300 rounds, each a 20 ms real sleep and 100 ms of looper time, so about 6 s of
        // wall time and 30 s of simulated clock. The sleep lets the upload's background threads
        // run; the idle runs what they post back to the main looper.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Drains tasks posted during the last round, so toasts and log lines are in place before
        // the callers assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static String toastText() {
        // blankj's toast has its own view, so the text is read from it.
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertUploadedAndSent() {
        // Exactly one stored file, so the upload ran once with a token the server had issued.
        assertEquals(1, server.files.size());
        Map.Entry<String, byte[]> stored = server.files.entrySet().iterator().next();
        assertTrue(stored.getKey().matches("qiyu_file_\\d+_report 1\\.pdf"));
        assertArrayEquals("%PDF-1.4 report".getBytes(), stored.getValue());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unicorn");
        // Only the last "Unicorn" log line is checked, and its link must end with the very key the
        // server stored.
        assertTrue(logs.get(logs.size() - 1).msg.endsWith(
                " sent: 文件: https://assets.app-backend.example/" + stored.getKey()));
    }

    @Test
    public void pickerOpensAndCancelledPickerCloses() {
        FilePickActivity activity = Robolectric.buildActivity(FilePickActivity.class).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(FilePickActivity.REQUEST_CODE_FILE, picker.requestCode);
        // A cancelled pick comes back with null data; the activity must finish with the loading
        // view still hidden.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_loading).getVisibility());
    }

    @Test
    public void pickedFileIsUploadedAndSent() throws Exception {
        FilePickActivity activity = Robolectric.buildActivity(FilePickActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Running the main looper handles the result, so ll_loading is shown while the upload is
        // still going.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_loading).getVisibility());
        awaitFinish(activity);
        assertUploadedAndSent();
    }

    @Test
    public void sharedFileIsUploadedAndSent() throws Exception {
        awaitFinish(share());
        assertUploadedAndSent();
    }

    @Test
    public void tooLargeFileIsRefused() throws Exception {
        try (RandomAccessFile large = new RandomAccessFile(file, "rw")) {
            // Grows the file to one byte past MAX_FILE_SIZE without writing its contents; the
            // server must then store nothing.
            large.setLength(FilePickActivity.MAX_FILE_SIZE + 1);
        }
        awaitFinish(share());
        assertEquals("最大只能上传50MB的文件", toastText());
        assertTrue(server.files.isEmpty());
    }

    @Test
    public void failedTokenRequestOrUploadIsRefused() throws Exception {
        // The token still comes from server, but the upload goes to stranger, which never issued
        // it, so the upload is answered with 401.
        UploadServer stranger = new UploadServer();
        System.setProperty("qiniu.upload.url", stranger.url());
        awaitFinish(share());
        assertEquals("网络异常, 上传失败", toastText());
        assertTrue(stranger.files.isEmpty());

        ShadowToast.reset();
        stranger.stop();
        // stranger is stopped, so the token request itself fails to connect and gives the same
        // toast.
        System.setProperty("app.backend.url", stranger.url());
        awaitFinish(share());
        assertEquals("网络异常, 上传失败", toastText());
    }

    @Test
    public void cancelAbortsRequestInFlightAndBackCloses() throws Exception {
        // A backlog of 1 and no replies: the connection is accepted but never answered, so the
        // token request stays in flight while cancel is clicked.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("app.backend.url", "http://127.0.0.1:" + silent.getLocalPort());
            FilePickActivity activity = share();
            try (Socket request = silent.accept()) {
                // Bounds the wait: if the request were not aborted, a read would throw
                // SocketTimeoutException after 5 s and fail the test.
                request.setSoTimeout(5000);
                InputStream in = request.getInputStream();
                // Blocks until the first request byte arrives, which proves the request was
                // already sent when cancel is pressed.
                in.read();
                activity.findViewById(R.id.btn_cancel).performClick();
                assertTrue(activity.isFinishing());
                while (in.read() != -1) {
                    // The aborted request closes its connection; a live one would time out here.
                }
            }
        }
        // A fresh activity still waiting on its picker must finish when back is pressed.
        FilePickActivity picking = Robolectric.buildActivity(FilePickActivity.class).setup().get();
        picking.onBackPressed();
        assertTrue(picking.isFinishing());
    }
}
