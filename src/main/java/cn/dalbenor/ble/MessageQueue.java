package cn.dalbenor.ble;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Process-wide queue of outgoing packets. index marks the current packet; DeviceSyncTask moves it
 * past packets whose device is not connected, and back to the first past the end.
 */
class MessageQueue {

    static MessageQueue instance;

    int index = 0;
    public volatile ArrayList<Packet> queue = new ArrayList<>();

    /**
     * Lazy singleton without locking; the first caller creates it.
     */
    public static MessageQueue getInstance() {
        if (instance == null) {
            instance = new MessageQueue();
        }
        return instance;
    }

    public Packet getPacket(int index) {
        Packet pkt = null;
        if ((index >= 0) && (index < queue.size())) {
            pkt = queue.get(index);
        }
        return pkt;
    }

    /**
     * If encoding fails, an empty payload is still queued.
     */
    public void enqueueText(String address, String text) {
        byte[] data = new byte[0];
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        enqueue(address, data);
    }

    public void enqueue(String address, byte[] data) {
        Packet p = new Packet();
        p.address = address;
        p.data = data;
        p.processed = false;
        queue.add(p);
    }

    public int size() {
        return queue.size();
    }

    public Packet current() {
        return getPacket(index);
    }

    /**
     * Later packets shift down, so the same index then points at the next one.
     */
    public void removeCurrent() {
        if ((index >= 0) && (index < queue.size())) {
            queue.remove(index);
        }
    }
}
