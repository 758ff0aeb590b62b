/*
 * Contract for opening a stream to static content by path.
 */
package com.avast.web;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface StaticContentLoadModule {

    public InputStream getInputStreamForPath(String path) throws FileNotFoundException;
}
