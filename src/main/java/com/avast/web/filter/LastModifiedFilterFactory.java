/*
 * Adds caching and browser-security headers and answers conditional requests with 304. The
 * configured lastModified time is formatted once in init. A request marked cacheable whose
 * If-Modified-Since is not earlier than that time gets a 304 written straight to the connection,
 * and the wrapped worker never runs. Each response passing through filterResponse gets
 * Last-Modified, Date, Cache-Control, HSTS, nosniff and XSS headers, plus X-Frame-Options DENY
 * unless framing is allowed. CORS allow headers are added when the request Origin fully matches a
 * configured pattern: on responses directly, on signals through "Response:" attributes.
 */
package com.avast.web.filter;

import com.avast.cloud.Connection;
import com.avast.cloud.RequestResponseSession;
import com.avast.cloud.RequestWorker;
import com.avast.cloud.ResponseListener;
import com.avast.cloud.Signal;
import com.avast.cloud.Sink;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilterFactory;
import com.avast.syringe.config.ConfigProperty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastModifiedFilterFactory extends TransportFilterFactory {
	/**
	 * Attribute key that a handler sets to Boolean TRUE to make one response cacheable; if it is
	 * absent, the response is not cached.
	 */
	public static final String CACHE_CONTENT = "_cache_content_";
	/**
	 * Attribute key whose Boolean TRUE value suppresses X-Frame-Options for one response.
	 */
	public static final String DISABLE_X_FRAME = "_disable_x_frame_";

	@ConfigProperty
	private Long lastModified;
	@ConfigProperty(optional = true)
	private Boolean cacheContent = true;
	@ConfigProperty(optional = true)
	private Integer staticContentMaxAge = 3600;
	@ConfigProperty
	private int keepAliveTimeOut = 10;
	@ConfigProperty(optional = true)
	private boolean canUseIframe = false;
	@ConfigProperty(optional = true)
	private List<String> originRegexs = new ArrayList<String>();
	/**
	 * Filled only by init, from originRegexs.
	 */
	private final List<Pattern> originPatterns = new ArrayList<Pattern>();

	private String lastModifiedString;
	private static final Logger logger = LoggerFactory.getLogger(LastModifiedFilterFactory.class);

	public LastModifiedFilterFactory() {
		logger.debug("");
	}

	@PostConstruct
	public void init(){
		lastModifiedString = getDateFormat().format(new Date(lastModified));
		if(originRegexs != null){
			for (String regex : originRegexs) {
				Pattern pattern = Pattern.compile(regex);
				originPatterns.add(pattern);
			}
		}
	}

	@Override
	protected Transport createTransportFilter(TransportContext transportContext, Transport wrappedTransport) throws Exception {
		return new WebTransportFilter(wrappedTransport) {

			@Override
			protected void doRun(RequestWorker worker, Map<String, Object> requestLocalProps, Map<String, Object> attributes, Connection connection,
			ResponseListener responseListener) throws Exception {
				if(cacheContent(attributes)){
					// The request header is read from the attributes under the "Request:" prefix
					// rather than from the request object.
					String ifModifiedHeader = (String)attributes.get("Request:" + HttpHeaders.Names.IF_MODIFIED_SINCE);
					if(StringUtils.isNotEmpty(ifModifiedHeader)){
						try {
							logger.debug("Trying to parse header: {}", ifModifiedHeader);
							Date dateFromHeader = getDateFormat().parse(ifModifiedHeader);
							// Integer division truncates toward zero. If lastModified is 12.500 s
							// into a minute and the header, which has only whole seconds, says 12
							// s, the difference is -500 ms, giving 0 and a 304. A header one full
							// second earlier gives -1, and the request is handled normally.
							long seconds = (dateFromHeader.getTime() - lastModified)/1000;
							if(seconds >= 0){
								logger.debug("Content has not changed.");
								DefaultHttpResponse message = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED);
								message.setHeader(HttpHeaders.Names.CONTENT_LENGTH, 0);
								message.setHeader(HttpHeaders.Names.CACHE_CONTROL, "max-age=" + staticContentMaxAge + ", private");
								// As in the error redirect path, the worker's session decides
								// whether the connection is closed after the 304 is written.
								final boolean keepAlive;
								if(worker != null && worker.getSession() != null && worker.getSession() instanceof RequestResponseSession){
									RequestResponseSession session = (RequestResponseSession)worker.getSession();
									keepAlive = session.isKeepAlive();
								} else {
									keepAlive = false;
								}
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
								// Returning here skips super.doRun, so the wrapped worker never
								// produces a response for this request.
								return;
							}
						} catch (Exception ex) {
							logger.error("Error during ifModifiedRequest.", ex);
						}
					}
				}
				super.doRun(worker, requestLocalProps, attributes, connection, responseListener);
			}

			@Override
			protected Object filterResponse(Object response, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Exception {
				// The cast means only DefaultHttpResponse values can pass this filter.
				DefaultHttpResponse httpResponse = (DefaultHttpResponse)response;
				httpResponse.setHeader(HttpHeaders.Names.LAST_MODIFIED, lastModifiedString);
				httpResponse.setHeader(HttpHeaders.Names.DATE, getDateFormat().format(new Date()));
				if(cacheContent(attributes)){
					httpResponse.setHeader(HttpHeaders.Names.CACHE_CONTROL, "max-age=" + staticContentMaxAge + ", private");
				} else {
					httpResponse.setHeader(HttpHeaders.Names.CACHE_CONTROL, "max-age=0, private");
				}
				// DENY is sent unless framing is allowed globally or this request set
				// DISABLE_X_FRAME.
				if(!canUseIframe && !disableXframe(attributes)){
					httpResponse.setHeader("X-Frame-Options", "DENY");
				}
				httpResponse.setHeader("Strict-Transport-Security", "max-age=31536000");
				//restrict MIME type
				httpResponse.addHeader("X-Content-Type-Options", "nosniff");
				httpResponse.setHeader("X-XSS-Protection", "1; mode=block");
				String origin = (String)attributes.get("Request:Origin");
				if(StringUtils.isNotEmpty(origin)){
					logger.debug("We have found origin header: {}", origin);
					boolean matches = false;
					// matches() needs the whole origin to match the pattern, not a substring. The
					// first pattern that matches ends the search.
					for (Pattern pattern : originPatterns) {
						Matcher matcher = pattern.matcher(origin);
						matches = matcher.matches();
						if(matches){
							break;
						}
					}
					if(matches){
						// The exact request origin is echoed back, not a wildcard, together with
						// allow-credentials true.
						httpResponse.addHeader("Access-Control-Allow-Origin", origin);
						httpResponse.addHeader("Access-Control-Allow-Credentials", true);
					}
				}
				return super.filterResponse(response, connection, requestLocalProps, attributes);
			}

			@Override
			protected Object filterSignal(Signal signal, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Signal {
				String origin = (String)attributes.get("Request:Origin");
				if(StringUtils.isNotEmpty(origin)){
					logger.debug("We have found origin header: {}", origin);
					boolean matches = false;
					for (Pattern pattern : originPatterns) {
						Matcher matcher = pattern.matcher(origin);
						matches = matcher.matches();
						if(matches){
							break;
						}
					}
					if(matches){
						// Signals carry no response yet, so the same CORS headers are passed as
						// "Response:" attributes.
						attributes.put("Response:Access-Control-Allow-Origin", origin);
						attributes.put("Response:Access-Control-Allow-Credentials", true);
					}
				}
				return super.filterSignal(signal, connection, requestLocalProps, attributes);
			}

		};
	}

	/**
	 * True only when the global flag is on and the request attribute is Boolean TRUE; a missing
	 * attribute gives false. A value of another type throws ClassCastException.
	 */
	private boolean cacheContent(Map<String, Object> attributes) {
		if(!cacheContent){
			return false;
		}
		Boolean doCache = (Boolean)attributes.get(CACHE_CONTENT);
		if(doCache != null && doCache){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The same rule as cacheContent, applied to DISABLE_X_FRAME, but with no global switch.
	 */
	private boolean disableXframe(Map<String, Object> attributes) {
		Boolean disable = (Boolean)attributes.get(DISABLE_X_FRAME);
		if(disable != null && disable){
			return disable;
		} else {
			return false;
		}
	}

	/**
	 * The same GMT HTTP date format is used to parse If-Modified-Since and to write the Date and
	 * Last-Modified headers; a new instance is made per call.
	 */
	private SimpleDateFormat getDateFormat(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat;
	}
}
