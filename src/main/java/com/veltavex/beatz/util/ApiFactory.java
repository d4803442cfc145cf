/*
 * Each createApi overload fills in the default base URL or a new Gson and ends in the
 * three-argument version, which builds a fresh Retrofit CommonAPI. That instance gets a base URL
 * that the server_url preference may redirect, a client derived from one shared OkHttpClient with
 * an interceptor that stamps identity headers on every request, Gson conversion, and callbacks
 * posted to the main thread. Preferences are read per request, not when the API is created.
 */
package com.veltavex.beatz.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.veltavex.beatz.net.BaseAPI;
import com.veltavex.beatz.net.CommonAPI;
import com.veltavex.beatz.net.dto.model.Device;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for every server the app talks to. Many calls carry no user id, so
 * each request is sent with headers naming the user and the device.
 */
public class ApiFactory {

    // One connection pool and dispatcher for all clients; each client adds its own context.
    private static final OkHttpClient baseClient = new OkHttpClient();

    // Callbacks touch the screens, so they run on the main thread.
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Callbacks are queued on the main looper rather than run on the network thread.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static CommonAPI createApi(Context context) {
        return createApi(context, BaseAPI.APP_BASE_URL, new Gson());
    }

    public static CommonAPI createApi(Context context, String baseUrl) {
        return createApi(context, baseUrl, new Gson());
    }

    public static CommonAPI createApi(Context context, Gson gson) {
        return createApi(context, BaseAPI.APP_BASE_URL, gson);
    }

    public static CommonAPI createApi(Context context, String baseUrl, Gson gson) {
        // Only the application context is kept by the interceptor, so a passed activity is not
        // held by the client.
        Context appContext = context.getApplicationContext();
        return new Retrofit.Builder()
                .baseUrl(resolveBaseUrl(appContext, baseUrl))
                .client(getClient(appContext))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(MAIN_THREAD)
                .build()
                .create(CommonAPI.class);
    }

    /**
     * With the "server_url" setting, every server is reached at that address: the base URL keeps
     * its path and takes the scheme, host and port of the setting. Without it the URL is used as
     * given.
     */
    private static HttpUrl resolveBaseUrl(Context context, String baseUrl) {
        HttpUrl url = HttpUrl.get(baseUrl);
        String serverUrl = AppPreferences.getStringPref(context, "server_url");
        if (!TextUtils.isEmpty(serverUrl)) {
            // HttpUrl.get throws IllegalArgumentException on a malformed setting. A setting
            // without a port gives its scheme's default, 80 or 443, so the base URL's own port is
            // replaced too, while a base path such as /api/ stays /api/ under the setting's host.
            HttpUrl server = HttpUrl.get(serverUrl);
            url = url.newBuilder()
                    .scheme(server.scheme())
                    .host(server.host())
                    .port(server.port())
                    .build();
        }
        return url;
    }

    private static OkHttpClient getClient(final Context context) {
        // Each call builds a new client with its own interceptor, while the pool is shared through
        // baseClient.
        return baseClient.newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(addIdentity(context, chain.request()));
                    }
                })
                .build();
    }

    /**
     * The values are read when the request is sent, so a user id saved after the call was made
     * is included. Unset values are left out.
     */
    private static Request addIdentity(Context context, Request request) {
        Request.Builder builder = request.newBuilder();
        // The check treats -1 as no saved id, and then no userId header is sent.
        long userId = AppPreferences.getLongPref(context, "user_id");
        if (userId != -1L) {
            // header() replaces any header of that name the call already set, so these values take
            // precedence.
            builder.header("userId", String.valueOf(userId));
        }
        addHeader(builder, "msisdn", AppPreferences.getStringPref(context, "header_msisdn"));
        // Device's fields are also read at send time, so values set after the API was built are
        // sent.
        addHeader(builder, "deviceId", Device.DeviceId);
        addHeader(builder, "model", Device.Model);
        addHeader(builder, "os", Device.OS);
        addHeader(builder, "osVersion", Device.OsVersion);
        addHeader(builder, "appVersion", Device.AppVersion);
        addHeader(builder, "sourceId", Device.SourceId);
        addHeader(builder, "imageSize", Device.ImageSize);
        return builder.build();
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        // isEmpty covers both null and an empty string, so neither is sent as a header.
        if (!TextUtils.isEmpty(value)) {
            builder.header(name, value);
        }
    }
}
