package com.avast.cloud;

import com.google.common.base.Optional;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the HTTP transport framework (not published): one request-response exchange: whether its
 * connection stays open and who the client is.
 */
public class RequestResponseSession implements Closeable {
    private final boolean keepAlive;
    private final ClientInfo clientInfo;

    public RequestResponseSession(boolean keepAlive, InetSocketAddress remoteAddress) {
        this.keepAlive = keepAlive;
        this.clientInfo = new ClientInfo(remoteAddress == null ? null : remoteAddress.getAddress());
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * The exchange holds nothing to release.
     */
    @Override
    public void close() {
    }

    public static class ClientInfo {
        private final InetAddress originatingAddress;

        ClientInfo(InetAddress originatingAddress) {
            this.originatingAddress = originatingAddress;
        }

        public Optional<InetAddress> getOriginatingAddress() {
            return Optional.fromNullable(originatingAddress);
        }
    }
}
