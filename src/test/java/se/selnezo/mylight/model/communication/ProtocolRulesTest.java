package se.selnezo.mylight.model.communication;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /** SOF, length of body and CRC, body, then CRC-16/CCITT-FALSE over all before it, low byte first. */
    @Test
    public void framesEndInACcittFalseCrc() {
        // "123456789" is the usual CRC check input, and 0x29B1 is its CRC-16/CCITT-FALSE value.
        assertEquals(0x29B1, Protocol.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] frame = Protocol.getProtocolVersion();
        assertEquals(0x23, frame[0]);
        // The length byte counts all that follows it, body and CRC, so the frame length minus 2.
        assertEquals(frame.length - 2, frame[1]);
        int crc = Protocol.crc16(Arrays.copyOf(frame, frame.length - 2));
        // The low CRC byte comes first, then the high byte.
        assertEquals(crc & 0xff, frame[frame.length - 2] & 0xff);
        assertEquals(crc >> 8, frame[frame.length - 1] & 0xff);
    }

    /** A unit-name read reply as the master frames it: address 1, then the name in 16 bytes. */
    private static byte[] unitName(byte[] name) {
        // 28 bytes are the 10-byte head, 16 bytes of name and 2 of CRC. The length byte is 26,
        // that is 28 − 2. A shorter name is padded with zero bytes, and the name may be at most 16
        // bytes.
        byte[] frame = new byte[28];
        byte[] head = {0x23, 26, 0x02, 0x20, 3, 0, 0, 18, 1, 0};
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(name, 0, frame, head.length, name.length);
        // The CRC covers the first 26 bytes, everything before the CRC itself.
        int crc = Protocol.crc16(Arrays.copyOf(frame, 26));
        frame[26] = (byte) crc;
        frame[27] = (byte) (crc >> 8);
        return frame;
    }

    private static byte[] unitName(String name) {
        // getBytes uses the platform's default charset. In UTF-8, "Kökslampa väst" is 14
        // characters but 16 bytes, which fills the name field.
        return unitName(name.getBytes());
    }

    /** A receiver whose observer notes each unit name it is told. */
    private static MyLightReceiver receiver(List<String> names) {
        MyLightReceiver receiver = new MyLightReceiver();
        receiver.addObserver((MyLightMessages) Proxy.newProxyInstance(MyLightMessages.class.getClassLoader(),
                new Class<?>[]{MyLightMessages.class}, (proxy, method, args) -> {
                    // Only unitName calls are recorded, and its second argument is the name. Every
                    // call returns null.
                    if (method.getName().equals("unitName")) {
                        names.add((String) args[1]);
                    }
                    return null;
                }));
        return receiver;
    }

    /**
     * Concatenates the parts in the order given.
     */
    private static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            byte[] joined = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, joined, all.length, part.length);
            all = joined;
        }
        return all;
    }

    /** Notifications need not end where replies do: each reply in them is parsed, in order. */
    @Test
    public void repliesSharingANotificationAreAllParsed() {
        List<String> names = new ArrayList<>();
        MyLightReceiver receiver = receiver(names);
        // Three 28-byte frames make 84 bytes. A cut at 33 puts the first reply and 5 bytes of the
        // second in the first notification.
        byte[] both = join(unitName("Hall"), unitName("Desk"), unitName("Door"));
        receiver.processPacket(Arrays.copyOf(both, 33));
        receiver.processPacket(Arrays.copyOfRange(both, 33, both.length));
        assertEquals(Arrays.asList("Hall", "Desk", "Door"), names);
    }

    /** A frame that cannot be parsed is dropped, and the replies after it still get through. */
    @Test
    public void aBadFrameDoesNotBlockTheRepliesAfterIt() {
        List<String> names = new ArrayList<>();
        MyLightReceiver receiver = receiver(names);
        // A length of 0 is left unfinished in a 4-byte notification.
        receiver.processPacket(new byte[]{0x23, 0, 0x02, 0x20});
        receiver.processPacket(unitName("Hall"));
        // Nine bytes, as its length byte says, with zero bytes where the CRC goes.
        receiver.processPacket(Arrays.copyOf(new byte[]{0x23, 7, 0x02, 0x20, 3, 0, 0, 0}, 9));
        receiver.processPacket(unitName("Desk"));
        assertEquals(Arrays.asList("Hall", "Desk"), names);
    }

    /** Names are cut at their end byte, not character: accented letters take two bytes. */
    @Test
    public void namesWithAccentedLettersAreKeptWhole() {
        List<String> names = new ArrayList<>();
        MyLightReceiver receiver = receiver(names);
        receiver.processPacket(unitName("Kök"));
        receiver.processPacket(unitName("Kökslampa väst"));
        assertEquals(Arrays.asList("Kök", "Kökslampa väst"), names);
    }
}
