/*
 * Performs blocking HTTP calls with OkHttp and returns the response body as a String, or an empty
 * string when any exception occurs. Each call builds a new client, so no settings carry over
 * between calls.
 */
package com.valsazo.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpUtils {

    public static String fetch(String url) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(20000, TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(20000, TimeUnit.MILLISECONDS);

        OkHttpClient httpClient = httpClientBuilder.build();

        Request.Builder request = new Request.Builder();
        request.url(url);

        Request httpRequest = request.build();

        try {
            // execute() blocks the calling thread until the response arrives; the status code is
            // not checked, so an error response's body is returned like a success.
            return httpClient.newCall(httpRequest).execute().body().string();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    public static String postRequest(String url, RequestBody body) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Same flow as fetch, but with 25-second timeouts instead of 20 and the given body sent as
        // a POST.
        httpClientBuilder.connectTimeout(25000, TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(25000, TimeUnit.MILLISECONDS);
        OkHttpClient httpClient = httpClientBuilder.build();

        Request.Builder request = new Request.Builder();
        request.url(url);
        request.post(body);

        Request httpRequest = request.build();
        try {
            return httpClient.newCall(httpRequest).execute().body().string();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }
}
