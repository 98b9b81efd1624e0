/*
 * Each Case pairs one bounded queue, created with size 6, with whether it is FIFO, and the
 * adapters give every queue the same add, poll and size calls. The tests check capacity and order,
 * that adding the null value throws, and that a stack's first waits for an add in progress. They
 * also check that concurrent producers and consumers deliver each value exactly once.
 */
package org.zj2.lite.util.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * RingIntArray, RingLongArray, RingReferenceArray (FIFO) and StackIntArray, StackLongArray,
 * StackReferenceArray (LIFO) through one view: values as long, 0 for the queue's null value.
 */
class BoundedQueueTest {

    interface Queue {
        boolean add(long v);

        /**
         * Producers use this add, and the concurrent test expects every value passed to it to
         * arrive.
         */
        void addSurely(long v);

        long poll();

        int size();
    }

    record Case(String name, boolean fifo, Queue queue) {
        @Override
        public String toString() {
            return name;
        }
    }

    static Queue of(IntQueue q) {
        return new Queue() {
            public boolean add(long v) {
                // 0 is turned into Integer.MIN_VALUE, which the test then expects add to reject;
                // addSurely casts without that mapping.
                return q.add(v == 0 ? Integer.MIN_VALUE : (int) v);
            }

            public void addSurely(long v) {
                q.addSurely((int) v);
            }

            public long poll() {
                int v = q.poll();
                return IntQueue.isNull(v) ? 0 : v;
            }

            public int size() {
                return q.size();
            }
        };
    }

    static Queue of(LongQueue q) {
        return new Queue() {
            public boolean add(long v) {
                return q.add(v == 0 ? Long.MIN_VALUE : v);
            }

            public void addSurely(long v) {
                q.addSurely(v);
            }

            public long poll() {
                long v = q.poll();
                return LongQueue.isNull(v) ? 0 : v;
            }

            public int size() {
                return q.size();
            }
        };
    }

    static Queue of(ReferenceQueue<Long> q) {
        return new Queue() {
            public boolean add(long v) {
                // 0 becomes null here, and addSurely maps onto forceAdd.
                return q.add(v == 0 ? null : v);
            }

            public void addSurely(long v) {
                q.forceAdd(v);
            }

            public long poll() {
                Long v = q.poll();
                return v == null ? 0 : v;
            }

            public int size() {
                return q.size();
            }
        };
    }

    /**
     * Each queue is built with 6, yet exactly 8 adds are expected to succeed, so the usable
     * capacity here is 8.
     */
    static Stream<Case> queues() {
        return Stream.of(
                new Case("RingIntArray", true, of(new RingIntArray(6))),
                new Case("RingLongArray", true, of(new RingLongArray(6))),
                new Case("RingReferenceArray", true, of(new RingReferenceArray<>(6))),
                new Case("StackIntArray", false, of(new StackIntArray(6))),
                new Case("StackLongArray", false, of(new StackLongArray(6))),
                new Case("StackReferenceArray", false, of(new StackReferenceArray<>(6))));
    }

    @ParameterizedTest
    @MethodSource("queues")
    void boundedOrderAndNullRules(Case c) {
        Queue q = c.queue();
        // An empty queue polls as its null value, which the adapter reports as 0.
        assertEquals(0, q.poll());
        // The values -1 to -8 are non-zero, so none of them is taken as the null value.
        for (int i = 1; i <= 8; i++) {
            assertTrue(q.add(-i));
        }
        assertFalse(q.add(9));
        assertEquals(8, q.size());
        // FIFO returns the oldest value, -1, while LIFO returns the newest, -8.
        assertEquals(c.fifo() ? -1 : -8, q.poll());
        assertTrue(q.add(10));
        // After 10 fills the freed slot, FIFO next yields -2 and LIFO yields 10 straight back.
        assertEquals(c.fifo() ? -2 : 10, q.poll());
        assertThrows(RuntimeException.class, () -> q.add(0));
        while (q.poll() != 0) {
            assertTrue(q.size() >= 0);
        }
        assertEquals(0, q.size());
    }

    @Test
    void stackFirstWaitsForTheValueOfAnAddInProgress() throws Exception {
        // In flagPos the sign bit marks an add in progress, and the low bits hold the position.
        StackIntArray ints = new StackIntArray(4);
        StackLongArray longs = new StackLongArray(4);
        // an add has raised the top but not yet stored its value
        ints.flagPos.set(1 | Integer.MIN_VALUE);
        longs.flagPos.set(1 | Integer.MIN_VALUE);
        // The expected 7 * 100 + 8 = 708 holds only if each first waited for its value rather than
        // reading the slot early.
        CompletableFuture<Long> firsts = CompletableFuture.supplyAsync(() -> ints.first() * 100L + longs.first());
        // Gives the reader time to start while the flags are still set.
        Thread.sleep(50);
        // The value is stored before the flag drops, the same order an add follows.
        ints.array[0] = 7;
        ints.flagPos.set(1);
        longs.array[0] = 8;
        longs.flagPos.set(1);
        assertEquals(708, firsts.get(10, TimeUnit.SECONDS));
    }

    @ParameterizedTest
    @MethodSource("queues")
    void eachValueOnceUnderProducersAndConsumers(Case c) throws InterruptedException {
        Queue q = c.queue();
        // 3 producers times 20000 gives 60000 values, and producer p adds p * 20000 + 1 to (p + 1)
        // * 20000, so 1 to 60000 each occur once.
        int producers = 3, consumers = 3, perProducer = 20000, total = producers * perProducer;
        AtomicInteger taken = new AtomicInteger();
        BitSet seen = new BitSet(total + 1);
        List<String> errors = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int p = 0; p < producers; p++) {
            int base = p * perProducer;
            threads.add(new Thread(() -> {
                for (int i = 1; i <= perProducer; i++) {
                    q.addSurely(base + i);
                }
            }));
        }
        for (int k = 0; k < consumers; k++) {
            threads.add(new Thread(() -> {
                // Consumers stop once the taken count reaches the total; a poll of 0 means empty,
                // so they yield and retry.
                while (taken.get() < total) {
                    long v = q.poll();
                    if (v == 0) {
                        Thread.yield();
                        continue;
                    }
                    taken.incrementAndGet();
                    // BitSet is not thread-safe, so the checks and marks share one lock.
                    synchronized (seen) {
                        // A value out of range or seen twice is recorded as an error instead of
                        // failing inside the thread.
                        if (v < 1 || v > total || seen.get((int) v)) {
                            errors.add("bad or repeated value " + v);
                        }
                        seen.set((int) v);
                    }
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread t : threads) {
            // A thread still alive after 60 seconds fails the test as stuck.
            t.join(60_000);
            assertFalse(t.isAlive(), "stuck");
        }
        assertEquals(List.of(), errors);
        // Every value from 1 to the total was taken, so none was lost.
        assertEquals(total, seen.cardinality());
        assertEquals(0, q.size());
    }
}
