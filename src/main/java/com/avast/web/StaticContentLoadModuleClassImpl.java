/*
 * Loads static content from the class path and refuses paths that look like folders.
 */
package com.avast.web;

import com.avast.syringe.config.ConfigBean;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class StaticContentLoadModuleClassImpl implements StaticContentLoadModule {
    private static final Logger logger = LoggerFactory.getLogger(StaticContentLoadModule.class);

    @Override
    public InputStream getInputStreamForPath(String path) throws FileNotFoundException {
        String pathToLoad = path;
        // Class-loader resource names have no leading slash, so "/css/a.css" is looked up as
        // "css/a.css".
        if (path.startsWith("/")) {
            pathToLoad = path.substring(1);
        }
        logger.debug("Loading resource using classLoader, path: {}", pathToLoad);

        try {
            if (!isFolder(pathToLoad)) {
                // getResourceAsStream returns null for a missing resource, so absence comes back
                // as null, not an exception.
                return getClass().getClassLoader().getResourceAsStream(pathToLoad);
            }
        } catch (Exception ex) {
            logger.debug("Cannot load file: ", ex);
            throw new FileNotFoundException(pathToLoad);
        }

        throw new FileNotFoundException(pathToLoad);
    }

    // a path without an extension is treated as a folder
    private static boolean isFolder(String path) {
        // Only the text after the last dot counts: "img" and "dir." are folders, while "a.b/c" has
        // extension "b/c" and counts as a file.
        int dot_pos = path.lastIndexOf(".");
        if (dot_pos < 0) {
            return true;
        }
        String file_ext = path.substring(dot_pos + 1);
        if (file_ext.length() == 0) {
            return true;
        }
        return false;
    }
}
