/*
 * Base for filters that set up a request context around each worker run, with subclasses supplying
 * the context through createMyRequestContext. The filter it builds keeps the default request,
 * response, signal and error hooks and overrides only doRun. That override creates the context,
 * registers it with RequestContext.initialize, and runs the wrapped worker. Afterwards it flushes
 * the configured session context holder, if there is one, whether the run finished normally or
 * threw.
 */
package com.avast.web.filter;

import com.avast.cloud.Connection;
import com.avast.cloud.RequestWorker;
import com.avast.cloud.ResponseListener;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilterFactory;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.core.MyRequestContext;
import com.avast.web.core.RequestContext;
import com.avast.web.session.DefaultSessionContextHolder;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequestContextFilterFactory extends TransportFilterFactory {
    /**
     * Optional. When it is null, the flush after each run is skipped.
     */
    @ConfigProperty
    private DefaultSessionContextHolder sessionContext;

    private static final Logger logger = LoggerFactory.getLogger(RequestContextFilterFactory.class);

    protected Transport createTransportFilter(
            TransportContext transportContext, Transport wrappedTransport) throws Exception {
        return new WebTransportFilter(wrappedTransport) {
            // The context is built when the worker runs, not when the request is accepted, so each
            // run creates its own context from the same maps the other hooks see.
            protected void doRun(RequestWorker worker, Map<String, Object> requestLocalProps, Map<String, Object> attributes, Connection connection, ResponseListener responseListener) throws Exception {
                logger.debug("Creating request context.");
                MyRequestContext requestContext = createMyRequestContext(worker, requestLocalProps, attributes);
                logger.debug("Successfully created {}.", requestContext);
                RequestContext.initialize(requestContext);
                try {
                    super.doRun(worker, requestLocalProps, attributes, connection, responseListener);
                } finally {
                    // Because this sits in a finally block, the flush also happens when the worker
                    // throws a Signal. That is before WebTransportFilter's run() turns the Signal
                    // into a written response.
                    if (sessionContext != null) {
                        logger.debug("Flushing session context.");
                        sessionContext.flush();
                    }
                }
            }
        };
    }

    /**
     * Called once per worker run, with the wrapped worker, the per-request map and the connection
     * attributes. The result is logged and passed to RequestContext.initialize.
     */
    public abstract MyRequestContext createMyRequestContext(RequestWorker worker, Map<String, Object> requestLocalProps, Map<String, Object> attributes);
}
