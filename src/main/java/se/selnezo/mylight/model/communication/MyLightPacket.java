package se.selnezo.mylight.model.communication;

/**
 * Class MyLightPacket
 * <p>
 * This class contains a queued packet.
 */
public class MyLightPacket {

    // Priority definition
    public enum PacketPriority {
        /**
         * Declared in order LOW, NORMAL, HIGH, SYNC, so ordinal() or compareTo follows that order
         * and reordering the constants changes it.
         */
        LOW,
        NORMAL,
        HIGH,
        SYNC
    }

    // Packet counter
    public int packetNumber;

    // The packet data
    public byte[] data;

    /**
     * isOta and longTimeout are not set by the constructor and default to false; packetNumber
     * defaults to 0.
     */
    public PacketPriority priority;

    // Is this a packet initiated by OTA
    public boolean isOta;

    // Is this a packet that requires longer timeout periods as transportation takes longer time.
    public boolean longTimeout;

    // Constructor
    public MyLightPacket(byte[] data, PacketPriority priority) {
        // The array is stored as a reference, so later changes to it by the caller show up in the
        // packet.
        this.data = data;
        this.priority = priority;
    }
}
