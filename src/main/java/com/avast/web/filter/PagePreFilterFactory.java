/*
 * Passes a request on to the wrapped transport only when its path matches an entry in the
 * configured list of allowed pages. The filter first cuts the query and fragment off the request
 * URI. It then normalizes what is left and compares it with each entry in list order. The first
 * match hands the call on unchanged, and if nothing matches, null is returned instead of a worker.
 * Channel events always go straight to the wrapped transport.
 */
package com.avast.web.filter;

import com.avast.cloud.Connection;
import com.avast.cloud.RequestWorker;
import com.avast.cloud.ResponseListener;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilterFactory;
import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;

/**
 * Allow only selected pages
 *
 *
 */
@ConfigBean
public class PagePreFilterFactory extends TransportFilterFactory {

    /**
     * Entries are compared with one leading slash removed. An empty entry, or one ending in "/",
     * works as a plain prefix. An empty list lets no request through.
     */
    @ConfigProperty
    private List<String> allowedPages;

    @Override
    protected Transport createTransportFilter(TransportContext transportContext, final Transport wrappedTransport) throws Exception {
        return new Transport() {
            @Override
            public RequestWorker handleRequest(Object request, final Connection connection, final ResponseListener responseListener, final Map<String, Object> attributes) throws Exception {
                // The cast requires every request reaching this transport to be a
                // DefaultHttpRequest. Any other type throws ClassCastException.
                DefaultHttpRequest httpRequest = (DefaultHttpRequest) request;
                String path = requestPath(httpRequest.getUri());
                // Only the first matching entry matters, so duplicate or overlapping entries do no
                // harm.
                for (String url : allowedPages) {
                    if (matchesPage(path, url)) {
                        return wrappedTransport.handleRequest(request, connection, responseListener, attributes);
                    }
                }
                // A rejected request gets no worker at all, so the wrapped transport never sees
                // it.
                return null;
            }

            @Override
            public List<EventJob> channelEvent(CloudEvent e, Connection connection) {
                return wrappedTransport.channelEvent(e, connection);
            }
        };
    }

    /**
     * Cuts at whichever of '?' or '#' comes first. For "/a#x?y", '?' is at 4 and '#' is at 2, so
     * end becomes 2 and the result is "/a". For "/a?b#c", the '#' at 4 lies past the '?' at 2 and
     * is ignored.
     */
    private static String requestPath(String uri) {
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = uri.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return uri.substring(0, end);
    }

    /**
     * Matching is a prefix test on the normalized path after dropping one leading slash, ending at
     * a segment boundary, so "/admin" admits "admin" and "admin/y" but not "admin2" or
     * "admin/../x"; an empty entry admits every path inside the root.
     */
    private static boolean matchesPage(String path, String page) {
        // With unix separators, normalize collapses "." and ".." segments and returns null when
        // ".." would climb above the root, as in "/../x". Such paths are rejected.
        String normalizedPath = FilenameUtils.normalize(path, true);
        if (normalizedPath == null) {
            return false;
        }
        String relativePath = normalizedPath.startsWith("/") ? normalizedPath.substring(1) : normalizedPath;
        String relativePage = page.startsWith("/") ? page.substring(1) : page;
        // For entry "/admin" and path "/admin2", relativePage is "admin" and relativePath is
        // "admin2". The prefix test passes, but the lengths are 6 and 5 and charAt(5) is '2', not
        // '/', so the result is false.
        return relativePath.startsWith(relativePage) && (relativePage.isEmpty() || relativePage.endsWith("/")
                || relativePath.length() == relativePage.length() || relativePath.charAt(relativePage.length()) == '/');
    }
}
