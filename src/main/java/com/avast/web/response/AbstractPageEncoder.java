/*
 * Renders a PageModel into an HTML response body with FreeMarker. encode sets a default content
 * type and passes the model's template location through each strategy of the mapping chain in
 * turn. It loads the mapped template for the locale the subclass chooses, and falls back to the
 * unmapped location when the mapped file is missing. It then builds the template's root object
 * with createFtlModel, processes the template into a string and returns the UTF-8 bytes as a
 * copied channel buffer. Subclasses supply getLocale and may override createFtlModel to add
 * entries.
 */
package com.avast.web.response;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.RequestWrapper;
import com.avast.web.TemplateLocation;
import com.avast.web.TemplateMappingChain;
import com.avast.web.TemplateMappingStrategy;
import com.avast.web.freemarker.FreeMarkerManager;
import com.avast.web.model.PageModel;

import freemarker.template.Template;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public abstract class AbstractPageEncoder implements HttpResponseEncoder {
	/**
	 * Root keys under which the template finds the request helper map and the page object.
	 */
	protected static final String FTLM_MODEL = "model";
	protected static final String FTLM_PAGE = "page";
	
	private static Logger logger = LoggerFactory.getLogger(AbstractPageEncoder.class);
	
	@ConfigProperty
	protected FreeMarkerManager freeMarkerManager;
	
	@ConfigProperty
	protected TemplateMappingChain templateMappingChain;
	
	@Override
	public Class<?> getSupportedType() {
		return PageModel.class;
	}

	@Override
	public ChannelBuffer encode(RequestWrapper request, Object input) throws Exception {
		// Any input that is not a PageModel fails here with ClassCastException.
		PageModel pageModel = (PageModel) input;
		
		// The default is set only when the key is absent, so a content type already on the request
		// wins over text/html.
		if(!request.getAttributes().containsKey("Response:Content-Type")) {
			request.getAttributes().put("Response:Content-Type", "text/html");
		}
		
		TemplateLocation baseLocation = pageModel.getTemplateLocation();
		TemplateLocation finalLocation = baseLocation;
		// Each strategy maps the previous strategy's result. With strategies A then B, location L
		// becomes B.map(A.map(L), request). An empty chain leaves the base location.
		for(TemplateMappingStrategy templateMapping: 
			templateMappingChain.getStrategies()){
			finalLocation = templateMapping.map(finalLocation, request);
		}
		
		Locale locale = getLocale(request);
		logger.debug("Trying to load freemarker template: {}.", finalLocation.evaluate());
		Template template = null;
		try {
			template = freeMarkerManager.getTemplate(locale, finalLocation.evaluate());
		} catch(FileNotFoundException e){
			logger.debug("Trying to fallback to template: {}.", baseLocation.evaluate());
			template = freeMarkerManager.getTemplate(locale, baseLocation.evaluate());
		}
		// Covers a manager that returns null instead of throwing.
		if(template == null) {
			throw new IllegalStateException("Unable to find page template!");
		} else {
			logger.debug("Template {}, loaded for locale: {}", 
					template.getName(), locale);
		}
		
		// create a ftl model
		Map<String, Object> container = createFtlModel(request, pageModel);
		
		// 4096 chars is only the initial capacity; larger pages grow the buffer.
		StringWriter stringWriter = new StringWriter(4096);
		try {
			template.process(container, stringWriter);
		} catch(Exception e){
			logger.error("Error while processing template {}: {}",
					template.getName(), e.getMessage());
			// The exception is rethrown after logging, so the caller still sees the failure.
			throw e;
		}
		
		logger.debug("Template: {} processed ... writing output to payload.", template.getName());
		// The body is always encoded as UTF-8, and copiedBuffer holds its own copy of the bytes.
		return ChannelBuffers.copiedBuffer(stringWriter.toString().getBytes("utf-8"));
	}

	/**
	 * Returns a new HashMap on each call, so an override can add entries to it. "model" holds the
	 * request path and method, and "page" holds the page model's page object.
	 */
	protected Map<String, Object> createFtlModel(RequestWrapper request, PageModel pageModel){
		Map<String, Object> container = new HashMap<String, Object>();
		
		// model helper
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("path", request.getPath());
		model.put("method", request.getMethod());
		
		container.put(FTLM_MODEL, model);
		container.put(FTLM_PAGE, pageModel.getPage());
		
		return container;
	}
	
	/**
	 * Locale passed to the template lookup for this request.
	 */
	abstract protected Locale getLocale(RequestWrapper request);
}
