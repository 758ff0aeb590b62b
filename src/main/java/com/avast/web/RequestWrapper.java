/*
 * Adapts a RequestContext into a per-request holder of method, path, cookies, query and form
 * parameters, headers and client address. wrapRequestContext reads all of these from the context
 * and its attribute map. wrapPostRequestContext also parses a form-encoded body into the post
 * parameters. Headers come from attributes whose keys start with "Request:". The setters let
 * callers replace any field after wrapping, and the single-value getters return the first value
 * stored for a name.
 */
package com.avast.web;

import com.avast.cloud.RequestContext;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestWrapper {

    /**
     * Key under which the context's attribute map holds the request's cookie set.
     */
    public static final String COOKIES_ATTRIBUTE_NAME = "REQUEST_COOKIES";
    public static final String COOKIE_PARAM = "IdResponse:Set-Cookie";
    private Map<String, Object> attributes;

    public enum RequestMethod {
        POST("POST"),
        GET("GET");

        private String code;

        private RequestMethod(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static List<RequestMethod> getAll() {
            return Arrays.asList(RequestMethod.values());
        }

        /**
         * Codes are matched ignoring case, so "post" gives POST; any other method such as "PUT",
         * or a null name, yields null.
         */
        public static RequestMethod resolveRequestMethod(String name) {
            for (RequestMethod method : RequestWrapper.RequestMethod.getAll()) {
                if (method.getCode().equalsIgnoreCase(name)) {
                    return method;
                }
            }
            return null;
        }
    }

    private Map<String, List<String>> getParameters = new HashMap<String, List<String>>();
    /**
     * Starts empty, so getPostParameter returns null instead of failing on wrappers built only by
     * wrapRequestContext.
     */
    private Map<String, List<String>> postParameters = new HashMap<String, List<String>>();
    /**
     * Replaced by an immutable copy in wrapRequestContext; stays an empty mutable map otherwise.
     */
    private Map<String, String> httpHeaders = new HashMap<>();
    private RequestMethod method;
    private String path;
    private Set<Cookie> cookies;
    private String remoteAddress;
    private RequestContext requestContext;

    private static final Logger logger = LoggerFactory.getLogger(RequestWrapper.class);

    /**
     * Wrap GET request.
     *
     * @param context context containing GET params, request method and cookie
     * @return wrapper containing data from context, or null if the context is invalid
     */
    public static RequestWrapper wrapRequestContext(RequestContext context) {
        Map<String, List<String>> params = context.getParameters();
        RequestWrapper.RequestMethod method = RequestWrapper.RequestMethod.resolveRequestMethod(context.getMethod());
        String path = context.getPath();
        Map<String, Object> attributes = context.getAttributes();
        // Without an attribute map neither cookies nor headers can be read, so no wrapper is
        // built.
        if (attributes == null) {
            return null;
        }

        Set<Cookie> cookie = null;
        try {
            // The cast checks only for Set, not its element type, so only a non-Set value fails
            // here and yields null; a missing attribute leaves cookies null.
            cookie = (Set<Cookie>) attributes.get(COOKIES_ATTRIBUTE_NAME);
        } catch (Exception ex) {
            return null;
        }

        RequestWrapper wrapper = new RequestWrapper();
        wrapper.setRequestContext(context);
        wrapper.setGetParameters(params);
        wrapper.setMethod(method);
        wrapper.setPath(path);
        wrapper.setCookies(cookie);
        wrapper.setAttributes(attributes);
        Optional<String> originatingAddress = context.getSession().getClientInfo().getOriginatingAddress().transform(new Function<InetAddress, String>() {
            @Nullable
            @Override
            public String apply(InetAddress input) {
                return input.toString();
            }
        });
        String remoteAddress = originatingAddress.or("");
        wrapper.setRemoteAddress(remoteAddress);
        // extractHttpHeaders keeps only String values, so the copy never meets the nulls that
        // ImmutableMap.copyOf rejects; the stored map cannot be modified.
        wrapper.httpHeaders = ImmutableMap.copyOf(extractHttpHeaders(context.getAttributes()));
        return wrapper;
    }

    public static class PostBodyDecodingException extends Exception {
        public PostBodyDecodingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Wrap POST request
     *
     * @param requestContext context containing GET params, request method and cookie
     * @param requestContent POST body content
     * @return wrapper containing data from context and the parsed POST parameters
     * @throws UnsupportedEncodingException if UTF-8 decoding is not supported
     * @throws PostBodyDecodingException if the POST body cannot be decoded
     */
    public static RequestWrapper wrapPostRequestContext(RequestContext requestContext, ChannelBuffer requestContent) throws UnsupportedEncodingException, PostBodyDecodingException {
        // The body is parsed before wrapping, so a decoding failure throws before any wrapper
        // exists.
        Map<String, List<String>> postParams = getParsedParamsFromChannelBuffer(requestContent);
        RequestWrapper wrapper = wrapRequestContext(requestContext);
        wrapper.setPostParameters(postParams);
        return wrapper;
    }

    public Map<String, List<String>> getGetParameters() {
        return getParameters;
    }

    public void setGetParameters(Map<String, List<String>> getParameters) {
        this.getParameters = getParameters;
    }

    /**
     * Returns the first value of a name, e.g. "1" for ["1", "2"]; a missing name or an empty list
     * gives null.
     */
    public String getGetParameter(String name) {
        List<String> values = getParameters.get(name);
        if (values != null && values.size() > 0) {
            return values.get(0);
        } else {
            return null;
        }
    }

    /**
     * Applies the same first-value rule as getGetParameter to the parsed form body.
     */
    public String getPostParameter(String name) {
        List<String> values = postParameters.get(name);
        if (values != null && values.size() > 0) {
            return values.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the stored list itself, or null for a missing or empty entry; it never returns an
     * empty list.
     */
    public List<String> getGetParameters(String name) {
        List<String> values = getParameters.get(name);
        if (values != null && !values.isEmpty()) {
            return values;
        } else {
            return null;
        }
    }


    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Set<Cookie> getCookies() {
        return cookies;
    }

    public void setCookies(Set<Cookie> cookies) {
        this.cookies = cookies;
    }

    public Map<String, List<String>> getPostParameters() {
        return postParameters;
    }

    public void setPostParameters(Map<String, List<String>> postParameters) {
        this.postParameters = postParameters;
    }

    public final Map<String, Object> getAttributes() {
        return attributes;
    }

    public final void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public static Map<String, List<String>> getParsedParamsFromChannelBuffer(ChannelBuffer requestContent) throws UnsupportedEncodingException, PostBodyDecodingException {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        String content = requestContent.toString(Charset.forName("UTF-8"));
        for (String pair : content.split("&")) {
            // Each pair is split at its first '=' only, so "a=b=c" gives a -> ["b=c"]. Pairs
            // without '=' such as "flag" are dropped, and an empty body yields an empty map.
            String[] splittedPair = pair.split("=", 2);
            if (splittedPair.length == 2) {
                // decode each name and value separately so encoded '&' and '=' survive
                try {
                    // A repeated name adds its value to the name's list, in order.
                    String name = URLDecoder.decode(splittedPair[0], "UTF-8");
                    if (!result.containsKey(name)) {
                        result.put(name, new ArrayList<String>());
                    }
                    // URLDecoder turns '+' into a space, so "a+b" is stored as "a b".
                    result.get(name).add(URLDecoder.decode(splittedPair[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Rethrown as is, so the general catch below does not wrap it.
                    throw e;
                } catch (Exception e) {
                    // Other decoding failures are wrapped here, such as the
                    // IllegalArgumentException a malformed escape like "%zz" causes.
                    throw new PostBodyDecodingException("Error decoding application/x-www-form-urlencoded content", e);
                }
            }
        }

        return result;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Keeps only attributes whose key starts with "Request:" (case-sensitive) and whose value is a
     * String, and strips that prefix: "Request:User-Agent" becomes "User-Agent". The map must not
     * be null.
     */
    public static Map<String, String> extractHttpHeaders(Map<String, Object> attributes) {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getKey().startsWith("Request:")) {
                String headerName = StringUtils.removeStart(entry.getKey(), "Request:");
                if (entry.getValue() instanceof String) {
                    headers.put(headerName, (String)entry.getValue());
                }
            }
        }
        return headers;
    }
}
