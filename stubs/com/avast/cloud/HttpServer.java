package com.avast.cloud;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

/**
 * Stand-in for the host of the HTTP transport framework (not published): a Netty 3 HTTP server
 * that hands each whole request, with its headers as "Request:&lt;Name&gt;" attributes, to the top
 * transport and runs the worker it returns. A request no transport takes gets a 404.
 */
public class HttpServer {
    public static final String DEFAULT_HOST = "127.0.0.1";

    private final String host;
    private final int port;
    private final Transport transport;
    private ServerBootstrap bootstrap;
    private Channel serverChannel;

    public HttpServer(String host, int port, Transport transport) {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    public HttpServer(int port, Transport transport) {
        this(DEFAULT_HOST, port, transport);
    }

    /**
     * Binds the address and returns the port listened on (a free one when the port is 0).
     */
    public int start() {
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(new HttpRequestDecoder(), new HttpChunkAggregator(1 << 20),
                        new HttpResponseEncoder(), new RequestHandler());
            }
        });
        serverChannel = bootstrap.bind(new InetSocketAddress(host, port));
        return ((InetSocketAddress) serverChannel.getLocalAddress()).getPort();
    }

    public void stop() {
        serverChannel.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

    private class RequestHandler extends SimpleChannelUpstreamHandler {
        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            HttpRequest request = (HttpRequest) e.getMessage();
            Map<String, Object> attributes = new HashMap<String, Object>();
            for (Map.Entry<String, String> header : request.headers()) {
                attributes.put("Request:" + header.getKey(), header.getValue());
            }
            Connection connection = new ChannelConnection(e.getChannel());
            RequestWorker worker;
            try {
                worker = transport.handleRequest(request, connection, new ResponseListener() {
                    @Override
                    public Object onResponse(Object response) {
                        return response;
                    }

                    @Override
                    public Object onSignal(Signal signal) throws Signal {
                        throw signal;
                    }

                    @Override
                    public Object onError(Throwable error) throws Throwable {
                        throw error;
                    }
                }, attributes);
            } catch (Exception ex) {
                fail(connection, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                return;
            }
            if (worker == null) {
                fail(connection, HttpResponseStatus.NOT_FOUND);
                return;
            }
            try {
                worker.run();
            } catch (RuntimeException ex) {
                fail(connection, HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            e.getChannel().close();
        }

        private void fail(Connection connection, HttpResponseStatus status) {
            RequestResponseTransport.write(connection, RequestResponseTransport.emptyResponse(status), false);
        }
    }

    private static class ChannelConnection implements Connection {
        private final Channel channel;

        ChannelConnection(Channel channel) {
            this.channel = channel;
        }

        @Override
        public Sink getSink() {
            return new Sink() {
                @Override
                public void write(Object message, final Listener listener) {
                    channel.write(message).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (future.isSuccess()) {
                                listener.onSuccess(ChannelConnection.this);
                            } else {
                                listener.onFailure(ChannelConnection.this, future.getCause());
                            }
                        }
                    });
                }
            };
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() {
            channel.close();
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return (InetSocketAddress) channel.getRemoteAddress();
        }
    }
}
