/*
 * Contract for rewriting a template location using caller-supplied mapping data.
 */
package com.avast.web;

public interface TemplateMappingStrategy<T> {

    TemplateLocation map(TemplateLocation inputLocation, T mappingData);
}
