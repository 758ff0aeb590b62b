package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;

/**
 * Stand-in for the HTTP transport framework (not published): a transport factory whose transport wraps the
 * one its wrapped factory creates.
 */
public abstract class TransportFilterFactory implements TransportFactory {
    @ConfigProperty
    private TransportFactory wrappedTransport;

    @Override
    public Transport createTransport(TransportContext transportContext) throws Exception {
        return createTransportFilter(transportContext, wrappedTransport.createTransport(transportContext));
    }

    protected abstract Transport createTransportFilter(TransportContext transportContext, Transport transport) throws Exception;
}
