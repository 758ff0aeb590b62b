/*
 * Prepares request data for later handlers and emits cookies on the way out. Each request's Cookie
 * header is decoded into a set stored under "REQUEST_COOKIES", and the raw URI and its decoded
 * query parameters are stored under REQUEST_URI_NAME and REQUEST_PARAM_NAME. Handlers that put a
 * Set of Cookie under NEW_COOKIES_TO_SEND_NAME get each cookie encoded into its own Set-Cookie
 * value. The values are added straight to a response, or, for a signal, stored as the
 * "Response:Set-Cookie" attribute. The hooks run through WebTransportFilter, whose super calls
 * finish each step.
 */
package com.avast.web.filter;

import com.avast.cloud.Connection;
import com.avast.cloud.Signal;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilterFactory;
import com.avast.syringe.config.ConfigBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.handler.codec.http.Cookie;
import org.jboss.netty.handler.codec.http.CookieDecoder;
import org.jboss.netty.handler.codec.http.CookieEncoder;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class CookieFilterFactory extends TransportFilterFactory {
	public final static String NEW_COOKIES_TO_SEND_NAME = "NEW_COOKIES_TO_SEND";
	public final static String REQUEST_URI_NAME = "REQUEST_URI";
	public final static String REQUEST_PARAM_NAME = "REQUEST_PARAM";
	private static final Logger logger = LoggerFactory.getLogger(CookieFilterFactory.class);

	@Override
	protected Transport createTransportFilter(TransportContext transportContext, Transport wrappedTransport) throws Exception {
		return new WebTransportFilter(wrappedTransport) {
			@Override
			protected Object filterRequest(Object request, Connection connection, Map<String, Object> attributes, Map<String, Object> requestLocalProps) throws Exception {
				// The cast means any request that is not a DefaultHttpRequest fails here with
				// ClassCastException.
				DefaultHttpRequest httpRequest = (DefaultHttpRequest)request;
				CookieDecoder httpCookieDecoder = new CookieDecoder();
				String cookiesHeader = httpRequest.getHeader(HttpHeaders.Names.COOKIE);
				Set<Cookie> cookies = null;
				// A missing header or a null decode result both become an empty set, so later
				// handlers never read null cookies.
				if(cookiesHeader == null){
					cookies = new HashSet<Cookie>();
				} else {
					cookies = httpCookieDecoder.decode(cookiesHeader);
					if(cookies == null){
						cookies = new HashSet<Cookie>();
					}
				}
				attributes.put("REQUEST_COOKIES", cookies);
				String uri = httpRequest.getUri();
				attributes.put(REQUEST_URI_NAME, uri);
				// Parameters map each name to a list of values, in order. For example,
				// "/a?x=1&x=2" gives x mapped to [1, 2].
				QueryStringDecoder decoder = new QueryStringDecoder(uri);
				attributes.put(REQUEST_PARAM_NAME, decoder.getParameters());
				
				return super.filterRequest(request, connection, attributes, requestLocalProps);
			}
			
			@Override
			protected Object filterSignal(Signal signal, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Signal {
				// A signal has no response object to add headers to, so the encoded cookies go
				// into attributes under the "Response:" prefix.
				List<String> resultCookies = getCookieHeadersFromAttributes(attributes);
				if(resultCookies != null && !resultCookies.isEmpty()){
					attributes.put("Response:" + HttpHeaders.Names.SET_COOKIE, resultCookies);
				}
				return super.filterSignal(signal, connection, requestLocalProps, attributes);
			}
			
			@Override
			protected Object filterResponse(Object response, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Exception {
				HttpResponse myResponse = (HttpResponse)response;
				try{
					List<String> newCookies = getCookieHeadersFromAttributes(attributes);
					if(newCookies != null && !newCookies.isEmpty()){
						// Each cookie gets its own Set-Cookie header rather than one combined
						// value.
						for (String header : newCookies) {
							myResponse.addHeader(HttpHeaders.Names.SET_COOKIE, header);
						}
					}
				} catch(Exception ex){
					logger.warn("Cannot encode cookies", ex);
				}
				
				return super.filterResponse(response, connection, requestLocalProps, attributes);
			}
			
			@SuppressWarnings("unchecked")
			private List<String> getCookieHeadersFromAttributes(Map<String, Object> attributes) {
				logger.debug("Starting to parse cookies.");
				try{
					Object object = attributes.get(NEW_COOKIES_TO_SEND_NAME);
					if(object == null) {
						return null;
					}
					List<String> result = new ArrayList<String>();
					
					Set<Cookie> cookieList = (Set<Cookie>)object;
					for (Cookie cookie : cookieList) {
						// A fresh server-mode encoder per cookie makes encode() return a
						// Set-Cookie value holding only that cookie.
						CookieEncoder cookieEncoder = new CookieEncoder(true);
						cookieEncoder.addCookie(cookie);
						String cookieString = cookieEncoder.encode();
						result.add(cookieString);
					}
					logger.debug("Cookies encoded: {}", result);
					
					return result;
				} catch(Exception ex){
					logger.warn("Cannot encode cookies", ex);
					return null;
				}
				
			}
		};
	}
}
