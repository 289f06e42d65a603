/*
 * Hands out byte arrays of a requested size, reusing released arrays whose length matches and
 * allocating otherwise. Callers hand arrays back through releaseBuffer so they can be reused.
 */
package com.pelvador.vhallrtc.client;

import java.util.HashMap;
import java.util.LinkedList;

public class ByteBufferMemoryPool {
    private final static String mTAG = "ByteBufferMemoryPool";
    private int mMaxCount = 10;
    /**
     * Arrays compare by identity, so each handed-out array is its own key.
     */
    private HashMap<byte[],byte[]> usedMap = new HashMap<byte[],byte[]>();
    private LinkedList<byte[]> freeList = new LinkedList<byte[]>();

    public ByteBufferMemoryPool(int max) {
        mMaxCount = max;
    }
    public synchronized byte[] getByteBuffer(int size) {
        byte[] buffer;
        if (usedMap.size() + freeList.size() > mMaxCount) {
            return null;
        }

        // Free arrays of another length are dropped while searching and are no longer tracked.
        while(!freeList.isEmpty()) {
            buffer = freeList.pollFirst();
            if (buffer.length == size) {
                usedMap.put(buffer, buffer);
                return buffer;
            }
        }
        if (freeList.isEmpty()) {
            buffer = new byte[size];
            usedMap.put(buffer, buffer);
            return buffer;
        }
        return null;
    }
    public synchronized void releaseBuffer(byte[] buffer) {
        if (usedMap.containsKey(buffer)) {
            usedMap.remove(buffer);
        }
        // push adds at the front, so the most recently released array is polled first.
        if (!freeList.contains(buffer)) {
            freeList.push(buffer);
        }
    }
    public synchronized void clear() {
        usedMap.clear();
        freeList.clear();
    }
}
