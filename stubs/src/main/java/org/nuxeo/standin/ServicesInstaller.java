/*
 * Stand-in of the host's services (not the real ones): registers the user manager, directory,
 * mail, key-value, cluster and search services and the extension points they serve
 * (GenericDirectory#directories, KeyValueService#configuration); copies the config's aws.* keys
 * (AWS SDK settings) to system properties; starts the SMTP and S3 replacements when
 * standin.smtp.start / standin.s3.start are true.
 */
package org.nuxeo.standin;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.search.SearchService;
import org.nuxeo.ecm.directory.api.DirectoryService;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.mail.MailService;
import org.nuxeo.runtime.cluster.ClusterService;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;
import org.nuxeo.runtime.kv.MemKeyValueStore;

public final class ServicesInstaller {

    private ServicesInstaller() {
    }

    /** In-memory stores by name; an unknown name is created on first use. */
    static final class KeyValues implements KeyValueService {

        final Map<String, KeyValueStore> stores = new ConcurrentHashMap<>();

        @Override
        public KeyValueStore getKeyValueStore(String name) {
            return stores.computeIfAbsent(name, n -> new MemKeyValueStore());
        }
    }

    /** One node; a JVM lock per key. */
    static final class Cluster implements ClusterService {

        final String nodeId;

        final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

        Cluster(String nodeId) {
            this.nodeId = nodeId;
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        /**
         * The pollDelay argument is ignored here: the caller blocks on a ReentrantLock held in
         * this JVM only, while Nuxeo's cluster service polls a lock kept in a shared key-value
         * store every pollDelay, so that it also holds across nodes.
         */
        @Override
        public void runAtomically(String key, Duration duration, Duration pollDelay, Runnable runnable) {
            ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
            try {
                if (!lock.tryLock(duration.toMillis(), TimeUnit.MILLISECONDS)) {
                    throw new NuxeoException("Cannot lock " + key + " within " + duration);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NuxeoException("Interrupted while locking " + key, e);
            }
            try {
                runnable.run();
            } finally {
                lock.unlock();
            }
        }
    }

    public static void install() {
        Properties p = Host.properties();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("aws.") && System.getProperty(key) == null) {
                System.setProperty(key, p.getProperty(key).trim());
            }
        }
        Host.register(UserManager.class, new Users(p));
        Directories directories = new Directories();
        Host.register(DirectoryService.class, directories);
        Host.extensionPoint("org.nuxeo.ecm.directory.GenericDirectory", "directories", 40, directories::contribute);
        Host.register(MailService.class, new Mail());
        KeyValues kv = new KeyValues();
        Host.register(KeyValueService.class, kv);
        Host.extensionPoint("org.nuxeo.runtime.kv.KeyValueService", "configuration", 40,
                e -> kv.getKeyValueStore(e.getAttribute("name")));
        String nodeId = p.getProperty("nuxeo.cluster.nodeid", "").trim();
        Host.register(ClusterService.class,
                new Cluster(nodeId.isEmpty() ? "standin-" + ManagementFactory.getRuntimeMXBean().getPid() : nodeId));
        Host.register(SearchService.class, new Search());
        if (Boolean.parseBoolean(p.getProperty("standin.smtp.start", "false").trim())) {
            OutsideServers.startSmtp();
        }
        if (Boolean.parseBoolean(p.getProperty("standin.s3.start", "false").trim())) {
            OutsideServers.startS3();
        }
    }
}
