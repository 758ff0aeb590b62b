package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.jboss.netty.handler.codec.http.HttpMethod;

/**
 * Stand-in for the HTTP transport framework (not published): sends the requests whose path matches a
 * pattern, and whose method matches when one is set, to a handler.
 */
public class UrlMapping {
    @ConfigProperty(optional = true)
    private String method;
    @ConfigProperty
    private String pattern;
    @ConfigProperty(optional = true)
    private int queryType;
    @ConfigProperty
    private RequestHandler<?, ?> handler;

    private Pattern compiledPattern;

    @PostConstruct
    public void compilePattern() {
        compiledPattern = Pattern.compile(pattern);
    }

    public HttpMethod getHttpMethod() {
        return method == null ? null : HttpMethod.valueOf(method);
    }

    public Pattern getCompiledPattern() {
        return compiledPattern;
    }

    public int getQueryType() {
        return queryType;
    }

    public RequestHandler<?, ?> getHandler() {
        return handler;
    }
}
