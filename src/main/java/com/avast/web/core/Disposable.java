/*
 * Contract for objects that can be disposed and that expose a subscriber for dispose
 * notifications.
 */
package com.avast.web.core;

import java.util.EventObject;

public interface Disposable {

    EventSubscriber<EventObject> onDispose();

    void dispose();


    public class DisposableEventSubscriber extends EventSubscriber<EventObject> {
        public void invoke(EventObject obj) {
            invokeInternal(obj);
        }

    }
}
