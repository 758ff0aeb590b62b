package com.avast.web;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class StaticContentLoadModuleFileImpl implements StaticContentLoadModule {

    private static final Logger logger = LoggerFactory.getLogger(StaticContentLoadModuleFileImpl.class);


    @ConfigProperty
    private String[] staticContentRoots;


    /**
     * Looks the given path up under the configured static content roots. Folders are not served.
     * @param path path to requested resource
     * @return InputStream to requested resource
     * @throws FileNotFoundException if the path is empty, not found or points to a folder
     */
    @Override
    public InputStream getInputStreamForPath(String path) throws FileNotFoundException {
        if (StringUtils.isNotEmpty(path)) {
            logger.debug("Converting path: {}", path);
            //convert path to localized variant (windows / issue)

            String localizedHome = path.replace("/", File.separator);
            logger.debug("Path: {} converted to: {}", path, localizedHome);
            File contentFile = null;
            for (String staticContentRoot : staticContentRoots) {
                // The root is joined by plain concatenation, so the root or the path must supply
                // the separator.
                File candidate = new File(staticContentRoot + localizedHome);
                // Canonical paths are compared so ".." segments or symlinks cannot reach files
                // outside the root.
                if (!isInsideRoot(staticContentRoot, candidate)) {
                    logger.debug("Path {} is outside of content root {}.", candidate.getPath(), staticContentRoot);
                    continue;
                }
                contentFile = candidate;
                if (contentFile.exists()) {
                    logger.debug("Found {}.", contentFile.getPath());
                    break;
                }
            }
            // Null only when no root was accepted, including when every candidate fell outside its
            // root.
            if (contentFile != null) {
                if (contentFile.isFile()) {
                    return new FileInputStream(contentFile);
                } else {
                    //+ if dir requested and resource found, then do not return resource to user
                    throw new FileNotFoundException("Trying to load folder.");
                }
            } else {
                //no content roots configured
                throw new FileNotFoundException("Unable to find requested resource!");
            }
        } else {
            logger.error("Path for loading using staticContentLoadModule is empty.");
            throw new FileNotFoundException();
        }


    }

    private static boolean isInsideRoot(String staticContentRoot, File file) {
        try {
            // Canonicalising root plus separator handles roots given with or without a trailing
            // separator.
            File base = new File(staticContentRoot + File.separator).getCanonicalFile();
            return file.getCanonicalFile().toPath().startsWith(base.toPath());
        } catch (IOException e) {
            logger.debug("Unable to resolve path {}.", file.getPath(), e);
            // Unresolvable paths count as outside, so that root is skipped.
            return false;
        }
    }

}
