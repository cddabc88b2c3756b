/*
 * Stand-in of the host's work manager (not the real one): queues contributed with an id, a thread
 * count and the categories they take (extension point queues); a work of another category runs on
 * the "default" queue (4 threads). Each work runs on a daemon thread of its queue as the system
 * user inside a transaction, and runs again up to its retry count when it throws.
 */
package org.nuxeo.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.work.api.Work;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.runtime.transaction.TransactionHelper;
import org.w3c.dom.Element;

public final class Works implements WorkManager {

    private static final Logger log = LogManager.getLogger(Works.class);

    public static final Works INSTANCE = new Works();

    private static final String DEFAULT_QUEUE = "default";

    private final Map<String, ExecutorService> queues = new HashMap<>();

    private final Map<String, String> queueOfCategory = new HashMap<>();

    private static final AtomicInteger pending = new AtomicInteger();

    private Works() {
        queues.put(DEFAULT_QUEUE, pool(DEFAULT_QUEUE, 4));
    }

    private static ExecutorService pool(String id, int threads) {
        AtomicInteger n = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "standin-work-" + id + "-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Extension point queues: {@code <queue id="q"><maxThreads>2</maxThreads><category>C</category></queue>}. */
    synchronized void contribute(Element el) {
        String id = el.getAttribute("id");
        queues.put(id, pool(id, Math.max(1, Integer.parseInt(Host.childText(el, "maxThreads")))));
        Host.children(el, "category").forEach(c -> queueOfCategory.put(c.getTextContent().trim(), id));
    }

    private synchronized ExecutorService queueOf(Work work) {
        return queues.get(queueOfCategory.getOrDefault(work.getCategory(), DEFAULT_QUEUE));
    }

    @Override
    public void schedule(Work work, boolean afterCommit) {
        pending.incrementAndGet();
        log.debug("Scheduling work {} of category {}", work.getId(), work.getCategory());
        try {
            queueOf(work).execute(() -> run(work));
        } catch (RuntimeException e) {
            pending.decrementAndGet();
            throw e;
        }
    }

    private static void run(Work work) {
        try (NuxeoLoginContext ignored = Login.login(Login.SYSTEM)) {
            for (int attempt = 0;; attempt++) {
                TransactionHelper.startTransaction();
                try {
                    work.run();
                    return;
                } catch (Throwable e) { // NOSONAR: a failed work is logged, the queue goes on
                    if (attempt >= work.getRetryCount()) {
                        log.error("Work {} ({}) failed", work.getId(), work.getTitle(), e);
                        return;
                    }
                    log.warn("Work {} failed, retrying", work.getId(), e);
                } finally {
                    TransactionHelper.commitOrRollbackTransaction();
                }
            }
        } finally {
            pending.decrementAndGet();
        }
    }

    static boolean isIdle() {
        return pending.get() == 0;
    }
}
