/*
 * Stand-in of the host's bulk service (not the real one): actions contributed with their input
 * stream and batch size (extension point actions); the action's computation is the one of a
 * contributed stream processor whose input is that stream. A submitted
 * command runs on a background thread: SCHEDULED, then RUNNING while its query runs as its user and
 * the ids are handed in batches to the computation's compute, each batch as that user inside a
 * transaction (a batch that throws counts its ids as errors), then COMPLETED; ABORTED when the query
 * or the user fails. An unknown action fails at submit.
 */
package org.nuxeo.standin;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.action.computation.AbstractBulkComputation;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;
import org.nuxeo.ecm.core.bulk.message.BulkStatus.State;
import org.nuxeo.lib.stream.computation.AbstractComputation;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.runtime.transaction.TransactionHelper;
import org.w3c.dom.Element;

/**
 * submit stores a Run per command id and starts execute on a daemon thread of a cached pool. The
 * static running counter goes up before that start and down after execute returns, so isIdle also
 * counts commands still waiting for a thread. getStatus and await read the same Run, and await
 * wakes on the notifyAll in finish. Commands run in this JVM only, not through the distributed
 * streams that Nuxeo's bulk service uses.
 */
public final class Bulk implements BulkService {

    private static final Logger log = LogManager.getLogger(Bulk.class);

    public static final Bulk INSTANCE = new Bulk();

    private record Action(String name, String inputStream, int batchSize) {
    }

    /** The mutable state of one command; getStatus gives snapshots of it. */
    private static final class Run {

        final BulkCommand command;

        final Instant submitTime = Instant.now();

        volatile State state = State.SCHEDULED;

        volatile long total;

        volatile long processed;

        volatile long errors;

        volatile String errorMessage;

        volatile Instant startTime;

        volatile Instant completedTime;

        Run(BulkCommand command) {
            this.command = command;
        }

        synchronized BulkStatus status() {
            return new BulkStatus(command.getId(), command.getAction(), state, total, processed, errors,
                    errors > 0 || errorMessage != null ? 1 : 0, errorMessage, submitTime, startTime, completedTime);
        }

        synchronized void finish(State end) {
            state = end;
            completedTime = Instant.now();
            notifyAll();
        }

        synchronized boolean await(long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            while (state != State.COMPLETED && state != State.ABORTED) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return state == State.COMPLETED;
        }
    }

    private final Map<String, Action> actions = new ConcurrentHashMap<>();

    private final Map<String, Run> runs = new ConcurrentHashMap<>();

    private static final AtomicInteger running = new AtomicInteger();

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-bulk");
        t.setDaemon(true);
        return t;
    });

    private Bulk() {
    }

    /** Extension point actions: {@code <action name inputStream bucketSize batchSize/>}. */
    void contribute(Element el) {
        // Only name, inputStream and batchSize are read; the bucketSize attribute, which Nuxeo
        // uses to group ids into buckets, has no effect here.
        String name = el.getAttribute("name");
        actions.put(name, new Action(name, el.getAttribute("inputStream").trim(),
                Math.max(1, Integer.parseInt(el.getAttribute("batchSize").trim()))));
    }

    @Override
    public String submit(BulkCommand command) {
        Action action = actions.get(command.getAction());
        if (action == null) {
            throw new IllegalArgumentException("Unknown bulk action: " + command.getAction());
        }
        Supplier<? extends AbstractComputation> supplier = Streams.computationOf(action.inputStream());
        if (supplier == null) {
            throw new IllegalStateException(
                    "Bulk action " + action.name() + ": no stream processor reads " + action.inputStream());
        }
        Run run = new Run(command);
        runs.put(command.getId(), run);
        running.incrementAndGet();
        log.debug("Submitted {}", command);
        pool.execute(() -> {
            try {
                execute(run, action, supplier);
            } finally {
                running.decrementAndGet();
            }
        });
        return command.getId();
    }

    private static void execute(Run run, Action action, Supplier<? extends AbstractComputation> supplier) {
        BulkCommand command = run.command;
        run.startTime = Instant.now();
        // The query runs while the state already says RUNNING, whereas Nuxeo reports
        // SCROLLING_RUNNING during that phase.
        run.state = State.RUNNING;
        List<String> ids = new ArrayList<>();
        NuxeoPrincipal principal;
        AbstractBulkComputation computation;
        try {
            String user = command.getUsername();
            principal = user == null || user.isEmpty() ? Login.SYSTEM : Login.principal(user);
            computation = (AbstractBulkComputation) supplier.get();
            inTransaction(principal, () -> {
                CoreSession session = CoreInstance.getCoreSession(command.getRepository(), principal);
                for (DocumentModel doc : session.query(command.getQuery())) {
                    ids.add(doc.getId());
                }
            });
        } catch (Throwable e) { // NOSONAR: the command is aborted with the error
            log.error("Bulk command {} aborted", command.getId(), e);
            run.errorMessage = String.valueOf(e.getMessage());
            run.finish(State.ABORTED);
            return;
        }
        run.total = ids.size();
        for (int from = 0; from < ids.size(); from += action.batchSize()) {
            List<String> batch = List.copyOf(ids.subList(from, Math.min(ids.size(), from + action.batchSize())));
            try {
                inTransaction(principal, () -> computation.computeBatch(command,
                        CoreInstance.getCoreSession(command.getRepository(), principal), batch));
            } catch (Throwable e) { // NOSONAR: the batch counts as errors, the command goes on
                log.error("Bulk command {}: batch of {} ids failed in action {}", command.getId(), batch.size(),
                        action.name(), e);
                synchronized (run) {
                    run.errors += batch.size();
                    run.errorMessage = String.valueOf(e.getMessage());
                }
            }
            synchronized (run) {
                run.processed += batch.size();
            }
        }
        run.finish(State.COMPLETED);
        log.debug("Bulk command {} completed: {}", command.getId(), run.status());
    }

    private static void inTransaction(NuxeoPrincipal principal, Runnable runnable) {
        try (NuxeoLoginContext ignored = Login.login(principal)) {
            TransactionHelper.startTransaction();
            try {
                runnable.run();
            } finally {
                TransactionHelper.commitOrRollbackTransaction();
            }
        }
    }

    @Override
    public boolean await(String commandId, Duration duration) throws InterruptedException {
        Run run = runs.get(commandId);
        return run != null && run.await(duration.toMillis());
    }

    @Override
    public BulkStatus getStatus(String commandId) {
        Run run = runs.get(commandId);
        if (run == null) {
            return new BulkStatus(commandId, null, State.UNKNOWN, 0, 0, 0, 0, null, null, null, null);
        }
        return run.status();
    }

    static boolean isIdle() {
        return running.get() == 0;
    }
}
