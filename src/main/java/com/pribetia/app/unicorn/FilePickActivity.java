/*
 * Lets the user pick a file, or takes a URI shared in, then uploads it in two network steps. A GET
 * asks the backend for an upload token, and a multipart POST then sends the file stream under a
 * timestamped key with that token. On success it opens the customer-service window and, after a
 * delay, sends a text message with a link built from the same key. Both calls are kept in fields
 * so exit() can cancel whichever is still pending. The input stream opened in uploadFile is shared
 * by the callbacks, and each error branch closes it before leaving.
 */
package com.pribetia.app.unicorn;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.UriUtils;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.msg.MessageService;
import com.qiyukf.unicorn.api.msg.UnicornMessageBuilder;
import com.pribetia.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FilePickActivity extends AppCompatActivity {
    public static final String TYPE_PICK = "pick";
    public static final String TYPE_SHARING = "sharing";
    public static final int REQUEST_CODE_FILE = 100;
    /**
     * 52428800 is 50 × 1024 × 1024 bytes, the same limit the rejection toast in uploadFile states.
     */
    public static final long MAX_FILE_SIZE = 52428800;
    /**
     * These keys name the entries of the map that getMetadata returns; uploadFile reads the size
     * and name back through them.
     */
    private static final String FIELD_URI = "uri";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_NAME = "name";
    private static final String ERROR_MESSAGE_DEFAULT = "网络异常, 上传失败";

    /**
     * This overlay is visible only while the token and upload calls run, and it is toggled through
     * post() so the network callbacks can change it.
     */
    private LinearLayout mLoadingView;

    /**
     * Both calls are kept so cancel() can abort them on back, cancel or error; mUploadCall stays
     * null until the token response has been parsed.
     */
    private Call mTokenCall;
    private Call mUploadCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_pick);
        mLoadingView = findViewById(R.id.ll_loading);
        // Only a "sharing" type with a non-null uri skips the picker; any other combination,
        // including missing extras, opens the system file chooser.
        String type = getIntent().getStringExtra("type");
        String uri = getIntent().getStringExtra("uri");
        if (TYPE_SHARING.equals(type) && uri != null) {
            uploadFile(uri);
        } else {
            openPicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent, as when the user leaves the chooser without choosing, finishes the
        // activity silently with no toast.
        if (requestCode == REQUEST_CODE_FILE) {
            if (data != null) {
                // The chosen content URI is passed as a string, and uploadFile parses it back into
                // a Uri.
                uploadFile(data.getDataString());
            } else {
                exit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    public void onCancelClick(View view) {
        exit();
    }

    private void openPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CODE_FILE);
    }

    private void uploadFile(String path) {
        Uri uri = Uri.parse(path);
        HashMap<String, String> map = getMetadata(uri);
        // getMetadata defaults the size to "0", so the parse still works when the provider gives
        // no size, and such files pass the limit check below.
        long size = Long.parseLong(map.get(FIELD_SIZE));
        String name = map.get(FIELD_NAME);
        // The stream is opened before the size check, so it is also opened for files that are then
        // rejected; every failure before the upload body is written closes it.
        InputStream inputStream = getUriInputStream(uri);
        // The comparison is strict, so a file of exactly 52428800 bytes is accepted; a 60 MB file
        // (62914560 bytes) is rejected with a toast before any request is sent.
        if (size > MAX_FILE_SIZE) {
            CloseUtils.closeIO(inputStream);
            exit("最大只能上传50MB的文件");
        } else {
            showLoadingView();
            // One client with a 15-second connect timeout is built per upload and used for both
            // the token request and the upload request.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();
            Request tokenRequest = new Request.Builder()
                    .url(System.getProperty("app.backend.url", "https://www.app-backend.example")
                            + "/api/v1/qiniu_meta")
                    .get()
                    .build();
            mTokenCall = okHttpClient.newCall(tokenRequest);
            mTokenCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    CloseUtils.closeIO(inputStream);
                    exit(ERROR_MESSAGE_DEFAULT);
                }

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-2xx token response goes to the else branch below, which closes
                        // both the response and the stream.
                        if (response.isSuccessful()) {
                            String responseData = response.body().string();
                            JSONObject object = new JSONObject(responseData);
                            // getString throws if "uptoken" is absent, and the catch below turns
                            // that into the default error exit.
                            String uptoken = object.getString("uptoken");
                            // For a file named report.pdf and a clock reading of 123 ms, the key
                            // is "qiyu_file_123_report.pdf". The millisecond prefix keeps the keys
                            // apart when the same name is uploaded at different times.
                            String key = "qiyu_file_" + Calendar.getInstance().getTimeInMillis()
                                    + "_" + name;
                            // The "file" part uses the URL-encoded key as its filename and takes
                            // its content from inputStream through InputStreamRequestBody. The
                            // plain key and the token go along as separate form fields.
                            RequestBody body = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart(
                                            "file",
                                            EncodeUtils.urlEncode(key),
                                            new InputStreamRequestBody(MediaType
                                                    .parse("multipart/form-data"),
                                                    inputStream))
                                    .addFormDataPart("key", key)
                                    .addFormDataPart("token", uptoken)
                                    .build();

                            // The upload endpoint comes from the "qiniu.upload.url" system
                            // property, with a default used when that property is unset.
                            Request request = new Request.Builder()
                                    .url(System.getProperty("qiniu.upload.url",
                                            "https://up-z2.qiniup.com"))
                                    .post(body)
                                    .build();
                            // Stored separately from mTokenCall so cancel() can abort whichever
                            // request is still in flight.
                            mUploadCall = okHttpClient.newCall(request);
                            mUploadCall.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                    CloseUtils.closeIO(inputStream);
                                    exit(ERROR_MESSAGE_DEFAULT);
                                }

                                @Override
                                public void onResponse(Call call, Response response)
                                        throws IOException {
                                    // Only the status code is used, so the body is closed right
                                    // away.
                                    response.close();
                                    if (response.isSuccessful()) {
                                        Unicorn.openServiceActivity(FilePickActivity.this, "在线咨询", null);
                                        // Give the service window time to open before sending the file link
                                        getWindow().getDecorView().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The message is a fixed label, ": ", the asset
                                                // host, "/" and the raw key, which here is not
                                                // URL-encoded, unlike the multipart filename.
                                                StringBuffer stringBuffer = new StringBuffer()
                                                        .append("文件")
                                                        .append(": ")
                                                        .append("https://assets.app-backend.example")
                                                        .append("/")
                                                        .append(key);
                                                // The message goes to the current service session,
                                                // and exit() then closes this activity, so the
                                                // service window is left in front.
                                                MessageService.sendMessage(UnicornMessageBuilder
                                                        .buildTextMessage(UnicornMessageBuilder.getSessionId(), stringBuffer.toString()));
                                                exit();
                                            }
                                        }, 2000);
                                    } else {
                                        exit(ERROR_MESSAGE_DEFAULT);
                                    }
                                }
                            });
                        } else {
                            response.close();
                            CloseUtils.closeIO(inputStream);
                            exit(ERROR_MESSAGE_DEFAULT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        CloseUtils.closeIO(inputStream);
                        exit(ERROR_MESSAGE_DEFAULT);
                    }
                }
            });
        }
    }

    /**
     * post() moves the visibility change onto the view's UI thread, which lets the OkHttp
     * callbacks call this method.
     */
    private void showLoadingView() {
        mLoadingView.post(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoadingView() {
        mLoadingView.post(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the overlay's layout space, unlike GONE.
                mLoadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Each call is cancelled only if it exists and is not already cancelled, and any exception
     * from cancelling is only logged.
     */
    private void cancel() {
        try {
            if (null != mTokenCall && !mTokenCall.isCanceled()) {
                mTokenCall.cancel();
            }
            if (null != mUploadCall && !mUploadCall.isCanceled()) {
                mUploadCall.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getExtension(String url) {
        if (!StringUtils.isEmpty(url)) {
            String[] parts = url.split("\\.");
            if (null != parts && parts.length > 0) {
                return parts[parts.length - 1];
            }
        }
        return "";
    }

    /**
     * Back, the cancel button and a dismissed chooser end here: pending calls are cancelled, then
     * the activity finishes.
     */
    private void exit() {
        cancel();
        finish();
    }

    /**
     * The error path shows the toast, hides the overlay and then does the same cancel-and-finish
     * as exit().
     */
    private void exit(String message) {
        ToastUtils.showShort(message);
        hideLoadingView();
        exit();
    }

    private HashMap<String, String> getMetadata(Uri uri) {
        HashMap<String, String> map = new HashMap<>();
        String fileName = "";
        String fileSize = "0";
        String fileUri = uri.toString();

        Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
        try {
            if (fileUri.startsWith("file:///")) {
                File file = UriUtils.uri2File(uri);
                fileSize = String.valueOf(file.length());
                fileName = file.getName();
            } else if (null != cursor && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (!cursor.isNull(nameIndex)) {
                    fileName = cursor.getString(nameIndex);
                }
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    fileSize = String.valueOf(cursor.getLong(sizeIndex));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        map.put(FIELD_URI, fileUri);
        map.put(FIELD_SIZE, fileSize);
        map.put(FIELD_NAME, fileName);
        return map;
    }

    /**
     * This returns null when the provider cannot open the URI; the FileNotFoundException is only
     * logged.
     */
    private InputStream getUriInputStream(Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }
}
