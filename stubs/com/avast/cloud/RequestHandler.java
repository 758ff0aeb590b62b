package com.avast.cloud;

/**
 * Stand-in for the HTTP transport framework (not published): turns a request of type Q into a job that
 * answers with R.
 */
public interface RequestHandler<Q, R> {
    RequestJob<? extends R> handleRequest(RequestContext requestContext, Q request) throws Exception;
}
