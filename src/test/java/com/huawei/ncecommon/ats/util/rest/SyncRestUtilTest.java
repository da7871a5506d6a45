/*
 * Runs a JDK HttpServer on a free loopback port for each test and points ats.rest.base.url at it,
 * so relative paths passed to SyncRestUtil reach this server. The handler records each exchange
 * and its body in queues and always answers 200 with ANSWER. The tests read the queues to check
 * the method, path, headers and body that were sent. They also check that bad input or a stopped
 * server yields an empty Optional instead of an exception.
 */
package com.huawei.ncecommon.ats.util.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.ncecommon.ats.model.cloudsop.QueryFixedNetworkElementOutput;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SyncRestUtil against a local HTTP server that the base-address setting points at.
 */
public class SyncRestUtilTest {

    /**
     * Shaped like QueryFixedNetworkElementOutput: a truncation flag, a marker, a total and a list
     * of elements, only the first of which has a vendor.
     */
    private static final String ANSWER = "{\"isTruncated\":true,\"marker\":\"m2\",\"total\":9,"
        + "\"objList\":[{\"deviceId\":\"ne-1\",\"vendor\":\"x\"},{\"deviceId\":\"ne-2\"}]}";

    /**
     * The handler runs on the server's own thread, so exchanges and bodies reach the test through
     * thread-safe queues. A timed poll waits for them.
     */
    private final BlockingQueue<HttpExchange> requests = new LinkedBlockingQueue<>();

    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    private HttpServer server;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest", exchange -> {
            // The body is read into the queue before replying, because its stream can be read only
            // once.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(exchange);
            byte[] answer = ANSWER.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which is what the fixed-length header requires.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        // The URL is set after start, so getAddress reports the port actually bound.
        System.setProperty("ats.rest.base.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        // The property is cleared so that later tests do not resolve paths against a stopped
        // server.
        System.clearProperty("ats.rest.base.url");
    }

    @Test
    void postsInputAsJsonWithBackendHeaderAndReadsTheAnswer() throws Exception {
        // The map is expected to arrive serialised as {"name":"ne"}, and the third argument as the
        // XX-Backend header.
        Optional<RestfulResponse> response = SyncRestUtil.postRestResponse(Map.of("name", "ne"), "/rest/query",
            "instance-7");
        assertEquals(200, response.get().getStatus());
        QueryFixedNetworkElementOutput output = new ObjectMapper().readValue(response.get().getResponseContent(),
            QueryFixedNetworkElementOutput.class);
        assertTrue(output.isTruncated());
        assertEquals("m2", output.getMarker());
        assertEquals("ne-2", output.getObjList().get(1).getDeviceId());

        HttpExchange request = requests.poll(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getRequestMethod());
        assertEquals("/rest/query", request.getRequestURI().getPath());
        assertEquals("application/json", request.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("instance-7", request.getRequestHeaders().getFirst("XX-Backend"));
        assertEquals("{\"name\":\"ne\"}", bodies.poll(10, TimeUnit.SECONDS));

        String base = System.getProperty("ats.rest.base.url");
        // An absolute URL is used as given; a null backend sends no XX-Backend header, and a plain
        // string is serialised as a JSON string literal.
        SyncRestUtil.postRestResponse("text", base + "/rest/plain", null);
        assertNull(requests.poll(10, TimeUnit.SECONDS).getRequestHeaders().getFirst("XX-Backend"));
        assertEquals("\"text\"", bodies.poll(10, TimeUnit.SECONDS));

        // A null input, an empty URL and an unreachable server each give an empty Optional.
        assertFalse(SyncRestUtil.postRestResponse(null, "/rest/query", null).isPresent());
        assertFalse(SyncRestUtil.postRestResponse("x", "", null).isPresent());
        server.stop(0);
        assertFalse(SyncRestUtil.postRestResponse("x", "/rest/query", null).isPresent());
    }

    @Test
    void getsWithHeadersAndReadsTheAnswer() throws Exception {
        // The query string is kept, and each map entry becomes a request header.
        Optional<RestfulResponse> response = SyncRestUtil.getRestResponse("/rest/devices?marker=m1",
            Map.of("X-Token", "secret"));
        assertEquals(ANSWER, response.get().getResponseContent());
        HttpExchange request = requests.poll(10, TimeUnit.SECONDS);
        assertEquals("GET", request.getRequestMethod());
        assertEquals("marker=m1", request.getRequestURI().getQuery());
        assertEquals("secret", request.getRequestHeaders().getFirst("X-Token"));
        // Null headers are accepted.
        assertTrue(SyncRestUtil.getRestResponse("/rest/devices", null).isPresent());
        assertFalse(SyncRestUtil.getRestResponse("", null).isPresent());
    }
}
