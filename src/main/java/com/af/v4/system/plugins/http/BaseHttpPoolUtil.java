/*
 * Helpers for building Apache HttpClient 4 requests and reading their replies. Callers apply
 * timeouts, headers parsed from a JSON string, and either a raw UTF-8 body or a form-encoded body
 * to a request. They then pass the executed response to getResponseData. That method reads the
 * entity as UTF-8 text, turns non-2xx replies and exceptions into a JSON error string, and logs
 * the elapsed time. buildHeader prepares the header JSON, adding a default Content-Type, before it
 * reaches setHeaders.
 */
package com.af.v4.system.plugins.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于apache HttpClient4的连接池工具基类
 */
public abstract class BaseHttpPoolUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectionPoolUtil.class);
    /**
     * 最终的慢接口的定义值，如果耗时大于等于此值将会使用WARN日志记录耗时，否则将会使用INFO日志，单位ms，这里定义为2s，请根据自身业务实际进行配置
     */
    private static final Long FINAL_SLOW_TIME_VALUE = 2000L;

    /**
     * A null config falls back to a default-built HttpClientConfig; the connect timeout is used
     * both for the wait for a pooled connection and for opening the socket.
     */
    protected static void setRequestConfig(HttpClientConfig config, HttpRequestBase httpRequestBase) {
        if (config == null) {
            config = new HttpClientConfig.Builder().build();
        }
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(config.getConnectTimeout())
                .setConnectTimeout(config.getConnectTimeout())
                .setSocketTimeout(config.getSocketTimeout()).build();
        httpRequestBase.setConfig(requestConfig);
    }

    /**
     * Parses headersStr as a JSON object and sets one header per key, replacing any header of that
     * name; values become text via String.valueOf, e.g. {"X-Retry":3} sends "3". Null or empty
     * input sets nothing, and malformed JSON throws from the JSONObject constructor.
     */
    protected static void setHeaders(HttpRequestBase base, String headersStr) {
        if (headersStr != null && !"".equals(headersStr)) {
            JSONObject headers = new JSONObject(headersStr);
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = String.valueOf(headers.get(key));
                base.setHeader(key, val);
            }
        }
    }

    /**
     * Each value is stringified, so a nested object becomes its JSON text; params must not be
     * null, since keySet is called on it directly.
     */
    protected static List<NameValuePair> paramsConverter(JSONObject params) {
        List<NameValuePair> nameValuePairs = new LinkedList<>();
        Set<String> paramsSet = params.keySet();
        for (String key : paramsSet) {
            nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
        }
        return nameValuePairs;
    }

    /**
     * Sends body as raw UTF-8 text; a null or empty string leaves the request without an entity.
     */
    protected static void setBody(HttpEntityEnclosingRequestBase base, String body) {
        if (body != null && !"".equals(body)) {
            StringEntity se = new StringEntity(body, StandardCharsets.UTF_8);
            base.setEntity(se);
        }
    }

    protected static void setUrlEncodedBody(HttpEntityEnclosingRequestBase base, JSONObject body) throws UnsupportedEncodingException {
        // An empty JSON object leaves the request without an entity; body must not be null; values are sent as UTF-8.
        if (!body.isEmpty()) {
            base.setEntity(new UrlEncodedFormEntity(paramsConverter(body), StandardCharsets.UTF_8));
        }
    }

    /**
     * begin must be the System.currentTimeMillis() value taken before the request ran, because the
     * logged duration is measured from it. Returns the body text for 2xx replies, null for a 2xx
     * reply without an entity, and a JSON error string otherwise.
     */
    protected static String getResponseData(long begin, HttpResponse response) {
        String result = null;
        try {
            String code = String.valueOf(response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            }
            // Only the first digit is compared with that of 200, so every 2xx passes; e.g. a 404
            // becomes {"status":"404","msg":{"entity":...,"reasonPhrase":...}}, with the status as
            // a string.
            if (!code.startsWith(String.valueOf(HttpStatus.SC_OK).substring(0, 1))) {

                String reasonPhrase = response.getStatusLine().getReasonPhrase();
                JSONObject errorResult = new JSONObject();
                errorResult.put("status", code);
                errorResult.put("msg", new JSONObject().put("entity", result).put("reasonPhrase", reasonPhrase));
                result = errorResult.toString();

            }
        } catch (Exception e) {
            JSONObject errorResult = new JSONObject();
            int code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            String msg;
            // A failed connection becomes 504 with the host in msg; any other exception, including
            // a failure while reading the entity, becomes 500 with the exception text.
            if (e instanceof HttpHostConnectException connectException) {
                code = HttpStatus.SC_GATEWAY_TIMEOUT;
                msg = connectException.getHost() + " - 连接超时";
            } else {
                //其他异常捕获处理
                msg = e.toString();
            }
            errorResult.put("status", code).put("msg", msg).put("reasonPhrase", "");
            result = errorResult.toString();
        } finally {
            long time = System.currentTimeMillis() - begin;
            String text = "请求接口耗时：" + time + "ms";
            if (time >= FINAL_SLOW_TIME_VALUE) {
                //慢接口输出日志
                LOGGER.warn(text);
            } else {
                //非慢接口输出
                LOGGER.info(text);
            }

        }
        return result;
    }

    /**
     * Null or empty input yields only Content-Type application/json; the has check is
     * case-sensitive, so a key spelled content-type is kept and the default is added beside it.
     */
    public static JSONObject buildHeader(String headers) {
        JSONObject headerJson;
        if (headers != null && !"".equals(headers)) {
            headerJson = new JSONObject(headers);
        } else {
            headerJson = new JSONObject();
        }
        if (!headerJson.has("Content-Type")) {
            headerJson.put("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        }
        return headerJson;
    }
}
