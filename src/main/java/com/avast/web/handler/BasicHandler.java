/*
 * Base request handler that turns each request into a job that sends POST and GET to subclass
 * hooks and encodes the model they return. handleRequest builds an anonymous RequestJob. Its
 * call() wraps the request and invokes handlePostRequest or handleGetRequest. Known exceptions
 * become error or not-found page models. It then asks the injected registry for an encoder
 * matching the result's runtime class. Signals pass through both phases unchanged, and a body
 * decoding failure becomes a 400 signal. Subclasses override the hooks, and may override
 * isAsynchronousIntern and isOneWayIntern to decide per request from the constructor flags.
 */
package com.avast.web.handler;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.Signal;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.HttpResponseEncoderRegistry;
import com.avast.web.RequestWrapper;
import com.avast.web.exception.MethodNotImplementedException;
import com.avast.web.exception.PageNotFoundException;
import com.avast.web.model.ErrorModel;
import com.avast.web.model.ErrorPageModel;
import com.avast.web.model.PageModel;
import com.avast.web.response.HttpResponseEncoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicHandler implements RequestHandler<ChannelBuffer, ChannelBuffer>
{
    /**
     * Uses getClass(), so log entries name the concrete subclass rather than BasicHandler.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Injected by configuration; the encoding step in call() dereferences it, so it must be set
     * before any job runs.
     */
    @ConfigProperty
    private HttpResponseEncoderRegistry httpResponseEncoderRegistry;

    /**
     * Default values handed to isAsynchronousIntern and isOneWayIntern; fixed for the lifetime of
     * the handler instance.
     */
    private final boolean asynchronous;
    private final boolean oneWay;

    public BasicHandler(boolean asynchronous, boolean oneWay) {
        this.asynchronous = asynchronous;
        this.oneWay = oneWay;
    }

    /**
     * Does no processing itself; all work happens later in the returned job's call().
     */
    @Override
    public RequestJob<? extends ChannelBuffer> handleRequest(final RequestContext requestContext, final ChannelBuffer  requestContent) throws Exception
    {
        final String className = getClass().toString();

        return new RequestJob<ChannelBuffer>()
        {
            @Override
            public boolean isAsynchronous() {
                return isAsynchronousIntern(asynchronous, requestContext);
            }

            @Override
            public boolean isOneWay() {
                return isOneWayIntern(oneWay, requestContext);
            }

            @Override
            public ChannelBuffer call() throws Exception
            {
                // Every catch branch below either assigns rawResult or throws, so it stays null
                // only when a hook itself returns null; request stays null if wrapping failed.
                Object rawResult = null;
                RequestWrapper request = null;

                String method = requestContext.getMethod();
                try
                {
                    // Exact, case-sensitive match on the method name, so anything other than
                    // exactly POST or GET falls into the else branch.
                    if (method.equals(HttpMethod.POST.getName()))
                    {
                        logger.debug("Starting to parse POST request.");
                        request = RequestWrapper.wrapPostRequestContext(requestContext,requestContent);
                        logger.debug("POST request parsed: {}", request);

                        rawResult = handlePostRequest(request);

                        logger.debug("POST request successfully processed.");
                    } else if (method.equals(HttpMethod.GET.getName()))
                    {
                        logger.debug("Starting to parse GET request.");
                        request = RequestWrapper.wrapRequestContext(requestContext);
                        logger.debug("GET request parsed: {}", request);

                        rawResult = handleGetRequest(request);

                        logger.debug("GET request successfully processed.");
                    } else
                    {
                        // Wrapping here is best effort so the encoder can still see the request
                        // when rendering the error page; a failure is only logged.
                        try {
                            request = RequestWrapper.wrapRequestContext(requestContext);
                        } catch (Exception e) {
                            logger.warn("Cannot parse request in case of MethodNotImplemented.");
                        }
                        throw new MethodNotImplementedException(requestContext.getMethod());
                    }
                } catch (Signal s)
                {
                    // Signals are rethrown unchanged so the catch-all below cannot turn them into
                    // a generic error page.
                    logger.debug("{} method threw signal: {}", method, s.getMessage());
                    throw s;
                } catch (MethodNotImplementedException e)
                {
                    // Raised by the else branch or by a default hook; answered with an
                    // ACCESS_DENIED error page model rather than an exception.
                    logger.info("Method not implemented: " + className, e);
                    rawResult = new ErrorPageModel(ErrorModel.ACCESS_DENIED, false);
                } catch (PageNotFoundException e)
                {
                    logger.info("Requested page not found: " + e.getMessage());
                    rawResult = PageModel.createPageNotFound();
                } catch (RequestWrapper.PostBodyDecodingException e)
                {
                    // Thrown from inside a catch, so the later catch clauses of this try do not
                    // intercept it and the 400 signal reaches the caller.
                    logger.info("Could not decode POST request body as application/x-www-form-urlencoded");
                    // HTTP BAD REQUEST
                    throw new Signal(400);
                } catch (Exception e)
                {
                    // The exception is the last array element beyond the two placeholders, so
                    // SLF4J logs it as a throwable with its stack trace.
                    logger.error("Exception in request processing of {} {}", new Object[]{ requestContext.getMethod(), requestContext.getPath(), e});
                    rawResult = new ErrorPageModel(ErrorModel.DEFAULT, false);
                }
                try
                {
                    // Only reachable when a hook returned null; the catch below logs and rethrows
                    // this.
                    if (rawResult == null)
                    {
                        throw new IllegalStateException("No result to return!");
                    }

                    logger.debug("Trying to find appropriate response encoder for result of type {}.", rawResult.getClass());
                    // Lookup is by the result's runtime class, so the same hook can yield
                    // different encodings depending on which model type it returns.
                    HttpResponseEncoder encoder = httpResponseEncoderRegistry.findSupportedEncoder(rawResult.getClass());
                    logger.debug("Found encoder {}.", encoder);

                    // request may be null here when wrapping failed in the unsupported-method
                    // branch.
                    ChannelBuffer result = encoder.encode(request, rawResult);

                    logger.debug("Returning encoded result.");
                    return result;
                } catch (Signal s)
                {
                    logger.debug("Response encoder for {} {} threw signal: {}", new Object[]{ requestContext.getMethod(), requestContext.getPath(), s.getMessage()});
                    throw s;
                } catch (Exception e)
                {
                    // Unlike processing failures, encoding failures have no fallback page; they
                    // are logged and propagated out of call().
                    logger.error("Exception while encoding request result of {} {}", new Object[]{ requestContext.getMethod(), requestContext.getPath(), e});
                    throw e;
                }
            }

            @Override
            public Object getOrderKey() {
                return null;
            }
        };
    }

    /**
     * Default hooks throw MethodNotImplementedException, which call() turns into the ACCESS_DENIED
     * error page; subclasses override only the methods they support.
     */
    public Object handlePostRequest(RequestWrapper wrapper) throws Exception {
        throw new MethodNotImplementedException("POST");
    }

    public Object handleGetRequest(RequestWrapper wrapper) throws Exception {
        throw new MethodNotImplementedException("GET");
    }

    /**
     * Called each time the job is asked; receives the constructor flag and the request context and
     * by default returns the flag unchanged.
     */
    public boolean isAsynchronousIntern(boolean asynchronous, RequestContext requestContext) {
        return asynchronous;
    }

    public boolean isOneWayIntern(boolean oneWay, RequestContext requestContext) {
        return oneWay;
    }
}
