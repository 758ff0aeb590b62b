/*
 * Event handler fixed to plain EventObject, for dispose notifications.
 */
package com.avast.web.core;

import java.util.EventObject;

public interface DisposeHandler extends EventHandler<EventObject> {
}
