/*
 * Configuration bean that builds a LocaleUrlPatternMatchingTransport from the configured list of
 * URL mappings.
 */
package com.avast.web.transport;

import com.avast.cloud.NoKeepAliveTransportFactory;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Locale URL pattern matching transport factory bean
 */
@ConfigBean("LocaleUrlMappingTransportFactory")
public class LocaleUrlPatternMatchingTransportFactory extends NoKeepAliveTransportFactory {

    /**
     * Optional. If it is left empty, no mapping matches and matchPrefix returns null for every
     * request.
     */
    @ConfigProperty(optional = true)
    private List<UrlCacheMapping> urlMappings = Lists.newLinkedList();

    public Transport createTransport(final TransportContext transportContext) {
        // Each transport gets this same list, not a copy.
        return new LocaleUrlPatternMatchingTransport(urlMappings, transportContext);
    }

}
