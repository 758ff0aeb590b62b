/*
 * Loads properties bundles through a ResourceBundle.Control that chooses the text encoding. For
 * the properties format it reads the resource from the given class loader, decodes it with the
 * chosen charset and parses it into a PropertyResourceBundle. Other formats use the standard
 * loading.
 */
package com.avast.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for loading resourceBundle. Uses BOMInputStream to detect encoding, unless an explicit charset is given.
 *
 */
public class ResourceBundleControl extends ResourceBundle.Control {
    private static Logger logger = LoggerFactory.getLogger(ResourceBundleControl.class);
    private static final String ERROR_LOAD = "Unable to load resource bundle from input stream!";

    /**
     * Used when no explicit charset was given and the stream has no mark.
     */
    private static final Charset defaultCharset = Charset.forName("ISO-8859-1");
    private Charset explicitCharset;

    public ResourceBundleControl() {
        super();
    }

    public ResourceBundleControl(Charset charset) {
        super();
        explicitCharset = charset;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload
    ) throws IllegalAccessException, InstantiationException, IOException {

        String bundleName = toBundleName(baseName, locale);
        ResourceBundle result;
        // Only the "java.properties" format is handled here; other formats go to the inherited
        // loader.
        if (format.equals("java.properties")) {
            //properties
            String resourceName = toResourceName(bundleName, "properties");
            logger.debug("Loading resourceBundle: {}", resourceName);

            InputStream inputStream = loader.getResourceAsStream(resourceName);
            // A missing resource raises IllegalStateException rather than returning null.
            if (inputStream == null) {
                logger.error(ERROR_LOAD);
                throw new IllegalStateException(ERROR_LOAD);
            }

            // Built with only the stream, BOMInputStream detects just the UTF-8 mark and removes
            // it from what the reader sees, even when an explicit charset is used.
            BOMInputStream bomInputStream = new BOMInputStream(inputStream);
            Reader reader = null;
            if (explicitCharset == null) {
                Charset bomCharset = defaultCharset;
                if (bomInputStream.hasBOM()) {
                    bomCharset = Charset.forName(bomInputStream.getBOMCharsetName());
                }
                reader = new InputStreamReader(bomInputStream, bomCharset);
            } else {
                reader = new InputStreamReader(bomInputStream, explicitCharset);
            }
            // Closing the reader also closes the resource stream, even when parsing fails.
            try {
                result = new PropertyResourceBundle(reader);
            } finally {
                reader.close();
            }
        } else {
            // Use the default implementation.
            result = super.newBundle(baseName, locale, format, loader, reload);
        }
        return result;
    }
}
