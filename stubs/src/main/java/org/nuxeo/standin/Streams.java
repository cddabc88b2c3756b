/*
 * Stand-in of the host's stream service (not the real one): partitioned logs kept in memory, and
 * the stream processors contributed on extension point streamProcessor. Once the host has started,
 * each processor's topology is built (with no options); every batch computation gets consumer
 * threads (its concurrency, default the processor's defaultConcurrency) sharing the partitions of
 * its input logs; each thread reads the records of a partition in order, hands them in batches
 * (100 records, or what came within 100ms) to the computation, then checkpoints. A batch that
 * throws is logged (after batchFailure) and skipped. Computations of other kinds (bulk actions) are
 * only indexed by input stream for the bulk service.
 */
package org.nuxeo.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.nuxeo.lib.stream.computation.AbstractBatchComputation;
import org.nuxeo.lib.stream.computation.AbstractComputation;
import org.nuxeo.lib.stream.computation.ComputationContext;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.lib.stream.computation.Topology;
import org.nuxeo.lib.stream.log.LogAppender;
import org.nuxeo.lib.stream.log.LogManager;
import org.nuxeo.lib.stream.log.Name;
import org.nuxeo.runtime.stream.StreamProcessorTopology;
import org.nuxeo.runtime.stream.StreamService;
import org.w3c.dom.Element;

public final class Streams implements StreamService, LogManager {

    private static final Logger log = org.apache.logging.log4j.LogManager.getLogger(Streams.class);

    public static final Streams INSTANCE = new Streams();

    private static final int BATCH_CAPACITY = 100;

    private static final long BATCH_THRESHOLD_NANOS = 100_000_000L;

    /** One partition: records from offset base on, and the next offset of each consumer group. */
    static final class Partition {

        private final ArrayList<Object> records = new ArrayList<>();

        private long base;

        private final Map<String, Long> committed = new HashMap<>();

        synchronized void append(Object message) {
            records.add(message);
        }

        synchronized long end() {
            return base + records.size();
        }

        synchronized List<Object> read(long from, int max) {
            int start = (int) (from - base);
            return new ArrayList<>(records.subList(start, Math.min(records.size(), start + max)));
        }

        synchronized void commit(String group, long offset) {
            committed.put(group, offset);
            long min = committed.values().stream().mapToLong(Long::longValue).min().orElse(base);
            int consumed = (int) (min - base);
            if (consumed > 0 && consumed >= records.size() / 2) { // drop what every group has read
                records.subList(0, consumed).clear();
                base = min;
            }
        }

        synchronized boolean drained() {
            long end = end();
            return committed.values().stream().allMatch(o -> o == end);
        }
    }

    /** An in-memory log. */
    static final class Log implements LogAppender<Object> {

        final Name name;

        final Partition[] partitions;

        Log(Name name, int size) {
            this.name = name;
            this.partitions = new Partition[Math.max(1, size)];
            for (int i = 0; i < partitions.length; i++) {
                partitions[i] = new Partition();
            }
        }

        @Override
        public void append(int partition, Object message) {
            if (partition < 0 || partition >= partitions.length) {
                throw new IllegalArgumentException(
                        "Log " + name + " has " + partitions.length + " partitions, no partition " + partition);
            }
            partitions[partition].append(message);
        }
    }

    private record Processor(String name, String className, int defaultPartitions, int defaultConcurrency,
            Map<String, Integer> concurrency) {
    }

    private final Map<String, Log> logs = new ConcurrentHashMap<>();

    private final Map<String, Processor> processors = new LinkedHashMap<>();

    private final Map<String, Supplier<? extends AbstractComputation>> byInput = new ConcurrentHashMap<>();

    private Streams() {
    }

    // ---------------------------------------------------------------- logs

    /** Creates the log unless it exists. */
    private synchronized Log createIfNotExists(Name name, int partitions) {
        return logs.computeIfAbsent(name.getUrn(), k -> new Log(name, partitions));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <M> LogAppender<M> getAppender(Name name) {
        Log l = logs.get(name.getUrn());
        if (l == null) {
            throw new IllegalArgumentException("Unknown log: " + name);
        }
        return (LogAppender<M>) l;
    }

    @Override
    public LogManager getLogManager() {
        return this;
    }

    static boolean isIdle() {
        for (Log l : INSTANCE.logs.values()) {
            for (Partition p : l.partitions) {
                if (!p.drained()) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- processors

    /**
     * Extension point streamProcessor: {@code <streamProcessor name class defaultPartitions defaultConcurrency>}
     * with {@code <stream name partitions/>} and {@code <computation name concurrency/>}.
     */
    synchronized void contribute(Element el) {
        String name = el.getAttribute("name");
        int defaultPartitions = intAttr(el, "defaultPartitions", 4);
        Map<String, Integer> concurrency = new HashMap<>();
        Host.children(el, "computation").forEach(c -> concurrency.put(c.getAttribute("name"), intAttr(c, "concurrency", 1)));
        for (Element s : Host.children(el, "stream")) {
            createIfNotExists(Name.ofUrn(s.getAttribute("name")), intAttr(s, "partitions", defaultPartitions));
        }
        processors.put(name, new Processor(name, el.getAttribute("class"), defaultPartitions,
                intAttr(el, "defaultConcurrency", 1), concurrency));
    }

    private static int intAttr(Element el, String attr, int def) {
        String v = el.getAttribute(attr).trim();
        return v.isEmpty() ? def : Integer.parseInt(v);
    }

    /** The computation supplier of the topology node reading that input stream, or null. */
    static Supplier<? extends AbstractComputation> computationOf(String inputStream) {
        return INSTANCE.byInput.get(inputStream);
    }

    synchronized void start() {
        for (Processor p : processors.values()) {
            Topology topology = ((StreamProcessorTopology) Host.newInstance(p.className())).getTopology(Map.of());
            for (Topology.Node node : topology.getNodes()) {
                node.inputs().forEach(in -> byInput.put(in, node.supplier()));
                AbstractComputation first = node.supplier().get();
                if (!(first instanceof AbstractBatchComputation)) {
                    log.debug("Processor {}: computation {} is run by its service", p.name(), first.getName());
                    continue;
                }
                List<Log> inputs = node.inputs().stream()
                        .map(in -> createIfNotExists(Name.ofUrn(in), p.defaultPartitions())).toList();
                int threads = Math.max(1, p.concurrency().getOrDefault(first.getName(), p.defaultConcurrency()));
                for (int t = 0; t < threads; t++) {
                    List<Consumer.Assignment> assigned = new ArrayList<>();
                    for (Log l : inputs) {
                        for (int i = t; i < l.partitions.length; i += threads) {
                            l.partitions[i].commit(first.getName(), 0); // the group reads from the start
                            assigned.add(new Consumer.Assignment(l, i));
                        }
                    }
                    if (assigned.isEmpty()) {
                        continue;
                    }
                    AbstractBatchComputation computation = (AbstractBatchComputation) (t == 0 ? first : node.supplier().get());
                    Thread thread = new Thread(new Consumer(computation, assigned),
                            "standin-stream-" + first.getName() + "-" + t);
                    thread.setDaemon(true);
                    thread.start();
                }
                log.info("Processor {}: computation {} reads {} with {} thread(s)", p.name(), first.getName(),
                        node.inputs(), threads);
            }
        }
    }

    /** A consumer thread of one computation over its assigned partitions. */
    private static final class Consumer implements Runnable {

        static final class Assignment {

            final Log log;

            final int partition;

            long offset;

            long waitingSince; // nanos when a batch short of capacity was first seen, 0 if none

            Assignment(Log log, int partition) {
                this.log = log;
                this.partition = partition;
            }
        }

        private final AbstractBatchComputation computation;

        private final List<Assignment> assignments;

        Consumer(AbstractBatchComputation computation, List<Assignment> assignments) {
            this.computation = computation;
            this.assignments = assignments;
        }

        @Override
        public void run() {
            Login.set(Login.SYSTEM);
            while (!Thread.currentThread().isInterrupted()) {
                boolean worked = false;
                for (Assignment a : assignments) {
                    worked |= poll(a);
                }
                if (!worked) {
                    LockSupport.parkNanos(5_000_000L);
                }
            }
        }

        /** Processes the next batch of a partition when full or old enough; true when it did. */
        private boolean poll(Assignment a) {
            Partition partition = a.log.partitions[a.partition];
            long available = partition.end() - a.offset;
            if (available <= 0) {
                return false;
            }
            long now = System.nanoTime();
            if (available < BATCH_CAPACITY) {
                if (a.waitingSince == 0) {
                    a.waitingSince = now;
                }
                if (now - a.waitingSince < BATCH_THRESHOLD_NANOS) {
                    return false;
                }
            }
            a.waitingSince = 0;
            List<Record> batch = new ArrayList<>();
            for (Object o : partition.read(a.offset, BATCH_CAPACITY)) {
                batch.add((Record) o);
            }
            String stream = a.log.name.getUrn();
            try {
                computation.processBatch(new ComputationContext(computation.getName(), stream, a.partition), stream, batch);
            } catch (Throwable e) { // NOSONAR: the batch is skipped, the consumer goes on
                log.error("Computation {} failed on a batch of {} records of {}-{}, skipped", computation.getName(),
                        batch.size(), stream, a.partition, e);
            }
            a.offset += batch.size();
            partition.commit(computation.getName(), a.offset);
            return true;
        }
    }
}
