package com.valsazo.utils;

import java.util.concurrent.TimeUnit;

import k.b0;
import k.d0;
import k.e0;

public class HttpUtils {

    /**
     * Sends a GET with 20 second timeouts and returns the body text; any failure is logged and
     * gives an empty string.
     */
    public static String fetch(String url) {
        b0.a httpClientBuilder = new b0.a();
        httpClientBuilder.G(20000, TimeUnit.MILLISECONDS);
        httpClientBuilder.H(20000, TimeUnit.MILLISECONDS);

        b0 httpClient = httpClientBuilder.a();

        d0.a request = new d0.a();
        request.l(url);

        d0 httpRequest = request.b();

        try {
            // Callers cannot tell a failed request from an empty body, since both return an empty
            // string.
            return httpClient.a(httpRequest).p().c().p();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Same as fetch but sends body as a POST with 25 second timeouts.
     */
    public static String postRequest(String url, e0 body) {
        b0.a httpClientBuilder = new b0.a();
        httpClientBuilder.G(25000, TimeUnit.MILLISECONDS);
        httpClientBuilder.H(25000, TimeUnit.MILLISECONDS);
        b0 httpClient = httpClientBuilder.a();

        d0.a request = new d0.a();
        request.l(url);
        request.h(body);

        d0 httpRequest = request.b();
        try {
            return httpClient.a(httpRequest).p().c().p();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }
}
