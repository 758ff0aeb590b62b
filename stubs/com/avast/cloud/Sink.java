package com.avast.cloud;

import java.io.IOException;

/**
 * Stand-in for the HTTP transport framework (not published): writes a message to a connection and reports how the write ended.
 */
public interface Sink {
    void write(Object message, Listener listener);

    interface Listener {
        void onSuccess(Connection connection) throws IOException;

        void onFailure(Connection connection, Throwable cause) throws IOException;
    }
}
