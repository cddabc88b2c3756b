/*
 * Stand-in of the host runtime's entry point (not the real runtime): services, configuration
 * properties and logins, all served by org.nuxeo.standin.Host.
 */
package org.nuxeo.runtime.api;

import java.util.Properties;

import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.standin.Host;
import org.nuxeo.standin.Login;

public class Framework {

    public static <T> T getService(Class<T> serviceClass) {
        return Host.service(serviceClass);
    }

    public static Properties getProperties() {
        return Host.properties();
    }

    public static String getProperty(String key) {
        return Host.properties().getProperty(key);
    }

    public static NuxeoLoginContext loginUser(String username) {
        return Login.login(Login.principal(username));
    }

    public static NuxeoLoginContext loginSystem() {
        return Login.login(Login.SYSTEM);
    }
}
