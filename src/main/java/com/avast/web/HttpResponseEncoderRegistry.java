/*
 * Indexes the configured response encoders by the type each one supports, then finds an encoder
 * for a value's class. init must run before findSupportedEncoder, which reads the index that init
 * builds. Lookup tries an exact type match first, then any supported supertype or interface. It
 * fails with UnsupportedOperationException when neither step finds one.
 */
package com.avast.web;

import com.avast.syringe.config.ConfigProperty;
import com.avast.web.response.HttpResponseEncoder;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

public class HttpResponseEncoderRegistry {

    @ConfigProperty
    private List<HttpResponseEncoder> responseEncoders;

    private Map<Class<?>, HttpResponseEncoder> responseEncodersIndex;

    @PostConstruct
    public void init() {
        responseEncodersIndex = Maps.newHashMap();
        for (HttpResponseEncoder responseEncoder : responseEncoders) {
            // Two encoders that declare the same supported type make initialisation fail.
            if (responseEncodersIndex.containsKey(responseEncoder.getSupportedType())) {
                throw new UnsupportedOperationException("Multiple encoders for single output type aren't supported!");
            }
            responseEncodersIndex.put(responseEncoder.getSupportedType(), responseEncoder);
        }

    }

    public HttpResponseEncoder findSupportedEncoder(Class<?> inputType) {
        HttpResponseEncoder result = null;
        if (responseEncodersIndex.containsKey(inputType)) {
            result = responseEncodersIndex.get(inputType);
        }
        if (result == null) {
            //check implemented interfaces and also check subtypes
            for (Class<?> supportedType : responseEncodersIndex.keySet()) {
                if (supportedType.isAssignableFrom(inputType)) {
                    result = responseEncodersIndex.get(supportedType);
                }
            }
        }
        if (result == null) {
            throw new UnsupportedOperationException(String.format("Unable to find response body encoder for %s.", inputType));
        }

        return result;
    }
}
