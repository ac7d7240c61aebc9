/*
 * Thread base holding a transfer's total size, current size and error code; subclasses write the
 * protected fields and other threads read the getters.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

public class TransferThread extends Thread {

    protected int totalSize;
    protected int currentSize;
    protected int errorCode;

    public TransferThread() {
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
