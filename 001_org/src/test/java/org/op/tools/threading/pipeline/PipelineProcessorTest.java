/*
 * Tests PipelineProcessor with two QueueProcessor stages: Doubler doubles integers from an
 * OrderedQueue on three threads after random delays, and Collector stores what reaches it on one
 * thread. The pipeline gets its stages in order, begin starts them, and a latch counted down by
 * the finished observers lets the test wait for the end. The tests check three things. Element
 * indexes restore the input order despite concurrent work. An element polled slowly while another
 * thread meets the end marker still arrives. An exception raised in one stage cancels the whole
 * pipeline and halts processing.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.junit.Test;
import org.op.tools.threading.ThreadTools;

/** A pipeline of a 3-thread stage and a collector keeps the order of the elements; cancel stops it. */
public class PipelineProcessorTest {

	/** doubles each number on 3 threads, each element after a random delay of up to maxDelayMs */
	static class Doubler extends QueueProcessor {
		/**
		 * System.nanoTime gives each instance its own thread pool name, so stages of different
		 * tests do not share one.
		 */
		final String name = "Doubler" + System.nanoTime();
		final AtomicInteger processed = new AtomicInteger();
		/**
		 * Volatile because the test thread writes it while pool threads read it.
		 */
		volatile int maxDelayMs = 3;

		Doubler(OrderedQueue in) {
			super(in);
		}

		protected boolean process(QueueElement e) {
			// Math.random times 3, cast to int, sleeps 0, 1 or 2 ms by default, so the three
			// threads finish elements out of order.
			ThreadTools.sleep((int) (Math.random() * maxDelayMs));
			processed.incrementAndGet();
			// The doubled value keeps the input index, which is what lets the next stage put
			// elements back in order; addToOutQueue's result becomes process's result.
			return addToOutQueue(new QueueElement(e.getIndex(), (Integer) e.getElement() * 2));
		}

		protected void finishProcessing() {
		}

		protected int getNrOfThreads() {
			return 3;
		}

		protected String getThreadPoolName() {
			return name;
		}
	}

	/** collects what arrives */
	static class Collector extends QueueProcessor {
		final String name = "Collector" + System.nanoTime();
		/**
		 * Synchronized because the pool thread adds while the test thread reads size and contents.
		 */
		final List<Object> items = Collections.synchronizedList(new ArrayList<>());

		Collector() {
			super(null);
		}

		protected boolean process(QueueElement e) {
			items.add(e.getElement());
			return true;
		}

		protected void finishProcessing() {
		}

		protected int getNrOfThreads() {
			return 1;
		}

		protected String getThreadPoolName() {
			return name;
		}
	}

	private static List<Integer> numbers(int n) {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < n; i++)
			list.add(i);
		return list;
	}

	@Test(timeout = 20000)
	public void testOrderKept() throws Exception {
		// The queue holds the integers 0 to 199.
		Doubler doubler = new Doubler(OrderedQueue.createQueue(numbers(200)));
		Collector collector = new Collector();
		CountDownLatch finished = new CountDownLatch(1);
		collector.observersFinished.add(finished::countDown);
		PipelineProcessor pipeline = new PipelineProcessor();
		pipeline.setProcessors(new ArrayList<>(List.of(doubler, collector)));
		pipeline.begin();
		// The await itself has no timeout; the 20 second test timeout bounds it.
		finished.await();

		List<Object> expected = new ArrayList<>();
		for (int i = 0; i < 200; i++)
			expected.add(i * 2);
		// List equality requires 0, 2, 4 … 398 in exactly this order, not just the same values.
		Assert.assertEquals(expected, collector.items);
	}

	@Test(timeout = 20000)
	public void testElementPolledBeforeTheEndIsKept() throws Exception {
		// the last number is slow to leave the queue: another thread polls the end marker meanwhile
		OrderedQueue in = new OrderedQueue(-1) {
			public QueueElement poll() {
				QueueElement e = super.poll();
				if (e != null && e.getElement() instanceof Integer && (Integer) e.getElement() == 9)
					ThreadTools.sleep(300);
				return e;
			}
		};
		for (int i = 0; i < 10; i++)
			in.addSilent(new QueueElement(i, i));
		// Marks the end after the ten elements, so the queue's end is reached once they are
		// polled.
		in.finishedAdding();
		Collector collector = new Collector();
		CountDownLatch finished = new CountDownLatch(1);
		collector.observersFinished.add(finished::countDown);
		PipelineProcessor pipeline = new PipelineProcessor();
		pipeline.setProcessors(new ArrayList<>(List.of(new Doubler(in), collector)));
		pipeline.begin();
		finished.await();
		// All ten must arrive, the delayed 9 included.
		Assert.assertEquals(10, collector.items.size());
	}

	@Test(timeout = 20000)
	public void testCancelStops() throws Exception {
		// 10000 elements with delays of up to 19 ms on three threads run far longer than the test
		// waits, so the exception hits the pipeline mid-run.
		Doubler doubler = new Doubler(OrderedQueue.createQueue(numbers(10000)));
		doubler.maxDelayMs = 20;
		Collector collector = new Collector();
		// Counts down twice: both stages must report finished.
		CountDownLatch finished = new CountDownLatch(2);
		doubler.observersFinished.add(finished::countDown);
		collector.observersFinished.add(finished::countDown);
		AtomicReference<Exception> cause = new AtomicReference<>();
		PipelineProcessor pipeline = new PipelineProcessor();
		pipeline.observersCancelCause.add(cause::set);
		pipeline.setProcessors(new ArrayList<>(List.of(doubler, collector)));
		pipeline.begin();
		// Waits until at least ten results have reached the collector, so processing is under way.
		while (collector.items.size() < 10)
			ThreadTools.sleep(5);

		// an exception of a stage cancels the whole pipeline
		Exception stop = new Exception("stop");
		doubler.triggerException(stop);
		Assert.assertTrue(finished.await(5, TimeUnit.SECONDS));
		Assert.assertSame(stop, cause.get());
		Assert.assertTrue(pipeline.isCancelled());
		// The count must not grow during the next 200 ms and must stay under 1000 of 10000, so the
		// stage stopped well before its input ran out.
		int done = doubler.processed.get();
		ThreadTools.sleep(200);
		Assert.assertEquals(done, doubler.processed.get());
		Assert.assertTrue(done < 1000);
	}
}
