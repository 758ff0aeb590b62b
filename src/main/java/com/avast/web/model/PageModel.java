/*
 * Bundles a template location, a map of values for the template and a location string; two static
 * factories build the error and not-found pages on it.
 */
package com.avast.web.model;

import com.avast.web.TemplateLocation;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class PageModel {

    private TemplateLocation templateLocation;
    /**
     * The constructor always replaces this map, so page is whatever the caller passes, even null.
     */
    private Map<String, Object> page = new HashMap<String, Object>();
    private String location;

    public PageModel(TemplateLocation templateLocation, Map<String, Object> page, String location) {
        this.templateLocation = templateLocation;
        this.page = page;
        this.location = location;
    }

    public TemplateLocation getTemplateLocation() {
        return templateLocation;
    }

    public Map<String, Object> getPage() {
        return page;
    }

    public String getLocation() {
        return location;
    }

    public static PageModel createErrorPage(ErrorModel errorModel) {
        Map<String, Object> model = Maps.newHashMap();
        // The template receives the ErrorModel under the name "model"; both factories use the
        // location "error".
        model.put("model", errorModel);
        PageModel result = new PageModel(TemplateLocation.getDefault("errorPage.ftl"), model, "error");
        return result;
    }

    public static PageModel createPageNotFound() {
        Map<String, Object> model = Maps.newHashMap();
        // The not-found page gets an empty value map.
        PageModel result = new PageModel(TemplateLocation.getDefault("pageNotFoundPage.ftl"), model, "error");
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PageModel");
        sb.append("{templateLocation=").append(templateLocation);
        sb.append(", page=").append(page);
        sb.append(", location='").append(location).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
