/*
 * Picks a handler for each HTTP request by testing the configured mappings in list order against
 * the request method and URI path, and turns the first hit into the request sent on. matchPrefix
 * returns a MatchResult holding the mapping, the chosen path and the method name.
 * getRequestBuilder receives that same object back, builds the request from it and records the
 * mapping's cache flag in the request attributes.
 */
package com.avast.web.transport;

import com.avast.cloud.Connection;
import com.avast.cloud.RequestResponseTransport;
import com.avast.cloud.TransportContext;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * {@link Transport} that distributes HTTP request by mapping their URLs
 * based on configuration
 */
public class LocaleUrlPatternMatchingTransport extends RequestResponseTransport {

    /**
     * Attribute key under which getRequestBuilder stores the matched mapping's cacheContent flag.
     */
    public static final String CACHE_CONTENT = "_cache_content_";

    private final List<UrlCacheMapping> mappings;

    public LocaleUrlPatternMatchingTransport(List<UrlCacheMapping> mappings, TransportContext transportContext) {
        super(transportContext);
        this.mappings = mappings;
    }

    static class MatchResult {
        final UrlCacheMapping mapping;
        final String path;
        final String method;

        MatchResult(UrlCacheMapping mapping, String path, String method) {
            this.method = method;
            this.mapping = mapping;
            this.path = path;
        }
    }

    @Override
    protected Object matchPrefix(Connection connection, HttpRequest request, String uriPath) {
        // The first mapping whose method and pattern both fit wins, so more specific patterns must
        // come earlier in the list.
        for (UrlCacheMapping mapping : mappings) {
            HttpMethod httpMethod = mapping.getHttpMethod();
            // A mapping with no method set accepts every request method.
            if (httpMethod != null && !httpMethod.equals(request.getMethod())) {
                continue;
            }
            Pattern pattern = mapping.getCompiledPattern();
            Matcher matcher = pattern.matcher(uriPath);

            // matches() requires the whole path to fit the pattern, so group(0) equals uriPath
            // here.
            if (matcher.matches()) {
                if (matcher.groupCount() == 0) {  //just handler
                    return new MatchResult(mapping, uriPath, request.getMethod().getName());
                } else if (matcher.groupCount() > 1) {
                    // Groups are 1-based, so the loop runs from 1 to groupCount inclusive. The
                    // first non-null group that does not end in a locale like "en-us" or "en-us/"
                    // becomes the path, so groups "en-us/" and "help" give "help".
                    for (int i = 1; i < matcher.groupCount() + 1; i++) {
                        String path = matcher.group(i);
                        if (path != null && !path.matches(".*[a-zA-Z]{2}-[a-zA-Z]{2}[/]?")) {
                            return new MatchResult(mapping, path, request.getMethod().getName());
                        }
                    }
                }
                // Reached with exactly one group, or when every group is null or locale-shaped;
                // the full matched path is used.
                return new MatchResult(mapping, matcher.group(0), request.getMethod().getName());

            }
        }
        // null tells the caller that no mapping fits this request.
        return null;    //no match
    }


    @Override
    protected RequestBuilder getRequestBuilder(Connection connection,
                                               String uriPath,
                                               HttpRequest request,
                                               Map<String, Object> attributes,
                                               Object match) throws Exception {
        // match is the object matchPrefix returned for this request, so it is a MatchResult here.
        MatchResult matchResult = (MatchResult) match;
        UrlCacheMapping mapping = matchResult.mapping;
        // Makes the flag available to later handling of this request under CACHE_CONTENT.
        attributes.put(LocaleUrlPatternMatchingTransport.CACHE_CONTENT, mapping.isCacheContent());
        return new RequestBuilder()
                .setMethod(matchResult.method)
                .setQueryType(mapping.getQueryType())
                .setHandler(mapping.getHandler())
                .setPath(matchResult.path)
                .setKeepAlive(true);
    }

}
