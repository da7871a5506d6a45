/*
 * Stand-in for the platform REST client com.huawei.bsp; it is not that client.
 * Only the members this project calls are here.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Gives REST clients that send real HTTP requests with the JDK's client. A relative URL is resolved against
 * the setting ats.rest.base.url (system property, or environment variable ATS_REST_BASE_URL), by default
 * protocol://localhost.
 */
public final class RestfulFactory {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private RestfulFactory() {
    }

    /**
     * A client for the protocol.
     *
     * @param protocol the protocol, such as https
     * @return the client
     */
    public static Restful getRestInstance(String protocol) {
        return new JdkRestful(protocol);
    }

    private static final class JdkRestful implements Restful {

        private final String protocol;

        private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

        JdkRestful(String protocol) {
            this.protocol = protocol;
        }

        @Override
        public RestfulResponse post(String url, RestfulParametes params) throws ServiceException {
            String body = params.getRawData() == null ? "" : params.getRawData();
            return send(url, params, HttpRequest.BodyPublishers.ofString(body), "POST");
        }

        @Override
        public RestfulResponse get(String url, RestfulParametes params) throws ServiceException {
            return send(url, params, HttpRequest.BodyPublishers.noBody(), "GET");
        }

        private RestfulResponse send(String url, RestfulParametes params, HttpRequest.BodyPublisher body,
            String method) throws ServiceException {
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder(resolve(url)).timeout(TIMEOUT)
                    .method(method, body);
                params.getHeaderMap().forEach(builder::header);
                HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                return new RestfulResponse(response.statusCode(), response.body());
            } catch (IOException | IllegalArgumentException e) {
                throw new ServiceException("send " + method + " " + url + " failed", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ServiceException("send " + method + " " + url + " interrupted", e);
            }
        }

        private URI resolve(String url) {
            URI uri = URI.create(url);
            if (uri.isAbsolute()) {
                return uri;
            }
            String base = System.getProperty("ats.rest.base.url", System.getenv("ATS_REST_BASE_URL"));
            return URI.create(base == null ? protocol + "://localhost" : base).resolve(uri);
        }
    }
}
