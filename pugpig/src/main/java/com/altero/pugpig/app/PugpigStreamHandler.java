/*
 * Makes URLs with these schemes constructible while refusing to open them: every openConnection
 * throws, naming the scheme.
 */
package com.altero.pugpig.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

/**
 * The handler that {@link Application} registers for the {@code pugpig:} and {@code mailto:}
 * protocols, so that such links can be made into {@code URL} objects and handed to a web view's
 * delegate.  These URLs name actions, not resources, so no connection can be opened to them.
 */
public class PugpigStreamHandler extends java.net.URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // UnknownServiceException is an IOException, so code that tries to read such a URL gets an
        // ordinary I/O failure.
        throw new UnknownServiceException("No connection for " + url.getProtocol() + " URLs");
    }
}
