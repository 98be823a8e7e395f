package se.selnezo.mylight.model.communication;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolRulesTest {

    /** SOF, length of body and CRC, body, then CRC-16/CCITT-FALSE over all before it, low byte first. */
    @Test
    public void framesEndInACcittFalseCrc() {
        assertEquals(0x29B1, Protocol.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] frame = Protocol.getProtocolVersion();
        assertEquals(0x23, frame[0]);
        assertEquals(frame.length - 2, frame[1]);
        int crc = Protocol.crc16(Arrays.copyOf(frame, frame.length - 2));
        assertEquals(crc & 0xff, frame[frame.length - 2] & 0xff);
        assertEquals(crc >> 8, frame[frame.length - 1] & 0xff);
    }
}
