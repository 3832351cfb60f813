/*
 * Builds and configures the embedded Jetty server. Requests pass first through LoggingHandler,
 * then DigestAuthHandler, then a context collection that sends /api paths to ApiRequestHandler and
 * serves everything else as static files from the classpath folder /web/. The constructor
 * assembles this chain but opens no ports. setupHttp must then set the passwords and add the HTTP
 * and/or HTTPS connectors from a JSON configuration, and start launches the server afterwards.
 */
package de.dortatia.mibasmserver.http;

import de.dortatia.mibasmserver.model.MibaSmServerModel;
import de.dortatia.mibasmserver.util.ConfigurationException;
import de.dortatia.mibasmserver.util.PasswordEncryptor;

import java.io.File;
import java.lang.invoke.MethodHandles;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class HttpServer {
    private static final String FIELD_HTTP_PORT = "httpPort";
    private static final String FIELD_HTTPS_PORT = "httpsPort";
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final File keyStoreDirectory;

    private final PasswordEncryptor passwordEncryptor;

    private final DigestAuthHandler digestAuthHandler;

    /**
     * Created in the constructor without connectors; setupHttpServer and setupHttpsServer add them
     * later.
     */
    private final Server server;

    private final static String CONFIG_ADMIN_PASSWORD = "adminPassword";
    private final static String CONFIG_MIBAKUS_PASSWORD = "mibakusPassword";

    public HttpServer(MibaSmServerModel model, File keyStoreDirectory, PasswordEncryptor passwordEncryptor) {
        logger.debug("Initializing HTTP server");
        this.keyStoreDirectory = keyStoreDirectory;
        this.passwordEncryptor = passwordEncryptor;

        ContextHandlerCollection contexts = new ContextHandlerCollection();

        ApiRequestHandler apiRequestHandler = new ApiRequestHandler(model);
        contexts.addHandler(new ContextHandler(apiRequestHandler, "/api"));

        // Serves the web UI from the classpath with directory listings and byte-range requests
        // turned off, and answers a bare directory path with its index.html.
        ResourceHandler resourceHandler = new ResourceHandler();
        resourceHandler.setMinMappedFileSize(0);
        resourceHandler.setMaxMappedFileSize(0);
        resourceHandler.setBaseResource(ResourceFactory.of(resourceHandler).newClassLoaderResource("/web/"));
        resourceHandler.setDirAllowed(false);
        resourceHandler.setAcceptRanges(false);
        resourceHandler.setWelcomeFiles("index.html");

        contexts.addHandler(new ContextHandler(resourceHandler, "/"));

        this.digestAuthHandler = new DigestAuthHandler(model.getServerStatus().getHouseName(),
                this.passwordEncryptor);
        // The authentication handler wraps both contexts, so static files and API calls are
        // protected alike once passwords are set.
        this.digestAuthHandler.setHandler(contexts);

        LoggingHandler loggingHandler = new LoggingHandler();
        loggingHandler.setHandler(this.digestAuthHandler);
        server = createServer(loggingHandler);
    }

    /**
     * Reads the optional adminPassword and mibakusPassword strings, which DigestAuthHandler
     * decrypts, and the httpPort and httpsPort numbers.
     */
    public void setupHttp(JsonNode config) {
        String adminPassword = null;
        String mibakusPassword = null;
        if (config.hasNonNull(CONFIG_ADMIN_PASSWORD)) {
            adminPassword = config.get(CONFIG_ADMIN_PASSWORD).asString();
        }
        if (config.hasNonNull(CONFIG_MIBAKUS_PASSWORD)) {
            mibakusPassword = config.get(CONFIG_MIBAKUS_PASSWORD).asString();
        }
        // The exclusive or is true when exactly one password is present, for example only
        // adminPassword, and that case is rejected. Both absent switches authentication off; both
        // present switches it on.
        if (adminPassword == null ^ mibakusPassword == null) {
            throw new ConfigurationException("Either none or both passwords must be set");
        }
        this.digestAuthHandler.setAdminPassword(adminPassword);
        this.digestAuthHandler.setMibakusPassword(mibakusPassword);

        // With both ports set, the server listens on two connectors; with only one set, just that
        // connector is added; with neither, the configuration is rejected.
        if (config.hasNonNull(FIELD_HTTP_PORT)) {
            setupHttpServer(config);
            if (config.hasNonNull(FIELD_HTTPS_PORT)) {
                setupHttpsServer(config);
            }
        } else if (config.hasNonNull(FIELD_HTTPS_PORT)) {
            setupHttpsServer(config);
        } else {
            throw new ConfigurationException("Neither HTTP nor HTTPS configured");
        }
    }

    /**
     * Any checked failure while starting, such as a port already in use, is rethrown unchecked, so
     * callers need no throws clause.
     */
    public void start() {
        try {
            this.server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Server createServer(Handler handler) {
        // The pool holds at most 8 and at least 4 threads, named http-server in thread dumps and
        // logs.
        QueuedThreadPool threadPool = new QueuedThreadPool(8, 4);
        threadPool.setName("http-server");
        Server server = new Server(threadPool);
        // The default handler answers requests that no handler in the chain claims, such as
        // unknown /api paths.
        server.setDefaultHandler(new DefaultHandler(true, true));
        server.setHandler(handler);
        return server;
    }

    private void setupHttpServer(JsonNode config) {
        int port = config.get(FIELD_HTTP_PORT).asInt();
        // Only values from 1 to 65534 are accepted; anything else stops configuration with an
        // exception.
        if (port <= 0 || port >= 65535) {
            throw new RuntimeException("HTTP port out of range or missing");
        }
        logger.debug("Starting HTTP server on port {}", port);
        ServerConnector serverConnector = new ServerConnector(server);
        serverConnector.setPort(port);
        serverConnector.setAcceptQueueSize(16);
        serverConnector.setReuseAddress(true);
        server.addConnector(serverConnector);
    }

    private void setupHttpsServer(JsonNode config) {
        int port = config.get(FIELD_HTTPS_PORT).asInt();
        if (port <= 0 || port >= 65535) {
            throw new RuntimeException("HTTPS port out of range or missing");
        }
        logger.debug("Starting HTTPS server on port {}", port);

        HttpConfiguration httpsConfiguration = new HttpConfiguration();
        // SecureRequestCustomizer marks requests arriving on this connector as secure.
        httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
        HttpConnectionFactory httpsConnectionFactory = new HttpConnectionFactory(httpsConfiguration);

        // SslContextCreator builds the TLS context from the key store directory and the same
        // configuration. The SSL connection factory then hands decrypted traffic to the HTTP
        // factory named by its protocol.
        SslContextFactory.Server sslContextFactory = new SslContextCreator(keyStoreDirectory, config,
                passwordEncryptor).create();
        SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory,
                httpsConnectionFactory.getProtocol());
        ServerConnector serverConnector = new ServerConnector(server, sslConnectionFactory, httpsConnectionFactory);
        serverConnector.setPort(port);
        serverConnector.setAcceptQueueSize(16);
        serverConnector.setReuseAddress(true);
        server.addConnector(serverConnector);
    }
}
