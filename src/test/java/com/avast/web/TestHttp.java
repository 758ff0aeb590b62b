package com.avast.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Sends real HTTP requests to a server on this machine; redirects are not followed.
 */
public final class TestHttp {
    /**
     * Pinning HTTP/1.1 stops the client from asking the server to upgrade plain connections to
     * HTTP/2.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public static HttpResponse<byte[]> send(int port, String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers alternates names and values, e.g. "Accept", "text/html". The builder rejects an
        // empty or odd-length array, so the call is skipped when none are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static HttpResponse<byte[]> get(int port, String path, String... headers) throws Exception {
        return send(port, "GET", path, null, headers);
    }

    /**
     * Decodes as UTF-8 whatever charset the response declares.
     */
    public static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }
}
