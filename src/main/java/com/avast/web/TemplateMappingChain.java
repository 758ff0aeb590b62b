/*
 * Holds the configured, ordered list of template mapping strategies; the list starts empty when
 * none are configured.
 */
package com.avast.web;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Lists;

import java.util.List;

@ConfigBean
public class TemplateMappingChain {

    @ConfigProperty
    private List<TemplateMappingStrategy> strategies = Lists.newArrayList();

    public List<TemplateMappingStrategy> getStrategies() {
        return strategies;
    }
}
