/*
 * Callback that receives one event of type T per handle call.
 */
package com.avast.web.core;

import java.util.EventObject;

public interface EventHandler<T extends EventObject> {
    void handle(T event);
}
