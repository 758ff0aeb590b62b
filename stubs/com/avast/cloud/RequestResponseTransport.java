package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * Stand-in for the HTTP transport framework (not published): the transport that hands an HTTP
 * request to the handler a subclass picks for its path, and writes the handler's answer. Response
 * headers come from the "Response:&lt;Header&gt;" attributes.
 */
public abstract class RequestResponseTransport implements Transport {
    private static final String RESPONSE_PREFIX = "Response:";

    /**
     * The stand-in host shares nothing through the context.
     */
    protected RequestResponseTransport(TransportContext transportContext) {
    }

    /**
     * Returns what getRequestBuilder needs to serve the path, or null when this transport does not
     * serve it.
     */
    protected abstract Object matchPrefix(Connection connection, HttpRequest request, String uriPath);

    protected abstract RequestBuilder getRequestBuilder(Connection connection, String uriPath, HttpRequest request,
                                                        Map<String, Object> attributes, Object match) throws Exception;

    @Override
    public RequestWorker handleRequest(Object request, final Connection connection, final ResponseListener responseListener,
                                       final Map<String, Object> attributes) throws Exception {
        if (!(request instanceof HttpRequest)) {
            return null;
        }
        HttpRequest httpRequest = (HttpRequest) request;
        QueryStringDecoder query = new QueryStringDecoder(httpRequest.getUri());
        Object match = matchPrefix(connection, httpRequest, query.getPath());
        if (match == null) {
            return null;
        }
        RequestBuilder builder = getRequestBuilder(connection, query.getPath(), httpRequest, attributes, match);
        final RequestResponseSession session = new RequestResponseSession(
                builder.keepAlive && HttpHeaders.isKeepAlive(httpRequest), connection.getRemoteAddress());
        RequestContext requestContext = new RequestContext(builder.method, builder.path, query.getParameters(), attributes, session);
        @SuppressWarnings("unchecked")
        RequestHandler<Object, ?> handler = (RequestHandler<Object, ?>) builder.handler;
        final RequestJob<?> job = handler.handleRequest(requestContext, httpRequest.getContent());
        return new RequestWorker() {
            @Override
            public void run() {
                write(connection, answer(job, responseListener, attributes), session.isKeepAlive());
            }

            @Override
            public Closeable getSession() {
                return session;
            }

            @Override
            public boolean isAsynchronous() {
                return job.isAsynchronous();
            }

            @Override
            public Object getOrderKey() {
                return job.getOrderKey();
            }
        };
    }

    @Override
    public List<EventJob> channelEvent(CloudEvent event, Connection connection) {
        return Collections.emptyList();
    }

    private static Object answer(RequestJob<?> job, ResponseListener listener, Map<String, Object> attributes) {
        try {
            ChannelBuffer body = (ChannelBuffer) job.call();
            DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            addResponseHeaders(response, attributes);
            response.setContent(body == null ? ChannelBuffers.EMPTY_BUFFER : body);
            HttpHeaders.setContentLength(response, response.getContent().readableBytes());
            return listener.onResponse(response);
        } catch (Signal signal) {
            try {
                return listener.onSignal(signal);
            } catch (Signal rethrown) {
                return setHttpResponseStatus(rethrown, attributes);
            }
        } catch (Throwable error) {
            try {
                return listener.onError(error);
            } catch (Throwable rethrown) {
                return emptyResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Writes the message and closes the connection afterwards unless it is kept alive.
     */
    static void write(Connection connection, Object message, final boolean keepAlive) {
        connection.getSink().write(message, new Sink.Listener() {
            @Override
            public void onSuccess(Connection connection) throws IOException {
                if (!keepAlive) {
                    connection.close();
                }
            }

            @Override
            public void onFailure(Connection connection, Throwable cause) throws IOException {
                connection.close();
            }
        });
    }

    /**
     * The response for a signal: its status, no body, and the "Response:" attributes as headers.
     */
    public static Object setHttpResponseStatus(Signal signal, Map<String, Object> attributes) {
        DefaultHttpResponse response = emptyResponse(HttpResponseStatus.valueOf(signal.getStatus()));
        addResponseHeaders(response, attributes);
        return response;
    }

    static DefaultHttpResponse emptyResponse(HttpResponseStatus status) {
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        HttpHeaders.setContentLength(response, 0);
        return response;
    }

    /**
     * A list value gives one header per element.
     */
    private static void addResponseHeaders(DefaultHttpResponse response, Map<String, Object> attributes) {
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            if (attribute.getKey().startsWith(RESPONSE_PREFIX) && attribute.getValue() != null) {
                String name = attribute.getKey().substring(RESPONSE_PREFIX.length());
                if (attribute.getValue() instanceof Iterable) {
                    response.headers().set(name, (Iterable<?>) attribute.getValue());
                } else {
                    response.headers().set(name, attribute.getValue());
                }
            }
        }
    }

    /**
     * How to serve one request.
     */
    public static class RequestBuilder {
        private String method;
        private int queryType;
        private RequestHandler<?, ?> handler;
        private String path;
        private boolean keepAlive;

        public RequestBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        public RequestBuilder setQueryType(int queryType) {
            this.queryType = queryType;
            return this;
        }

        public RequestBuilder setHandler(RequestHandler<?, ?> handler) {
            this.handler = handler;
            return this;
        }

        public RequestBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public RequestBuilder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }
    }
}
