/*
 * Fixed-size pool of DefaultHttpClient instances that HttpRequestHelper creates once at
 * construction. Callers take a client with aquireClient, which blocks until one is queued, and
 * give it back with releaseClient. available tracks how many clients sit in the queue. setCookies
 * and the timeout constructor only reach clients that are queued at that moment.
 */
package org.op.tools.web;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientPool {

	private ConcurrentLinkedQueue<DefaultHttpClient> clients = null;
	private int poolSize = 1;
	/**
	 * Volatile so that currentlyAvailable can read it without taking the lock.
	 */
	private volatile int available = 1;
	private final Object lock = new Object();

	public HttpClientPool(int size) {
		poolSize = size;
		initClients();
	}

	public HttpClientPool(int size, int timeout) {
		poolSize = size;
		initClients();
		// Applied straight after creation, while every client is still queued, so all of them get
		// the timeout.
		applyTimeout(timeout);
	}

	public DefaultHttpClient aquireClient() {
		DefaultHttpClient result = null;
		synchronized (lock) {
			// The 100 ms timed wait rechecks the queue even without a notify; an interrupt sets
			// the flag again and keeps waiting.
			while (clients.size() <= 0) {
				try {
					// waiting releases the lock so releaseClient can hand a client back
					lock.wait(100);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			available--;
			result = clients.poll();
		}
		return result;
	}

	public int currentlyAvailable() {
		return available;
	}

	private synchronized void initClients() {
		if (clients == null) {
			clients = new ConcurrentLinkedQueue<DefaultHttpClient>();
			HttpRequestHelper reqHelper = new HttpRequestHelper();
			for (int i = 0; i < poolSize; i++) {
				DefaultHttpClient client = reqHelper.getClient();
				clients.add(client);
			}
			available = poolSize;
		}
	}

	public void releaseClient(DefaultHttpClient client) {
		synchronized (lock) {
			// A null client is ignored, so releasing after a failed acquire does nothing.
			if (client != null) {
				clients.add(client);
				available++;
				lock.notifyAll();
			}
		}
	}

	public void setCookies(CookieStore cookies) {
		// Clients checked out at this moment are not in the queue and keep their old store.
		for (DefaultHttpClient client : clients)
			client.setCookieStore(cookies);
	}

	private void applyTimeout(int timeout) {
		HttpRequestHelper helper = new HttpRequestHelper();
		for (DefaultHttpClient client : clients)
			helper.setTimeout(client, timeout);
	}

	public int totalAvailable() {
		// Returns the configured size, not the number of free clients.
		return poolSize;
	}
}
