/*
 * Sends HTTP requests asynchronously with OkHttp: downloadFile fetches a given URL, and uploadFile
 * posts a local file to the connected device's address on port 8080. Each call builds its own
 * client with full body logging, a 20-second write timeout and retry on connection failure. It
 * then enqueues the call, so the result reaches the supplied Callback off the caller's thread.
 * getMimeType picks the upload's content type from the URL's extension.
 */
package com.fh.hdutil;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.fh.util.ClientManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpManager {

    /**
     * Nothing is returned to the caller; success, HTTP errors and network failures all arrive
     * through callback.
     */
    public static void downloadFile(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // 显式重试操作
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(loggingInterceptor)
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Returns without touching callback when uri or path is empty, when the path is not an
     * existing regular file, or when no URL can be formed, so callers get no failure signal in
     * those cases.
     */
    public static void uploadFile(String uri, String path, Callback callback) {
        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return;
        }

        String url = AppUtils.formatUrl(ClientManager.getClient().getConnectedIP(), 8080, uri);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // The type is taken from the request URL, not the file name; when no type is found, the
        // body is sent without a Content-Type.
        String mimeType = getMimeType(url);
        RequestBody requestBody = RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(loggingInterceptor)
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Returns null when the URL's extension has no known MIME mapping.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
