/*
 * Tries a configured list of loaders in order and returns the first non-null stream for a path. A
 * loader's FileNotFoundException is logged and skipped, so only other exceptions escape. When no
 * loader succeeds, the result is null rather than an exception.
 */
package com.avast.web;

import com.avast.syringe.config.ConfigProperty;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CombinedStaticContentLoadModule implements StaticContentLoadModule {

    private static Logger logger = LoggerFactory.getLogger(CombinedStaticContentLoadModule.class);

    @ConfigProperty
    private List<StaticContentLoadModule> modules;


    @Override
    public InputStream getInputStreamForPath(String path) throws FileNotFoundException {
        InputStream result = null;
        logger.debug("Attempting {} modules.", modules.size());
        for (StaticContentLoadModule module : modules) {
            try {
                logger.debug("Trying module {}.", module);
                // A loader may also signal absence by returning null, which likewise moves on to
                // the next one.
                result = module.getInputStreamForPath(path);
            } catch (FileNotFoundException e) {
                logger.debug("Module {} wasn't able to find required resource.", module);
            }
            if (result != null) {
                logger.debug("Found required resource via {}.", module);
                break;
            }
        }
        return result;
    }
}
