/*
 * Wraps a ConcurrentLinkedQueue of SendFrame together with a name, so one thread can offer frames
 * while the Bluetooth callback thread polls them.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 发送包队列(先进先出), 调用线程与蓝牙回调线程共用; 队列名为当前操作名
 */
public class MyQueue {
    private final ConcurrentLinkedQueue<SendFrame> frames = new ConcurrentLinkedQueue<SendFrame>();
    /**
     * volatile, so a name set on one thread is seen by the other.
     */
    private volatile String queuename = "";

    public String getQueuename() {
        return queuename;
    }

    public void setQueuename(String queuename) {
        this.queuename = queuename;
    }

    public void clear() {
        frames.clear();
    }

    public boolean offer(SendFrame frame) {
        return frames.offer(frame);
    }

    /**
     * Returns null when no frame is left.
     */
    public SendFrame poll() {
        return frames.poll();
    }

    public boolean isEmpty() {
        return frames.isEmpty();
    }
}
