/*
 * Logs one debug line per request with the method, URI, remote address and port, and response
 * status, and leaves the actual handling to the wrapped chain.
 */
package de.dortatia.mibasmserver.http;

import java.lang.invoke.MethodHandles;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that wraps all other handlers and logs that request
 */
public class LoggingHandler extends Handler.Wrapper {
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());


    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Logging happens after the delegate returns, so the status shown is whatever the inner
        // handlers have set by then.
        boolean result = super.handle(request, response, callback);
        logger.debug("HTTP {} for target {} from {}:{} ==> {}",
                request.getMethod(),
                request.getHttpURI(),
                Request.getRemoteAddr(request),
                Request.getRemotePort(request),
                response.getStatus());
        return result;
    }
}
