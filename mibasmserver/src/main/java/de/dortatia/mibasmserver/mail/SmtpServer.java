/*
 * Turns an SMTP config node into JavaMail session properties once, at construction. connect then
 * returns Sessions built from those properties with the caller's Authenticator.
 */
package de.dortatia.mibasmserver.mail;

import java.lang.invoke.MethodHandles;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class SmtpServer {

    final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final Properties properties;

    private final boolean authenticated;

    public SmtpServer(JsonNode config) {
        logger.debug("Initializing SMTP server handler");
        properties = new Properties();
        properties.put("mail.smtp.host", config.get("host").asString());
        properties.put("mail.smtp.port", config.get("port").asString());
        // auth defaults to true when it is absent or null, so servers without login need an
        // explicit false.
        if (config.hasNonNull("auth")) {
            authenticated = config.get("auth").asBoolean();
        } else {
            authenticated = true;
        }
        properties.put("mail.smtp.auth", authenticated);
        if (config.hasNonNull("starttls")) {
            properties.put("mail.smtp.starttls.enable", config.get("starttls").asBoolean());
        }
        String sslProtocols = "TLSv1.2";
        if (config.hasNonNull("sslProtocols")) {
            sslProtocols = config.get("sslProtocols").asString();
        }
        properties.put("mail.smtp.ssl.protocols", sslProtocols);
        // Certificate trust falls back to the host name, so only the configured host is trusted
        // unless sslTrust names others.
        properties.put("mail.smtp.ssl.trust", (config.hasNonNull("sslTrust") ? config.get("sslTrust") : config.get("host")).asString());
    }

    public Session connect(Authenticator authenticator) {
        // A missing Authenticator while auth is on is only logged; a Session is still returned.
        if (authenticated && authenticator == null) {
            logger.error("Username and password required if auth=true");
        }
        logger.debug("Connect to SMTP server");
        return Session.getInstance(properties,
                authenticator);
    }

}
