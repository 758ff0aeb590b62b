/*
 * Builds redirect signals that carry an error model as query parameters on a base URI. The
 * three-argument form defaults to 303 See Other. The four-argument form adds each pair from the
 * model's toParams, encodes the URI as ASCII and passes it to Redirects.sendRedirect with an empty
 * string and the attributes.
 */
package com.avast.web;

import com.avast.cloud.Redirects;
import com.avast.cloud.Signal;
import com.avast.web.model.ErrorModel;
import com.google.common.collect.Lists;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class Redirect {

    public static Signal error(String baseUri, ErrorModel errorModel, Map<String, Object> attributes) {
        return error(HttpResponseStatus.SEE_OTHER.getCode(), baseUri, errorModel, attributes);
    }

    public static Signal error(int redirectCode, String baseUri, ErrorModel errorModel, Map<String, Object> attributes) {
        String resultUri;
        try {
            URIBuilder uriBuilder = new URIBuilder(baseUri);
            List<NameValuePair> nameValuePairs = Lists.newLinkedList();
            errorModel.toParams(nameValuePairs);
            for (NameValuePair nameValuePair : nameValuePairs) {
                // setParameter replaces a same-named parameter already present in the base URI
                // instead of adding a second one.
                uriBuilder.setParameter(nameValuePair.getName(), nameValuePair.getValue());
            }
            resultUri = uriBuilder.build().toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Unable to create error URI!");
        }
        return Redirects.sendRedirect(redirectCode, resultUri, "", attributes);
    }
}
