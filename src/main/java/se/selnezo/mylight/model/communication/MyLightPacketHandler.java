package se.selnezo.mylight.model.communication;

import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.masters.MyLightMaster;

public class MyLightPacketHandler {
    private static final String TAG = MyLightPacketHandler.class.getName();

    // How many commands we will retry before disconnects
    private static final int MAX_RETRIES = 10;

    // BLE interface to communicate over
    private MyLightPeripheral peripheral;
    private BlockingDeque<MyLightPacket> packetQueue;

    // Counting of packets
    private int packetCount = 0;

    private boolean connected = true;

    // Used to wake the sender thread when packets are added
    private final Object mLock = new Object();

    public MyLightPacketHandler(MyLightPeripheral peripheral) {

        this.peripheral = peripheral;
        packetQueue = new LinkedBlockingDeque<>();
        Log.i("CAB", TAG + ">> MyLightPacketHandler initiated with peripheral: " + peripheral);

        // A packet queue handler that will send packets ongoing if the queue has any packet. Otherwise no send.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (connected) {
                    sendNextPacketInQueue();

                    try {
                        // Waiting only when the queue is empty lets queued packets be sent back to
                        // back; the 100 ms limit lets the loop notice connected turning false.
                        if (packetQueue.isEmpty()) {
                            synchronized (mLock) {
                                mLock.wait(100);
                            }
                        }
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }
            }
        }).start();
    }

    public void addPacketToQueue(byte[] data) {
        Log.i("CAB", TAG + ">> addPacketToQueue");
        addPacketToQueue(new MyLightPacket(data, MyLightPacket.PacketPriority.NORMAL));
    }

    public void addPacketToHighPrioQueue(byte[] data) {
        Log.i("CAB", TAG + ">> addPacketToHighPrioQueue");
        addPacketToQueue(new MyLightPacket(data, MyLightPacket.PacketPriority.HIGH));
    }

    public void addPacketToQueueWithLongTimeout(byte[] data) {
        Log.i("CAB", TAG + ">> addPacketToQueueWithLongTimeout");
        MyLightPacket packet = new MyLightPacket(data, MyLightPacket.PacketPriority.NORMAL);
        packet.longTimeout = true;
        addPacketToQueue(packet);
    }

    public void addPacketToQueueAsOta(byte[] data) {
        Log.i("CAB", TAG + ">> addPacketToQueueAsOta");
        MyLightPacket packet = new MyLightPacket(data, MyLightPacket.PacketPriority.NORMAL);
        packet.isOta = true;
        addPacketToQueue(packet);
    }

    private void addPacketToQueue(MyLightPacket packet) {

        Log.i("CAB", TAG + ">> addPacketToQueue: Packet status is: Waiting");

        // Set packet number and clear queue of same PDO
        if (getCommandType(packet) == Protocol.PDO_MESSAGE_TYPE) {
            packet.priority = MyLightPacket.PacketPriority.HIGH;
            packet.packetNumber = 0;
            removeAllEqualPdoPacketsFromQueue(packet.data);
        } else {
            packet.packetNumber = ++packetCount;
        }

        packetQueue.add(packet);
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    public void addSyncPacketToQueue() {
        MyLightPacket packet = new MyLightPacket(null, MyLightPacket.PacketPriority.SYNC);
        packet.packetNumber = ++packetCount;
        packetQueue.add(packet);
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    public void disconnected() {
        // Once false, the sender thread ends after its current pass and this handler never sends
        // again.
        connected = false;
        packetQueue.clear();

        Log.i("CAB", TAG + ">> disconnected: packetQueue is cleared.");
    }

    private void sendNextPacketInQueue() {
        // Pick first packet as initiation packet
        MyLightPacket currentPacket = packetQueue.peek();

        // If no packet exists do nothing; disconnected() may have just cleared the queue
        if (currentPacket == null) {
            return;
        }

        // Replace selected packet if an ongoing with higher priority is found
        for (MyLightPacket packet : packetQueue) {
            // Strictly greater means the first packet of the highest priority wins, so equal
            // priorities keep FIFO order.
            if (packetPriorityValue(currentPacket.priority) < packetPriorityValue(packet.priority)) {
                currentPacket = packet;
            }
        }

        Log.i("CAB", TAG + ">> sendNextPacketInQueue: Sending next packet in queue.");

        // The queue is only read by this sender thread, but disconnected() may clear it
        // concurrently, so removal can fail.
        if (!packetQueue.remove(currentPacket)) {
            Log.d("CAB", TAG + ">> sendNextPacketInQueue: Failed to remove packet " + currentPacket.packetNumber + " from queue.");
        }

        sendCurrentPacket(currentPacket);
    }

    private void sendCurrentPacket(MyLightPacket packet) {

        // Sync packets only notify the commissioner that it is synced
        if (packet.priority.equals(MyLightPacket.PacketPriority.SYNC)) {
            Log.i("CAB", TAG + ">> sendCurrentPacket: Current packet had priority SYNC and has now status: Sending");
            Application.masterInstance().notifyCommissionerSynced(true);
            return;
        }

        Log.i("CAB", TAG + ">> sendCurrentPacket: Packet data is OTA data? " + packet.isOta);

        // Write command to characteristic loop
        int retries = 0;
        // The send is retried up to MAX_RETRIES times with a 100 ms pause, so a dead link blocks
        // this thread for about one second before giving up.
        while (retries < MAX_RETRIES && peripheral.sendCommand(packet.data, packet.isOta, packet.longTimeout) == false) {
            Log.e("CAB", TAG + ">> packetTimeout: No response received. Resending (" + retries + "/" + MAX_RETRIES + ")");
            retries++;

            // Short pause before resending
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // NOP
            }
        }

        // Reaching MAX_RETRIES means every attempt failed; the disconnect is skipped if the master
        // already reports being disconnected.
        if (retries == MAX_RETRIES && Application.masterInstance().isConnected()) {
            // MAX_RETRIES reached, disconnect!
            Log.e("CAB", TAG + ">> max resends reached. Disconnecting");
            Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.COMMUNICATION_ERROR, false);
        }
    }

    private void removeAllEqualPdoPacketsFromQueue(byte[] pdoData) {
        // Find PDO index and sub index
        // Bytes 3 and 4 are combined low byte first, but Java bytes are signed, so e.g. bytes 0x10
        // and 0x01 give 16 + 256 = 272, while 0x90 would add -112 rather than 144.
        int pdoIndex = pdoData[3] + (pdoData[4]) * 256;
        byte pdoSubIndex = pdoData[5];

        // Enumerate through packets and remove other packets with same PDO index and first sub index!
        Iterator<MyLightPacket> it = packetQueue.iterator();
        while (it.hasNext()) {
            MyLightPacket p = it.next();
            byte[] candidateData = p.data;
            // Sync packets carry no data
            if (candidateData == null) {
                continue;
            }
            int candidateIndex = candidateData[3] + candidateData[4] * 256;
            byte candidateSubIndex = candidateData[5];
            // The candidate is compared with the same signed arithmetic, so equal bytes always
            // give equal indices.
            if (getCommandType(p) == Protocol.PDO_MESSAGE_TYPE && candidateIndex == pdoIndex && candidateSubIndex == pdoSubIndex) {
                it.remove();
            }
        }
    }

    private int getCommandType(MyLightPacket packet) {
        byte[] payloadValue = packet.data;
        // The 0x1e mask keeps bits 1-4 of byte 2; only the value 2 means a device-control command,
        // and every other value is classified as a PDO packet (type 4).
        int deviceControlField = payloadValue[2] & Protocol.MESSAGE_TYPE_MASK;
        byte cmdId = payloadValue[3];

        if (deviceControlField == Protocol.SDO_MESSAGE_TYPE) {
            if (cmdId == Protocol.BLOCK_DOWN_SPEC_INIT) {
                Log.i("CAB", TAG + ">> getCommandType: Firmware upload initiated");
                return Protocol.BLOCK_DOWN_SPEC_INIT;
            }
            if (cmdId == Protocol.BLOCK_DOWN_SPEC_DL) {
                Log.i("CAB", TAG + ">> getCommandType: Firmware upload block");
                return Protocol.BLOCK_DOWN_SPEC_DL;
            }
            if (cmdId == Protocol.BLOCK_DOWN_SPEC_END) {
                Log.i("CAB", TAG + ">> getCommandType: Firmware upload ended");
                return Protocol.BLOCK_DOWN_SPEC_END;
            }

            // Other device-control commands take their type from byte 4, which may itself be 4 and
            // then be handled as a PDO packet.
            return payloadValue[4];
        }
        // Anything else is treated as a PDO packet
        return Protocol.PDO_MESSAGE_TYPE;
    }

    private int packetPriorityValue(MyLightPacket.PacketPriority priority) {
        if (priority.equals(MyLightPacket.PacketPriority.LOW)) {
            return 0;
        } else if (priority.equals(MyLightPacket.PacketPriority.NORMAL)) {
            return 1;
        } else if (priority.equals(MyLightPacket.PacketPriority.HIGH)) {
            return 2;
        } else if (priority.equals(MyLightPacket.PacketPriority.SYNC)) {
            // SYNC ranks with NORMAL so it keeps its place in FIFO order instead of jumping the
            // queue.
            return 1; // return same as other packets. FIFO.
        }

        return 1;
    }
}
