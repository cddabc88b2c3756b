/*
 * Stand-in of the servers outside the host (not real ones): GreenMail as the SMTP server on
 * mail.transport.host:mail.transport.port (with IMAP on standin.imap.port, default SMTP port + 118,
 * to read delivered mails), and S3Proxy (over an in-memory jclouds blob store) as the S3 server on
 * the port of nuxeo.s3storage.endpoint, accepting the nuxeo.s3storage.awsid/awssecret credentials
 * and holding the bucket nuxeo.s3storage.bucket. Each start is done once per JVM; the config is
 * Host.properties() (the defaults below match stubs/nuxeo.conf when the host is not up).
 */
package org.nuxeo.standin;

import java.net.URI;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class OutsideServers {

    private static final Logger log = LogManager.getLogger(OutsideServers.class);

    private static GreenMail smtp;

    private static S3Proxy s3;

    private OutsideServers() {
    }

    /** Starts GreenMail's SMTP server (once). */
    public static synchronized void startSmtp() {
        if (smtp != null) {
            return;
        }
        Properties p = Host.properties();
        String host = p.getProperty("mail.transport.host", "localhost");
        int port = Integer.parseInt(p.getProperty("mail.transport.port", "3025").trim());
        String bind = "localhost".equals(host) ? "127.0.0.1" : host;
        // IMAP beside SMTP to read delivered mails (login and password: the recipient's address)
        int imapPort = Integer.parseInt(p.getProperty("standin.imap.port", String.valueOf(port + 118)).trim());
        GreenMail server = new GreenMail(new ServerSetup[] { new ServerSetup(port, bind, ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(imapPort, bind, ServerSetup.PROTOCOL_IMAP) });
        server.start();
        smtp = server;
        log.info("SMTP server (GreenMail) on {}:{}, IMAP on port {}", host, port, imapPort);
    }

    /** The SMTP server (its received messages: smtp().getReceivedMessages()); null before startSmtp. */
    public static synchronized GreenMail smtp() {
        return smtp;
    }

    /** Starts S3Proxy (once) and creates the configured bucket. */
    public static synchronized void startS3() {
        if (s3 != null) {
            return;
        }
        Properties p = Host.properties();
        URI endpoint = URI.create(p.getProperty("nuxeo.s3storage.endpoint", "http://localhost:9321").trim());
        String id = p.getProperty("nuxeo.s3storage.awsid", "standin");
        String secret = p.getProperty("nuxeo.s3storage.awssecret", "standin-secret");
        String bucket = p.getProperty("nuxeo.s3storage.bucket", "limu-import");
        BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials(id, secret)
                .build(BlobStoreContext.class);
        BlobStore store = context.getBlobStore();
        store.createContainerInLocation(null, bucket);
        S3Proxy proxy = S3Proxy.builder()
                .blobStore(store)
                .endpoint(URI.create(endpoint.getScheme() + "://" + endpoint.getHost() + ":" + endpoint.getPort()))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, id, secret)
                .build();
        try {
            proxy.start();
            while (!"STARTED".equals(proxy.getState())) {
                if ("FAILED".equals(proxy.getState())) {
                    throw new IllegalStateException("S3Proxy failed to start on " + endpoint);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException("S3Proxy failed to start on " + endpoint, e);
        }
        s3 = proxy;
        log.info("S3 server (S3Proxy) on {} with bucket {}", endpoint, bucket);
    }
}
