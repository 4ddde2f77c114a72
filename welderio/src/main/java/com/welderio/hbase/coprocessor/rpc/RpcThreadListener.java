package com.welderio.hbase.coprocessor.rpc;

import java.io.IOException;

public class RpcThreadListener {

    private static final int MIN_THREAD_COUNT = 0;
    private int count = 0;
    private Throwable failure;

    public synchronized void increaseRpcThreadCount() {
        count++;
    }

    public synchronized void decreaseRpcThreadCount() {
        count--;
        // Wakes one waiter on this monitor when the last outstanding call finishes; a count below
        // zero never notifies.
        if (count == MIN_THREAD_COUNT) {
            notify();
        }
    }

    /** Records a call that failed; the first one is rethrown by throwFailure. */
    public synchronized void fail(Throwable cause) {
        if (failure == null) {
            failure = cause;
        }
    }

    public synchronized boolean isAllComplete() {
        return count == MIN_THREAD_COUNT;
    }

    /** Throws if one of the calls failed, so that the caller does not answer as if all arrived. */
    public synchronized void throwFailure() throws IOException {
        if (failure != null) {
            throw new IOException("A result block was not delivered", failure);
        }
    }
}
