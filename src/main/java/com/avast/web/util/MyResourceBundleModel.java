/*
 * FreeMarker model for a ResourceBundle that templates call as a method to look up a message by
 * key, optionally formatting it with further arguments. Formatting goes through format, which
 * builds one MessageFormat per key using the bundle's locale and caches it. A missing key does not
 * fail rendering: the key itself is shown instead.
 */
package com.avast.web.util;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.ResourceBundleModel;
import freemarker.ext.beans.StringModel;
import freemarker.ext.util.ModelFactory;
import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyResourceBundleModel extends ResourceBundleModel {

	private final static Logger logger = LoggerFactory.getLogger(MyResourceBundleModel.class);

	public MyResourceBundleModel(ResourceBundle bundle, BeansWrapper wrapper) {
		super(bundle, wrapper);
	}

	/**
	 * Factory through which a BeansWrapper can build this model for a wrapped bundle.
	 */
	static final ModelFactory FACTORY = new ModelFactory() {
		public TemplateModel create(Object object, ObjectWrapper wrapper) {
			return new MyResourceBundleModel((ResourceBundle) object, (BeansWrapper) wrapper);
		}
	};

	/**
	 * Per-instance cache from key to MessageFormat, created on the first format call.
	 */
	private Hashtable formats = null;

	public Object exec(List arguments) throws TemplateModelException {
		if (arguments.size() < 1) {
			throw new TemplateModelException("No message key was specified");
		}
		Iterator it = arguments.iterator();
		// The first argument is the key; any remaining arguments are format parameters.
		Object objKey = unwrap((TemplateModel) it.next());
		if (objKey == null) {
			throw new TemplateModelException("Null message key was specified");
		}
		String key = objKey.toString();
		try {
			if (!it.hasNext()) {
				// With only a key, the raw bundle value is wrapped without MessageFormat, so
				// quotes and braces stay as written.
				return wrap(((ResourceBundle) object).getObject(key));
			} else {
				// For example, ("items", 3) gives one parameter, and the "items" text is formatted
				// with {0} = 3.
				int args = arguments.size() - 1;
				Object[] params = new Object[args];
				for (int i = 0; i < args; i++) {
					params[i] = unwrap((TemplateModel) it.next());
				}
				return new StringModel(format(key, params), wrapper);
			}
		} catch (MissingResourceException e) {
			// Returning the key as text makes a missing entry visible in the page without breaking
			// it.
			logger.error("Missing key: " + key);
			return new SimpleScalar(key);
		} catch (Exception e) {
			throw new TemplateModelException(e.getMessage());
		}
	}

	public String format(String key, Object[] params) throws MissingResourceException {
		if (formats == null) {
			formats = new Hashtable();
		}

		MessageFormat format = (MessageFormat) formats.get(key);
		if (format == null) {
			// Apostrophes in the bundle text are escaped first so that MessageFormat does not
			// treat them as quoting.
			String newValue = StringEscapeUtils.escapeQuotesForMessageFormat(((ResourceBundle) object).getString(key));
			format = new MessageFormat(newValue);
			format.setLocale(getBundle().getLocale());
			formats.put(key, format);
		}
		// MessageFormat instances are not thread-safe, and a cached one can be shared by
		// concurrent renders.
		synchronized (format) {
			return format.format(params);
		}
	}

}
