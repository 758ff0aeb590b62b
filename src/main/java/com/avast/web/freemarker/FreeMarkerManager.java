/*
 * Contract for fetching a FreeMarker template by locale and template name.
 */
package com.avast.web.freemarker;

import freemarker.template.Template;

import java.util.Locale;

public interface FreeMarkerManager
{

    Template getTemplate(Locale locale, String tmplName) throws Exception;
}
