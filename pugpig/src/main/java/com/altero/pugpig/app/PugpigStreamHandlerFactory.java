/*
 * Maps URL protocol names to handler classes in a static table, ignoring case, and creates a fresh
 * handler instance for each request. Application installs the singleton as the process-wide URL
 * factory and registers protocols through the static methods. A protocol missing from the table
 * gets null, which leaves URL to its default handling.
 */
package com.altero.pugpig.app;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

class PugpigStreamHandlerFactory implements URLStreamHandlerFactory {
    private PugpigStreamHandlerFactory() {}

    private static Map<String, Class<? extends URLStreamHandler>> handlers = new HashMap<String, Class<? extends URLStreamHandler>>();
    private static PugpigStreamHandlerFactory instance;

    static PugpigStreamHandlerFactory getInstance() {
        if (instance == null) {
            instance = new PugpigStreamHandlerFactory();
        }

        return instance;
    }

    public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handlerClass) {
        // Keys are lowercased, so "MAILTO" and "mailto" share one entry, and registering the same
        // protocol again replaces the earlier class.
        handlers.put(protocol.toLowerCase(), handlerClass);
    }

    public static void unregisterProtocolHandler(String protocol) {
        handlers.remove(protocol != null ? protocol.toLowerCase() : null);
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        Class<? extends URLStreamHandler> handler = handlers.get(protocol.toLowerCase());

        try {
            // The handler class needs an accessible no-argument constructor; if it lacks one, the
            // failure is rethrown as an Error.
            return (handler != null) ? handler.newInstance() : null;
        }
        catch (InstantiationException ex) {
            throw new Error(ex);
        }
        catch (IllegalAccessException ex) {
            throw new Error(ex);
        }
    }
}
