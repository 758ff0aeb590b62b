/*
 * Redirects template lookups into a browser-specific subfolder of the location's base, chosen from
 * the request's User-Agent, while the path stays the same.
 */
package com.avast.web;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.nio.file.Paths;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class BrowserTemplateMapping implements TemplateMappingStrategy<RequestWrapper> {

    private static Logger logger = LoggerFactory.getLogger(BrowserTemplateMapping.class);

    /**
     * Keys are matched as case-insensitive substrings of the User-Agent; values are folder names
     * joined onto the base.
     */
    @ConfigProperty
    private Map<String, String> browserToFolderMapping = Maps.newHashMap();

    @Override
    public TemplateLocation map(TemplateLocation inputLocation, RequestWrapper mappingData) {
        TemplateLocation result = inputLocation;
        final String userAgent = (String) mappingData.getAttributes().get("Request:User-Agent");
        if (StringUtils.isNotEmpty(userAgent)) {
            // If several keys match, the first in the map's iteration order wins; null means none
            // matched.
            String foundKey = Iterables.find(browserToFolderMapping.keySet(), new Predicate<String>() {
                @Override
                public boolean apply(@Nullable String input) {
                    return StringUtils.containsIgnoreCase(userAgent, input);
                }
            }, null);
            if (foundKey != null) {
                // Example: base "templates", key "mobile" mapped to "m", and an agent containing
                // "Mobile" give base "templates/m" with the platform separator.
                result = new TemplateLocation(Paths.get(inputLocation.getBase(), browserToFolderMapping.get(foundKey)).toString(),
                        inputLocation.getPath());
                logger.debug("Transformed to template location {}.", result);
            }
        }
        // With no User-Agent or no matching key, the input location is returned unchanged.
        return result;
    }
}
