/*
 * Stand-in of the host's launcher (not the real one): starts the host stand-in with the plug-in
 * deployed, the outside-server replacements it is configured for (GreenMail for SMTP when
 * standin.smtp.start=true, S3Proxy when standin.s3.start=true) and the REST server, then keeps
 * running. Arguments: key=value property overrides, -Dkey=value system properties (such as
 * -Dnuxeo.conf=<file>).
 */
package org.nuxeo.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Launcher {

    private static final Logger log = LogManager.getLogger(Launcher.class);

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> overrides = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq <= 0) {
                log.warn("Ignored argument {} (expected key=value)", a);
            } else if (a.startsWith("-D")) {
                System.setProperty(a.substring(2, eq), a.substring(eq + 1));
            } else {
                overrides.put(a.substring(0, eq), a.substring(eq + 1));
            }
        }
        Host.start(overrides); // starts the SMTP and S3 replacements too (ServicesInstaller)
        int port = RestServer.start();
        String url = "http://localhost:" + port + "/nuxeo/api/v1/";
        log.info("Host stand-in ready: {}", url);
        System.out.println("Host stand-in ready: " + url + " (Basic auth, e.g. Administrator:Administrator)");
        new CountDownLatch(1).await();
    }
}
