/*
 * Guards the wrapped handlers with HTTP Digest authentication for two fixed accounts: an
 * administrator, and a restricted account limited to a short list of API paths. The constructor
 * builds a Jetty DigestAuthenticator around an inline login service whose realm is derived from
 * the house name. The two setters store the decrypted passwords as user principals, and the login
 * service reads them at each lookup. Until an admin password is set, every request passes through
 * without authentication.
 */
package de.dortatia.mibasmserver.http;

import de.dortatia.mibasmserver.util.PasswordEncryptor;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.AuthenticationState;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.RolePrincipal;
import org.eclipse.jetty.security.UserIdentity;
import org.eclipse.jetty.security.UserPrincipal;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.security.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestAuthHandler extends Handler.Wrapper {
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private static final String USER_ADMIN = "admin";

    private static final String USER_MIBAKUS = "mibakus";

    /**
     * These are the exact request paths the restricted account may reach; after a successful
     * login, any other path is refused with 403.
     */
    private static final List<String> MIBAKUS_APIS = Arrays.asList(
            "/api/housedescription",
            "/api/smartMetersValues"
    );

    private final PasswordEncryptor passwordEncryptor;

    private final DigestAuthenticator authenticator;

    /**
     * Stays null while no password is configured; handle treats a null admin user as
     * authentication being switched off.
     */
    private UserPrincipal adminUser = null;

    private UserPrincipal mibakusUser = null;

    public DigestAuthHandler(String houseName, PasswordEncryptor passwordEncryptor) {
        String realm = computeRealm(houseName);
        this.passwordEncryptor = passwordEncryptor;
        LoginService loginService = new AbstractLoginService() {
            @Override
            public String getName() {
                return realm;
            }

            @Override
            protected List<RolePrincipal> loadRoleInfo(UserPrincipal user) {
                return List.of();
            }

            // The fields are read at call time, so passwords set after construction apply to later
            // logins. An unknown name or an unset account yields null, and the login fails.
            @Override
            protected UserPrincipal loadUserInfo(String username) {
                if (username.equals(USER_ADMIN)) {
                    return adminUser;
                } else if (username.equals(USER_MIBAKUS)) {
                    return mibakusUser;
                }
                return null;
            }
        };
        this.authenticator = new DigestAuthenticator();
        this.authenticator.setLoginService(loginService);
        this.authenticator.setMaxNonceAge(3600000); // one hour
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        if (this.adminUser == null) {
            // No passwords configured: Allow free access
            return super.handle(request, response, callback);
        }

        // Each outcome of the digest check below decides whether the request reaches the wrapped
        // handlers.
        AuthenticationState as = this.authenticator.validateRequest(request, response, callback);
        if (as == null) {
            logger.warn("Authentication failed for path {}", request.getHttpURI().getPath());
            response.setStatus(HttpStatus.UNAUTHORIZED_401);
            callback.succeeded();
            return true;
        } else if (as == AuthenticationState.CHALLENGE) {
            logger.debug("Challenge initiated");
            return true;
        } else if (as instanceof AuthenticationState.Succeeded) {
            UserIdentity ui = ((AuthenticationState.Succeeded) as).getUserIdentity();
            String user = ui.getUserPrincipal().getName();
            String target = request.getHttpURI().getPath();
            // A valid login by the restricted account on a path outside MIBAKUS_APIS gets 403. The
            // admin account falls through to the wrapped handlers for every path.
            if (user.equals(USER_MIBAKUS) && !MIBAKUS_APIS.contains(target)) {
                logger.warn("Authentication: Admin user required for path {}", request.getHttpURI().getPath());
                response.setStatus(HttpStatus.FORBIDDEN_403);
                callback.succeeded();
                return true;
            }
        } else {
            logger.warn("Authentication: Unknown authentication outcome: {}", as);
            return false;
        }

        return super.handle(request, response, callback);
    }

    /**
     * Without a house name the realm is plain "mibasmserver"; otherwise the ASCII form of the name
     * is appended, so "Müller" gives "mibasmserver-Mueller".
     */
    private String computeRealm(String housename) {
        String realm = "mibasmserver";
        if (housename != null) {
            realm = "mibasmserver-" + asciify(housename);
        }
        return realm;
    }

    /**
     * The loop walks from the last character to the first, so inserting two-letter replacements
     * never shifts positions still to be visited. German umlauts and ß become their two-letter
     * spellings, and any other character above 127 becomes a dot; for example, "Café" gives
     * "Caf.".
     */
    static String asciify(String s) {
        StringBuilder sb = new StringBuilder(s);
        for (int i = sb.length() - 1; i >= 0; i--) {
            char ch = sb.charAt(i);
            String replace = null;
            switch (ch) {
                case 'ä' -> replace = "ae";
                case 'Ä' -> replace = "Ae";
                case 'ü' -> replace = "ue";
                case 'Ü' -> replace = "Ue";
                case 'ö' -> replace = "oe";
                case 'Ö' -> replace = "Oe";
                case 'ß' -> replace = "ss";
                default -> {
                    if (sb.charAt(i) > 127) {
                        replace = ".";
                    }
                }
            }
            if (replace != null) {
                sb.replace(i, i + 1, replace);
            }
        }

        return sb.toString();
    }

    public void setAdminPassword(String adminPassword) {
        if (adminPassword != null) {
            this.adminUser = new UserPrincipal(USER_ADMIN, new Password(this.passwordEncryptor.decrypt(adminPassword)));
        } else {
            this.adminUser = null;
        }
    }

    public void setMibakusPassword(String mibakusPassword) {
        if (mibakusPassword != null) {
            this.mibakusUser = new UserPrincipal(USER_MIBAKUS, new Password(this.passwordEncryptor.decrypt(mibakusPassword)));
        } else {
            this.mibakusUser = null;
        }
    }
}
