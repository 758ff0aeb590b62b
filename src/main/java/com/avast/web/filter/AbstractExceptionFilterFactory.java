/*
 * Wraps a transport so that responses get a GMT Date header and failures turn into 307 redirects
 * to a URL chosen by the subclass's buildErrorUrl. There are three failure paths. If the wrapped
 * handleRequest throws, the redirect is built at once and written when the returned worker runs.
 * If the wrapped worker's run throws, the redirect is written to the connection right away. If an
 * error reaches the listener, filterError returns the redirect as the response. Redirect messages
 * are written directly to the connection's sink, which is then closed unless the request's session
 * is keep-alive.
 */
package com.avast.web.filter;

import com.avast.cloud.Connection;
import com.avast.cloud.Redirects;
import com.avast.cloud.RequestResponseSession;
import com.avast.cloud.RequestResponseTransport;
import com.avast.cloud.RequestWorker;
import com.avast.cloud.ResponseListener;
import com.avast.cloud.Signal;
import com.avast.cloud.Sink;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilterFactory;
import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.avast.syringe.config.ConfigBean;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public abstract class AbstractExceptionFilterFactory extends TransportFilterFactory {
	private static final Logger logger = LoggerFactory.getLogger(AbstractExceptionFilterFactory.class);
	
	
	@Override
	protected Transport createTransportFilter(TransportContext transportContext, final Transport transport) throws Exception {
		return new Transport() {
			public RequestWorker handleRequest(Object request, final Connection connection, final ResponseListener responseListener, final Map<String, Object> attributes) throws Exception {
				try{
					// The substitute listener adds the Date header to responses, passes signals on
					// unchanged and turns errors into redirects before anything reaches the
					// caller's listener.
					final RequestWorker resultWorker = transport.handleRequest(request, connection, new ResponseListener() {
						
						@Override
						public Object onResponse(Object response) throws Exception {
							// With no outer listener, the filtered response itself becomes the
							// return value.
							Object newResponse = filterResponse(response, connection, attributes);
							if(responseListener != null){
								return responseListener.onResponse(newResponse);
							} else {
								return newResponse;
							}
						}
						
						@Override
						public Object onSignal(Signal signal) throws Signal {
							// A null responseListener here would throw NullPointerException,
							// unlike onResponse.
							return responseListener.onSignal(signal);
						}
						
						@Override
						public Object onError(Throwable error) throws Throwable {
							try{
								return filterError(error, connection, attributes);
							} catch(Exception s){
								return responseListener.onError(error);
							}
						}
					}, attributes);
					// A null worker is passed through as is, with no wrapper and no error
					// handling.
					if(resultWorker == null){
						return null;
					}
					// Session and asynchrony are delegated so that doWriteToSink can read
					// keep-alive from the real session when run fails.
					return new RequestWorker() {
						@Override
						public Closeable getSession() {
							return resultWorker.getSession();
						}
						
						@Override
						public boolean isAsynchronous() {return resultWorker.isAsynchronous();
						}
						
						@Override
						public void run() {
							// Failures while running become a 307 redirect written straight to the
							// connection, not a thrown exception.
							try{
								resultWorker.run();
							} catch(Exception ex){
								logger.error("Error in run: {}", ex.getMessage());
								logger.debug("ST: ", ex);
								// Passing resultWorker lets its RequestResponseSession decide
								// whether the connection stays open after the redirect is written.
								String url = buildErrorUrl(ex, attributes);
								Signal signal = Redirects.sendRedirect(HttpResponseStatus.TEMPORARY_REDIRECT.getCode(), url, null, attributes);
								Object message = createRedirectMessage(attributes, signal, responseListener);
								doWriteToSink(connection, message, resultWorker);
							}
						}
						@Override
						public Object getOrderKey() {return null;}
					};
				} catch(Exception ex){
					logger.error("Error in run: {}", ex.getMessage());
					logger.debug("ST: ", ex);
					String url = buildErrorUrl(ex, attributes);
					Signal signal = Redirects.sendRedirect(HttpResponseStatus.TEMPORARY_REDIRECT.getCode(), url, null, attributes);
					final Object message = createRedirectMessage(attributes, signal, responseListener);
					return new RequestWorker() {
						public void run() {
							doWriteToSink(connection, message, null);
						}
						public boolean isAsynchronous() {return false;}
						public Closeable getSession() {return null;}
						public Object getOrderKey() {return null;}
					};
				}
				
				
			}
			
			public List<EventJob> channelEvent(CloudEvent e, Connection connection) {return transport.channelEvent(e, connection);}
		};
	}

	/**
	 * The listener gets the first chance to turn the redirect signal into a message. If it
	 * rethrows the Signal, the signal is converted with setHttpResponseStatus instead.
	 */
	private Object createRedirectMessage(final Map<String, Object> attributes, Signal signal, final ResponseListener responseListener) {
		Object message;
		try{
			message = responseListener.onSignal(signal);
		} catch(Signal s){
			message = RequestResponseTransport.setHttpResponseStatus(signal, attributes);
		}
		return message;
	}
	
	/**
	 * keepAlive is fixed before the write and captured by the listener. Success and failure both
	 * close a still-open connection unless the session was a keep-alive RequestResponseSession.
	 */
	private void doWriteToSink(Connection connection, Object message, final RequestWorker requestWorker) {
		final boolean keepAlive;
		if(requestWorker != null && requestWorker.getSession() != null && requestWorker.getSession() instanceof RequestResponseSession){
			RequestResponseSession session = (RequestResponseSession)requestWorker.getSession();
			keepAlive = session.isKeepAlive();
		} else {
			keepAlive = false;
		}
		try{
			Sink sink = connection.getSink();
			sink.write(message, new Sink.Listener() {
				
				@Override
				public void onSuccess(Connection connection) throws IOException {
					logger.debug("Success");
					finish(connection);
				}
				
				@Override
				public void onFailure(Connection connection, Throwable cause) throws IOException {
					logger.debug("Failure");
					finish(connection);
				}
				
				private void finish(Connection connection) throws IOException {
					if (connection.isOpen() && !keepAlive) {
						connection.close();
					}
				}
			});
		} catch(Exception ex){
			logger.error("Cannot write response message: " + ex.getMessage());
			logger.error("ST: ", ex);
		}
	}
	
	/**
	 * Any response that is not a DefaultHttpResponse fails the cast, and the exception is caught,
	 * so the response goes on unchanged without a Date header. A null response also ends up in the
	 * catch block, because setHeader fails, and null is returned.
	 */
	private Object filterResponse(Object response, Connection connection, Map<String, Object> attributes) throws Exception {
		DefaultHttpResponse httpResponse;
		try {
			httpResponse = (DefaultHttpResponse)response;
			httpResponse.setHeader("Date", getDateFormat().format(new Date()));
			return httpResponse;
		} catch (Exception ex) {
			logger.debug("Response is not HttpResponse. Date not added.");
			return response;
		}
	}
	
	/**
	 * Logs the full error, then returns the 307 redirect as an HTTP response, without consulting
	 * the outer listener.
	 */
	private Object filterError(Throwable error, Connection connection, Map<String, Object> attributes) throws Throwable {
        logger.error("Exception caught: ", error);
        String url = buildErrorUrl(error, attributes);
        // Errors reported through the listener redirect with 307, like failures in run.
        Signal signal = Redirects.sendRedirect(HttpResponseStatus.TEMPORARY_REDIRECT.getCode(), url, null, attributes);
        logger.debug("Redirecting user after error to: {}", url);
        return RequestResponseTransport.setHttpResponseStatus(signal, attributes);
    }
	
	/**
	 * Subclass contract: return the redirect target for a failure. It is called on all three
	 * failure paths, with the request attributes available for building the URL.
	 */
	public abstract String buildErrorUrl(Throwable throwable, Map<String, Object> attributes);
	
	/**
	 * A new formatter is made per call because SimpleDateFormat is not thread-safe. It gives the
	 * HTTP date form: short day and month names in US English, a 24-hour time and the GMT zone.
	 */
	private SimpleDateFormat getDateFormat(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat;
	}

}
