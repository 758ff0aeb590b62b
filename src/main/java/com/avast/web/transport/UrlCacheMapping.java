/*
 * URL mapping that adds a per-mapping flag saying whether content served through it should be
 * cached; the transport copies this flag into the request attributes.
 */
package com.avast.web.transport;

import com.avast.cloud.UrlMapping;
import com.avast.syringe.config.ConfigProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlCacheMapping extends UrlMapping {

    private static final Logger logger = LoggerFactory.getLogger(UrlCacheMapping.class);

    /**
     * Optional in configuration and false by default.
     */
    @ConfigProperty(optional = true)
    private boolean cacheContent = false;

    public UrlCacheMapping() {
        super();
    }

    public boolean isCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(boolean cacheContent) {
        this.cacheContent = cacheContent;
    }
}
