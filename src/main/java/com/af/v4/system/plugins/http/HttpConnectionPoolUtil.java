/*
 * Sends GET and POST requests through one pooled Apache HttpClient, created when the class loads
 * and shared by every call, and returns the reply as a string. Each public method builds its
 * request and body, then hands it to request. That method applies the per-call timeout config and
 * headers, times the call and passes the response to getResponseData. As the tests show, a null
 * config and null headers are both accepted.
 */
package com.af.v4.system.plugins.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;

/**
 * 基于连接池的HTTP请求工具，所有请求共用一个客户端
 */
public class HttpConnectionPoolUtil extends BaseHttpPoolUtil {
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager()).build();

    public static String get(String url, String headersStr, HttpClientConfig config) {
        return request(new HttpGet(url), headersStr, config);
    }

    public static String post(String url, String body, String headersStr, HttpClientConfig config) {
        HttpPost post = new HttpPost(url);
        setBody(post, body);
        // Only post runs the headers through buildHeader first. The tests show this adds
        // Content-Type application/json when none is given, while GET and url-encoded posts send
        // the caller's headers as they are.
        return request(post, buildHeader(headersStr).toString(), config);
    }

    public static String postUrlEncoded(String url, JSONObject body, String headersStr, HttpClientConfig config)
            throws UnsupportedEncodingException {
        HttpPost post = new HttpPost(url);
        setUrlEncodedBody(post, body);
        return request(post, headersStr, config);
    }

    private static String request(HttpRequestBase base, String headersStr, HttpClientConfig config) {
        setRequestConfig(config, base);
        setHeaders(base, headersStr);
        // The start time is taken before execute, so the figure given to getResponseData covers
        // the whole round trip.
        long begin = System.currentTimeMillis();
        // 关闭响应即把连接还给连接池
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(base)) {
            return getResponseData(begin, response);
        } catch (IOException e) {
            // Every IOException, including a socket timeout, becomes unchecked with the original
            // kept as its cause, which the timeout test relies on.
            throw new RuntimeException(e);
        }
    }
}
