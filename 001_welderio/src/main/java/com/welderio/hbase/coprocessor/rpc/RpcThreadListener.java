package com.welderio.hbase.coprocessor.rpc;

public class RpcThreadListener {

    private static final int MIN_THREAD_COUNT = 0;
    private int count = 0;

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

    public synchronized boolean isAllComplete() {
        return count == MIN_THREAD_COUNT;
    }
}
