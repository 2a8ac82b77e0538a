/*
 * Keeps elements in strict index order between pipeline stages. add accepts a QueueElement only
 * when its index is one more than the last one accepted; otherwise it sleeps and retries, so
 * producers on several threads are put into index order. A capacity limit makes adders wait while
 * the queue is full. DUMMY_LAST_ELEMENT is added by finishedAdding, skips both checks and marks
 * the end for consumers, who take elements with the non-blocking peek and poll. cancel only sets a
 * flag, and the next add clears the queue.
 */
package org.op.tools.threading.pipeline;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

import org.op.tools.threading.ThreadTools;

public class OrderedQueue
{

    /**
     * Indices 0, 1, 2 follow list order, so each element matches lastIndex + 1. The limit -1 turns
     * off the capacity check, and the end marker goes last.
     */
    public static OrderedQueue createQueue(List<? extends Object> elementList)
    {
        OrderedQueue queue = new OrderedQueue(-1);
        int index = 0;
        for (Object element : elementList) {
            queue.addSilent(new QueueElement(index++, element));
        }
        queue.finishedAdding();
        return queue;
    }

    private ConcurrentLinkedQueue<QueueElement> elements = new ConcurrentLinkedQueue<>();

    /**
     * Starting at -1 means the first element accepted must have index 0.
     */
    private volatile int lastIndex = -1;

    private volatile boolean finished = false;

    /**
     * With the default 1, hasFreeCapacity stays true up to a size of 1, so two elements can wait
     * in the queue. A negative value means no limit.
     */
    private int capacityLimit = 1;

    private volatile boolean cancelled = false;

    public OrderedQueue()
    {
        // nothing
    }

    public OrderedQueue(final int capacityLimit)
    {
        this.capacityLimit = capacityLimit;
    }

    public void waitTillCanAdd() throws Exception
    {
        final int timeoutSingle = 5;
        final int timeoutMaiximum = 10 * 1000 * 1000;
        int waited = 0;
        // Each pass adds 5 to waited, so the TimeoutException comes after 2,000,001 sleeps. A
        // finished queue ends the wait at once.
        while (!cancelled && !hasFreeCapacity()) {
            if (!finished) {
                if (ThreadTools.sleep(timeoutSingle)) {
                    waited += timeoutSingle;
                    if (waited > timeoutMaiximum) {
                        throw new TimeoutException("could not add element to queue");
                    }
                } else {
                    cancelled = true;
                    elements.clear();
                    throw new InterruptedException();
                }
            } else
            {
                break;
            }
        }
    }

    public void add(QueueElement obj) throws Exception
    {
        final int timeoutSingle = 5;
        final int timeoutMaiximum = 10 * 1000 * 1000;
        int waited = 0;
        while (!cancelled) {
            boolean added = false;
            if (obj != QueueElement.DUMMY_LAST_ELEMENT) {
                // An element ahead of its turn, or one arriving while the queue is full, falls
                // through to the sleep and retries until the preceding index is in.
                if (!finished && obj.index == lastIndex + 1 && hasFreeCapacity()) {
                    elements.add(obj);
                    lastIndex = obj.index;
                    added = true;
                }
            } else {
                elements.add(obj);
                lastIndex = obj.index;
                added = true;
            }
            // Once finished is set, a waiting ordinary element is dropped without being queued and
            // without an error.
            if (added || finished) {
                break;
            } else {
                if (ThreadTools.sleep(timeoutSingle)) {
                    waited += timeoutSingle;
                    if (waited > timeoutMaiximum) {
                        throw new TimeoutException("could not add element to queue");
                    }
                } else {
                    cancelled = true;
                    elements.clear();
                    throw new InterruptedException();
                }
            }
        }
        if (cancelled) {
            elements.clear();
        }
    }

    public void addSilent(QueueElement obj)
    {
        try {
            add(obj);
        } catch (Exception e) {
        }
    }

    public boolean hasFreeCapacity()
    {
        return !(elements.size() > capacityLimit && capacityLimit >= 0);
    }

    public void cancel()
    {
        cancelled = true;
    }

    public void clear()
    {
        elements.clear();
    }

    public void finishedAdding()
    {
        try {
            add(QueueElement.DUMMY_LAST_ELEMENT);
        } catch (Exception e) {
        } finally {
            // finished is set even when the marker could not be added, so later ordinary adds
            // return without queuing.
            finished = true;
        }
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public QueueElement peek()
    {
        return elements.peek();
    }

    public QueueElement poll()
    {
        return elements.poll();
    }

    public void setCapacityLimit(int value)
    {
        this.capacityLimit = value;
    }

    public int size()
    {
        return elements.size();
    }
}
