/*
 * Base decorator for transports. Subclasses override protected hooks to change requests,
 * responses, signals, errors, the asynchronous flag or the way a worker runs, while the wrapped
 * transport does the real work. handleRequest runs filterRequest and then calls the wrapped
 * transport with a listener. That listener passes each response, signal or error through its hook
 * before the caller's listener sees it. The returned worker delegates to the wrapped worker, but
 * runs it through doRun. Each call creates its own requestLocalProps map, which all hooks of that
 * request share alongside the caller's attributes. A Signal thrown by filterRequest or doRun
 * becomes a message and is written straight to the connection's sink.
 */
package com.avast.web.filter;

import com.avast.cloud.Connection;
import com.avast.cloud.RequestResponseSession;
import com.avast.cloud.RequestResponseTransport;
import com.avast.cloud.RequestWorker;
import com.avast.cloud.ResponseListener;
import com.avast.cloud.Signal;
import com.avast.cloud.Sink;
import com.avast.cloud.Transport;
import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Filter for web transport. Easy-to-use.
 * Override filterRequest/filterResponse/filterError/filterSignal methods.
 * 
 * 
 */
public abstract class WebTransportFilter implements Transport {
	/**
	 * The wrapped transport, which receives the filtered request and every channel event.
	 */
	private final Transport transport;

	protected WebTransportFilter(Transport transport) {
		this.transport = transport;
	}

    private static final Logger logger = LoggerFactory.getLogger(WebTransportFilter.class);


    public RequestWorker handleRequest(Object request, final Connection connection, final ResponseListener responseListener, final Map<String, Object> attributes) throws Exception {
        // A new map per call, captured by the listener and the worker below, so the hooks of one
        // request share state without seeing other requests.
        final Map<String, Object> requestLocalProps = Maps.newHashMap();

        try {
            request = filterRequest(request, connection, attributes, requestLocalProps);
        } catch (Signal sig) {
            Object message = createRedirectMessage(attributes, sig, responseListener);
            return createRedirectWorker(connection, message);
        }

        final RequestWorker resultWorker = transport.handleRequest(request, connection, new ResponseListener() {
            public Object onResponse(Object response) throws Exception {
                Object newResponse = filterResponse(response, connection, requestLocalProps, attributes);

                // Only this path allows a null caller listener, in which case the filtered
                // response itself is returned.
                if (responseListener != null) {
                    return responseListener.onResponse(newResponse);
                } else {
                    return newResponse;
                }
            }

            public Object onSignal(Signal signal) throws Signal {
                try {
                    return filterSignal(signal, connection, requestLocalProps, attributes);
                } catch (Signal s) {
                    return responseListener.onSignal(s);
                }
            }

            public Object onError(Throwable error) throws Throwable {
                try {
                    return filterError(error, connection, requestLocalProps, attributes);
                } catch (Throwable s) {
                    return responseListener.onError(error);
                }
            }
        }, attributes);
        // A null worker from the wrapped transport, such as a page rejected by
        // PagePreFilterFactory, is passed up as null rather than wrapped.
        if (resultWorker == null) {
            return null;
        }
        return new RequestWorker() {
            public Closeable getSession() {
                return resultWorker.getSession();
            }
            public boolean isAsynchronous() {
                return getIsAsynchronous(resultWorker, requestLocalProps, attributes);
            }
            public void run() {
				try {
	                doRun(resultWorker, requestLocalProps, attributes, connection, responseListener);
				} catch(Signal signal) {
					Object message = createRedirectMessage(attributes, signal, responseListener);
                    doWriteToSink(connection, message, resultWorker);
				} catch (Exception ex) {
                    logger.error("Error in doRun: {}", ex.getMessage());
                    logger.debug("ST: ", ex);
					throw new RuntimeException();
				}
            }
            public Object getOrderKey() {
                return resultWorker.getOrderKey();
            }
        };
    }

    /**
     * The caller's listener is asked to turn the signal into a message. If it rethrows a Signal,
     * the message comes from RequestResponseTransport.setHttpResponseStatus, called with the
     * original signal and the attributes.
     */
    protected Object createRedirectMessage(Map<String, Object> attributes,
                                              Signal signal, final ResponseListener responseListener) {
        Object message;
        try {
            message = responseListener.onSignal(signal);
        } catch(Signal redirectSignal) {
            message = RequestResponseTransport.setHttpResponseStatus(signal, attributes);
        }
        return message;
    }

    /**
     * The worker is synchronous, with no order key and no session. Passing null to doWriteToSink
     * means keepAlive is false, so the connection is closed after the write.
     */
    protected RequestWorker createRedirectWorker(final Connection connection,
                                                  final Object message) {
        return new RequestWorker() {
            public void run() {
                doWriteToSink(connection, message, null);
            }

            public Object getOrderKey() {
                return null;
            }
            public boolean isAsynchronous() {
                return false;
            }
            public Closeable getSession() {
                return null;
            }
        };
    }

    protected void doWriteToSink(final Connection connection, final Object message, final RequestWorker requestWorker) {
        boolean keepAlive;

        // keepAlive is true only when the worker's session is a RequestResponseSession that
        // reports keep-alive. Every other case closes the connection once the write finishes.
        if (requestWorker != null && requestWorker.getSession() != null
                && requestWorker.getSession() instanceof RequestResponseSession)
        {
            RequestResponseSession session = (RequestResponseSession)requestWorker.getSession();
            keepAlive = session.isKeepAlive();
        } else {
            keepAlive = false;
        }

        try {
            Sink sink = connection.getSink();

            // Success and failure are handled the same way: the connection is closed unless it is
            // already closed or keep-alive applies.
            sink.write(message, new Sink.Listener() {
                @SuppressWarnings({"RefusedBequest"})
                public void onSuccess(Connection connection) throws IOException {
                    logger.debug("Success");
                    finish(connection);
                }

                @SuppressWarnings({"RefusedBequest"})
                public void onFailure(Connection connection, Throwable cause) throws IOException {
                    logger.debug("Failure");
                    finish(connection);
                }

                private void finish(Connection openConnection) throws IOException {
                    if (openConnection.isOpen() && !keepAlive) {
                            openConnection.close();
                    }
                }
            });
        } catch(Exception ex) {
            logger.error("Cannot write response message: " + ex.getMessage());
            logger.error("ST: ", ex);
        }

    }


	/**
	 * Default hook: the request is passed on unchanged.
	 */
	protected Object filterRequest(Object request, Connection connection, Map<String, Object> attributes, Map<String, Object> requestLocalProps) throws Exception {
		return request;
	};

	protected Object filterResponse(Object response, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Exception {
		return response;
	};

	/**
	 * Default hook: the signal is rethrown, so the listener in handleRequest forwards it to the
	 * caller's listener.
	 */
	protected Object filterSignal(Signal signal, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Signal {
		throw signal;
	}
	/**
	 * Default hook: the error is rethrown, so the caller's listener receives it.
	 */
	protected Object filterError(Throwable error, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Throwable {
		throw error;
	}
	protected boolean getIsAsynchronous(RequestWorker worker, Map<String, Object> requestLocalProps, Map<String, Object> attributes) {
		return worker.isAsynchronous();
	}

	/**
	 * Default hook: just runs the worker. RequestContextFilterFactory overrides it to wrap the run
	 * with context setup and a session flush.
	 */
	protected void doRun(RequestWorker worker, Map<String, Object> requestLocalProps, Map<String, Object> attributes, Connection connection, ResponseListener responseListener) throws Exception {
		worker.run();
	}
	/**
	 * Channel events bypass every hook and go straight to the wrapped transport.
	 */
	public List<EventJob> channelEvent(CloudEvent cloudEvent, Connection connection) {
		return transport.channelEvent(cloudEvent, connection);
	}


}
