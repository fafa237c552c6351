/*
 * Runs a JDK HttpServer on a free loopback port with a cached thread pool, so each request is
 * answered on its own thread while the test thread polls. put stores a body and content type by
 * path, and handle derives an ETag from those bytes, picks 200, 304 or 404, and logs the outcome
 * in requests. Tests read requests after waitFor has pumped the Robolectric main looper, and use
 * delays to hold a path's answer so in-flight state can be seen. Call stop at the end to free the
 * port.
 */
package com.altero.pugpig.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An HTTP server on 127.0.0.1 for the tests. It serves the files put into it with an ETag,
 * answers 304 to a matching If-None-Match and 404 for any other path, and records each request.
 */
class TestServer {
    private final HttpServer server;
    /**
     * Concurrent maps, because handler threads read them while the test thread may still put.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /** Milliseconds to wait before answering a path. */
    final Map<String, Integer> delays = new ConcurrentHashMap<>();
    /** "path status" of each request, with " auth" added when it had an Authorization header. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool keeps a delayed answer on one path from blocking requests for another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    void put(String path, String type, String text) {
        put(path, type, text.getBytes(StandardCharsets.UTF_8));
    }

    void put(String path, String type, byte[] data) {
        files.put(path, data);
        types.put(path, type);
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // Paths without a delay sleep 0 ms, and an interrupt just ends the wait early.
            Thread.sleep(delays.getOrDefault(path, 0));
        } catch (InterruptedException ex) {}
        byte[] data = files.get(path);
        // The tag is the quoted Arrays.hashCode of the body, so putting identical bytes again
        // keeps the same tag.
        String etag = data == null ? null : "\"" + Arrays.hashCode(data) + "\"";
        // 304 needs the first If-None-Match value to equal the quoted tag exactly; a missing file
        // is 404 whatever the headers.
        int status = data == null ? 404 : etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // When present, the Authorization value itself follows the status after a space; without
        // it an entry reads like "/feed 304".
        requests.add(path + " " + status + (auth != null ? " " + auth : ""));
        if (data != null) {
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            exchange.getResponseHeaders().set("ETag", etag);
        }
        // A length of -1 sends no body, which is what a 304 or a 404 needs.
        exchange.sendResponseHeaders(status, status == 200 ? data.length : -1);
        if (status == 200) {
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }

    /** A zip of the given names and texts, in turn. */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory before the bytes are read out; an
        // odd number of arguments throws on the last name.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs callbacks the download code has posted to the main thread, which nothing else
            // would run in a Robolectric test.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more pass delivers callbacks posted around the moment the condition became true.
        ShadowLooper.idleMainLooper();
    }
}
