package org.op.tools.fx;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** test support: the JavaFX toolkit and running code on its thread */
public class FxTestSupport {

	private static RuntimeException startError;

	/** starts the toolkit once per JVM; it keeps running when the last window closes */
	public static synchronized void start() {
		// The first failure is kept, so every later call rethrows it at once.
		if (startError == null) {
			try {
				// IllegalStateException means the toolkit is already running, which is fine here.
				Platform.startup(() -> {});
			} catch (IllegalStateException e) {
				// already started
			} catch (RuntimeException e) {
				// no display: fail every later start at once rather than wait for the toolkit
				startError = e;
			}
		}
		if (startError != null) {
			throw startError;
		}
		// Without this, closing the last test window would end the toolkit for the tests that
		// follow.
		Platform.setImplicitExit(false);
	}

	/** runs r on the FX thread, waits for it and rethrows what it threw */
	public static void run(Runnable r) throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		Throwable[] err = new Throwable[1];
		Platform.runLater(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				err[0] = t;
			} finally {
				latch.countDown();
			}
		});
		// Waits at most 10 s; the latch also makes err[0] visible to this thread.
		assertTrue("FX thread did not answer", latch.await(10, TimeUnit.SECONDS));
		// Errors, such as failed assertions inside r, are rethrown as they are; other throwables
		// come wrapped.
		if (err[0] instanceof Error) {
			throw (Error) err[0];
		}
		if (err[0] != null) {
			throw new Exception(err[0]);
		}
	}
}
