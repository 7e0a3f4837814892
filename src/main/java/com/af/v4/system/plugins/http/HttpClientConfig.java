/*
 * Holds the connect and socket timeouts for one request as an immutable pair, in milliseconds.
 * Instances are made only through the nested Builder, which starts from 5000 ms connect and 30000
 * ms socket and lets either value be overridden before build copies both in.
 */
package com.af.v4.system.plugins.http;

/**
 * 单次请求的超时配置，单位ms
 */
public class HttpClientConfig {
    private final int connectTimeout;
    private final int socketTimeout;

    private HttpClientConfig(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {
        /**
         * These defaults apply whenever a setter is not called. No range check is made, so zero or
         * negative values pass through unchanged.
         */
        private int connectTimeout = 5000;
        private int socketTimeout = 30000;

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public HttpClientConfig build() {
            return new HttpClientConfig(connectTimeout, socketTimeout);
        }
    }
}
