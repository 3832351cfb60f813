/*
 * Routes HTTP requests under /api/ to ApiHandler objects, chosen by the request method and the
 * rest of the path. The constructor fills two tables once, one for POST and one for GET, with
 * handlers that share the server model. handle looks up the matching entry, runs it and completes
 * the Jetty callback. Requests that find no entry stay unhandled, so later handlers in the chain
 * can answer them.
 */
package de.dortatia.mibasmserver.http;

import de.dortatia.mibasmserver.http.api.AlarmStatusHandler;
import de.dortatia.mibasmserver.http.api.ApiHandler;
import de.dortatia.mibasmserver.http.api.HouseHandler;
import de.dortatia.mibasmserver.http.api.LogHandler;
import de.dortatia.mibasmserver.http.api.LoraDeviceStatusListHandler;
import de.dortatia.mibasmserver.http.api.LoraMessageHandler;
import de.dortatia.mibasmserver.http.api.LoraSubDeviceStatusListHandler;
import de.dortatia.mibasmserver.http.api.MeterStatusHandler;
import de.dortatia.mibasmserver.http.api.SensorStatusHandler;
import de.dortatia.mibasmserver.http.api.SensorValuesHandler;
import de.dortatia.mibasmserver.http.api.StatusHandler;
import de.dortatia.mibasmserver.http.api.SystemHandler;
import de.dortatia.mibasmserver.http.api.ValueHandler;
import de.dortatia.mibasmserver.model.MibaSmServerModel;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles API requests
 */
public class ApiRequestHandler extends Handler.Wrapper {
    private final Map<String, ApiHandler> postHandler = new HashMap<>();
    private final Map<String, ApiHandler> getHandler = new HashMap<>();

    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    /**
     * Keys are the path after /api/ and are matched exactly and case-sensitively, so a new
     * endpoint needs one entry here under the right method.
     */
    public ApiRequestHandler(MibaSmServerModel model) {
        this.postHandler.put("housedescription", new HouseHandler(model));
        this.postHandler.put("system", new SystemHandler());

        this.getHandler.put("status", new StatusHandler(model));
        this.getHandler.put("logs", new LogHandler());
        this.getHandler.put("meterStatus", new MeterStatusHandler(model));
        this.getHandler.put("loraDeviceStatusList", new LoraDeviceStatusListHandler(model));
        this.getHandler.put("loraSubDeviceStatusList", new LoraSubDeviceStatusListHandler(model));
        this.getHandler.put("loraMessage", new LoraMessageHandler(model));
        this.getHandler.put("smartMetersValues", new ValueHandler(model));
        this.getHandler.put("sensorStatusList", new SensorStatusHandler(model));
        this.getHandler.put("sensorValues", new SensorValuesHandler(model));
        this.getHandler.put("alarmStatusList", new AlarmStatusHandler(model));
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        ApiHandler apiHandler = null;
        String target = request.getHttpURI().getPath();
        if (target.startsWith("/api/")) {
            if ("POST".equals(request.getMethod())) {
                // substring(5) drops the five characters of "/api/"; for example, POST
                // /api/housedescription yields the key "housedescription".
                apiHandler = this.postHandler.get(target.substring(5));
            }  else if ("GET".equals(request.getMethod())) {
                apiHandler = this.getHandler.get(target.substring(5));
            }
        }
        // Any other method, a path outside /api/ or an unknown key leaves apiHandler null, and
        // returning false lets Jetty try further handlers.
        if (apiHandler != null) {
            try {
                apiHandler.handle(request, response, callback);
                // The callback is completed here once the ApiHandler has returned normally. On an
                // IOException the status is set to 418 and the callback is failed instead. In both
                // cases the request counts as handled.
                callback.succeeded();
            } catch (IOException e) {
                response.setStatus(HttpStatus.IM_A_TEAPOT_418);
                callback.failed(e);
                logger.warn("Error during HTTP handling", e);
            }
            return true;
        }
        return false;
    }
}
