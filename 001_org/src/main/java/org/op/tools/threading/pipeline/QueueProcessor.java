/*
 * Base of a pipeline stage. begin starts getNrOfThreads workers on a named pool; each polls the
 * in-queue, passes elements to the subclass's process method and reports progress. Results go to
 * the out-queue through addToOutQueue. A semaphore with one permit per worker is held during
 * processing, so the worker that polls the end marker can wait for the others before closing the
 * out-queue and running finishProcessing and the finished observers. A failed process call or a
 * cancel also ends the stage.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;

public abstract class QueueProcessor
{

    public final ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<>();

    public final ArrayList<Delegs.ExceptionObserver> observersException = new ArrayList<>();

    public final ArrayList<Delegs.IntObserver> observersProgress = new ArrayList<>();

    protected OrderedQueue inQueue;

    private OrderedQueue outQueue = new OrderedQueue();

    /**
     * Guards triggerFinished. begin does not reset it, so the finished observers run at most once
     * per instance.
     */
    private volatile boolean finishTriggered = false;

    public volatile boolean isInQueueProcessed = false;

    public Semaphore sema;

    public volatile int progressCounter = 0;

    public volatile boolean canceled = false;

    public PipelineProcessor pipeline = null;

    public QueueProcessor(OrderedQueue inQueue)
    {
        this.inQueue = inQueue;
        // getNrOfThreads is called before any subclass constructor body runs, so its result must
        // not depend on fields set there.
        sema = new Semaphore(getNrOfThreads());
    }

    public boolean waitTillCanAdd()
    {
        try {
            outQueue.waitTillCanAdd();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when the element could not be queued. A timeout or any other failure that is
     * not an interrupt goes to the exception observers first; in both failure cases finishedAdding
     * then closes the out-queue so later stages stop.
     */
    public boolean addToOutQueue(QueueElement o)
    {
        try {
            outQueue.add(o);
            return true;
        } catch (InterruptedException e) {
            outQueue.finishedAdding();
            return false;
        } catch (Exception e) {
            triggerException(e);
            outQueue.finishedAdding();
            return false;
        }
    }

    public void begin()
    {
        canceled = false;
        progressCounter = 0;
        isInQueueProcessed = false;
        final int maxCount = getNrOfThreads();
        ExecutorService threadPool = NpThreadPool.getInstance().getExecutor(getThreadPoolName(), maxCount, true);
        for (int i = 0; i < maxCount; i++) {
            int count = i;
            try {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The loop stops for every worker once one of them sets
                        // isInQueueProcessed. The finishing steps run in the worker that set it,
                        // and on cancel in each worker that sees the flag, so finishProcessing can
                        // run more than once.
                        while (!isInQueueProcessed) {
                            if (canceled) {
                                finishedAdding();
                                finishProcessing();
                                triggerFinished();
                                return;
                            }
                            // a permit is held from the poll on, so the end marker waits for elements polled before it
                            boolean acquired = SemaphoreTools.acquire(sema);
                            QueueElement element = null;
                            if (inQueue != null) {
                                element = inQueue.poll();
                            }
                            // With no in-queue, element stays null and process(null) is called
                            // below. The worker then finishes the stage because inQueue is null.
                            if (element == null) {
                                if (inQueue != null) {
                                    sema.release();
                                    if (!ThreadTools.sleep()) {
                                        // Interrupted
                                        isInQueueProcessed = true;
                                        sema.release();
                                        return;
                                    }
                                    continue;
                                }
                            } else if (element == QueueElement.DUMMY_LAST_ELEMENT) {
                                // The worker gives back its own permit first, because
                                // waitForClearSema needs all getNrOfThreads permits and would
                                // otherwise wait forever.
                                sema.release();
                                waitForClearSema();
                                isInQueueProcessed = true;
                                finishedAdding();
                                finishProcessing();
                                triggerFinished();
                                continue;
                            }

                            if (acquired) {
                                boolean procOk = process(element);
                                sema.release(1);
                                progressCounter++;
                                triggerProgress();
                                if (inQueue != null && procOk) {
                                    //continue working
                                    continue;
                                } else {
                                    // A false result ends the stage. By default it is also
                                    // reported as a QueueProcessException, which a
                                    // PipelineProcessor turns into a cancel of every stage.
                                    if(!procOk && isThrowExceptionOnFaultyProcess()){
                                        triggerException(new QueueProcessException(QueueProcessor.this));
                                    }
                                    isInQueueProcessed = true;
                                    finishProcessing();
                                    triggerFinished();
                                }
                            } else {
                                // Interrupted
                                sema.release();
                                isInQueueProcessed = true;
                                return;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A rejected submission is only printed, for example "... for 2/4" for the third
                // of four workers, and the stage runs with fewer workers.
                System.out.println(e.getMessage() + " for " + count + "/" + maxCount);
                e.printStackTrace();
            }
        }
    }

    public final void cancel()
    {
        cancel(null);
    }

    /**
     * Only sets flags. Workers notice canceled on their next loop pass, and cancelling the
     * out-queue ends any add waiting there.
     */
    public void cancel(Exception cause)
    {
        canceled = true;
        if (outQueue != null) {
            outQueue.cancel();
        }
    }

    public void finishedAdding()
    {
        outQueue.finishedAdding();
    }

    protected abstract void finishProcessing();

    public OrderedQueue getInQueue()
    {
        return inQueue;
    }

    protected abstract int getNrOfThreads();

    public OrderedQueue getOutQueue()
    {
        return outQueue;
    }

    protected abstract String getThreadPoolName();

    public boolean isCancelled()
    {
        return canceled;
    }

    protected boolean isThrowExceptionOnFaultyProcess(){
        return true;
    }
    
    protected abstract boolean process(QueueElement element);

    public void setInQueue(OrderedQueue inQueue)
    {
        this.inQueue = inQueue;
    }

    public void setOutQueue(OrderedQueue outQueue)
    {
        this.outQueue = outQueue;
    }

    public void setPipeline(PipelineProcessor pipeline)
    {
        this.pipeline = pipeline;
    }

    public void triggerException(Exception ex)
    {
        for (Delegs.ExceptionObserver listener : observersException) {
            listener.invoke(ex);
        }
    }

    /**
     * synchronized together with the finishTriggered check, so workers finishing at the same time
     * fire the observers once. It first waits until every permit is free.
     */
    protected synchronized void triggerFinished()
    {
        if (!finishTriggered) {
            finishTriggered = true;
            waitForClearSema();
            for (Delegs.VoidObserver observer : observersFinished) {
                observer.invoke();
            }
        }
    }

    protected void triggerProgress()
    {
        for (Delegs.IntObserver observer : observersProgress) {
            observer.invoke(progressCounter);
        }
    }

    /**
     * Works as a barrier: taking all getNrOfThreads permits succeeds only when no worker holds
     * one, and they are given back at once.
     */
    protected void waitForClearSema()
    {
        SemaphoreTools.acquire(sema, getNrOfThreads());
        sema.release(getNrOfThreads());
    }
}
