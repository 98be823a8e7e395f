/*
 * Splits a byte stream arriving in arbitrary chunks into framed packets, checks each frame's
 * header, and decodes SDO replies into typed values for listeners. Bytes flow from processPacket
 * into packetBuffer, then through removePacketsFromBuffer and parsePacket to processSdoPacket.
 * That method branches on the specifier byte into the write-ack, read-ack, abort or block-transfer
 * handlers, and the read-ack handler picks a field parser by the 24-bit command in bytes 4 to 6.
 * MyLightMessages observers are called directly on the thread that called processPacket, while it
 * still holds the packetBuffer lock. MyLightGenericMessages observers are handed to runOnUiThread.
 * The slaves field carries the connected-slave list across paged replies, so a first page handled
 * by parseConnectedSlaveList must come before any continuation page.
 */
package se.selnezo.mylight.model.communication;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightDevice;
import se.selnezo.mylight.model.MyLightProfile;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.ui.Utils;

public class MyLightReceiver {

	private static final String TAG = MyLightReceiver.class.getName();

	/**
	 * A connected-slave page with exactly this many entries makes the receiver request another
	 * page. A page with fewer entries ends the list and delivers it.
	 */
	private static final int MAX_NR_OF_SLAVES_PER_MESSAGE = 12;

	// PRIVATE MEMBERS
	private static final int DOWN_SPECIFIER = 0x10;
	/**
	 * These and DOWN_SPECIFIER are compared with the raw signed byte at index 3. Each is below
	 * 0x80, so the signed comparison matches the wire value.
	 */
	private static final int UP_SPECIFIER = 0x20;
	private static final int ABORT_SPECIFIER = 0x40;

	/**
	 * While packetBuffer is empty, every byte other than this one is thrown away, so noise before
	 * a frame never enters the buffer.
	 */
	private static final int START_OF_FRAME = 0x23;
	private static final int SDO_MESSAGE_TYPE = 2;
	private static final int PDO_MESSAGE_TYPE = 4;
	/**
	 * This keeps bits 1 to 4 of byte 2 as the message type. Bit 0 is the target flag read through
	 * MESSAGE_TARGET_MASK. For example, byte 0x05 gives type 4 (PDO) with the target bit set.
	 */
	private static final int MESSAGE_TYPE_MASK = 0x1E;
	private static final int MESSAGE_TARGET_MASK = 0x01;
	private static final int LENGTH_POSITION = 1;
	private static final int CRC_LENGTH = 2;

	/**
	 * Holds connected slaves across paged replies. parseConnectedSlaveList clears it and fills it,
	 * and parseContinuedSlaveList appends to it. This same list object is the one passed to
	 * connectedSlaveList observers.
	 */
	private ArrayList<MyLightUnit> slaves = new ArrayList<MyLightUnit>();

	/**
	 * Holds the bytes of at most one frame in progress plus any bytes that followed it. The
	 * explicit synchronized blocks on this list make a whole chunk append-and-parse atomic with
	 * respect to clear().
	 */
	private final List<Byte> packetBuffer = Collections.synchronizedList(new ArrayList<Byte>());

	/**
	 * Both observer lists keep each observer once, compared with equals, and notify in the order
	 * they were added.
	 */
	private ArrayList<MyLightMessages> observers = new ArrayList<MyLightMessages>();
	private ArrayList<MyLightGenericMessages> genericObservers = new ArrayList<MyLightGenericMessages>();

	public MyLightPacketHandler packetHandler;

	/**
	 * After this, the next byte accepted must again be START_OF_FRAME, so a half-received frame
	 * cannot prefix later data.
	 */
	public void clear() {
		synchronized (packetBuffer) {
			packetBuffer.clear();
		}
	}

	/**
	 * An observer that is already registered is ignored, so it is never notified twice for one
	 * packet.
	 */
	public void addObserver(MyLightMessages observer) {
		if (observers.contains(observer)) {
			return;
		}
		observers.add(observer);
	}

	public void addGenericObserver(MyLightGenericMessages observer) {
		if (genericObservers.contains(observer)) {
			return;
		}
		genericObservers.add(observer);
	}

	public void removeGenericObserver(MyLightGenericMessages observer) {
		genericObservers.remove(observer);
	}

	/**
	 * Returns true if at least one complete packet in the buffer parsed successfully during this
	 * call. Returns false when the chunk only added partial data or a frame was dropped.
	 */
	public boolean processPacket(byte[] data) {
		synchronized (packetBuffer) {
			boolean returnValue = false;
			for (byte b : data) {

				// Example: the chunk [0x00, 0x23, 0x05] on an empty buffer drops 0x00, starts a
				// frame with 0x23, and appends 0x05 because the buffer is no longer empty.
				if (packetBuffer.isEmpty()) {
					if (b == START_OF_FRAME) {
						packetBuffer.add(b);
					}
				} else {
					packetBuffer.add(b);
				}

			}
			// A chunk may end one packet and hold the next one, whole or in part.
			while (!packetBuffer.isEmpty() && removePacketsFromBuffer()) {
				// The loop ends when the buffer is empty, a frame is incomplete, or a frame fails
				// and the buffer is wiped.
				returnValue = true;
			}
			return returnValue;
		}
	}

	/**
	 * Only one packet is handled per call. The length byte at index 1 counts every byte except the
	 * 2 CRC bytes, so a length byte of 10 means a 12-byte packet. On success only that packet is
	 * removed, so any bytes past it are kept as the start of the next one.
	 */
	private boolean removePacketsFromBuffer() {
		try {
			// The code waits for at least four bytes before trusting the length byte. With a
			// length byte of 0 the computed size is 2, which parsePacket rejects as too small, so
			// the buffer is cleared.
			if (packetBuffer.size() > 3) {
				int packetLength = unsigned(packetBuffer.get(LENGTH_POSITION)) + CRC_LENGTH;

				// An incomplete frame returns false without touching the buffer, so the caller's
				// loop stops and the bytes wait for the next chunk.
				if (packetBuffer.size() >= packetLength) {
					// The packet is copied out of the buffer before parsing, so the parse works on
					// a fixed array while the buffer is trimmed afterwards.
					boolean status = parsePacket(packetBuffer.subList(0, packetLength).toArray(new Byte[packetLength]));
					// A packet that fails to parse is dropped with the whole buffer, as on an
					// exception, so the stream resyncs on the next START_OF_FRAME.
					if (status)
						packetBuffer.subList(0, packetLength).clear();
					else
						packetBuffer.clear();
					return status;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception here, such as an unboxing or index failure, also discards the whole
			// buffer.
			Log.e("CAB", TAG + ">> removePacketsFromBuffer", e);
			packetBuffer.clear();
			return false;
		}
		// Fewer than four buffered bytes is treated as "not yet complete", not as an error.
		return false;
	}

	private boolean parsePacket(Byte[] data) {
		logPacket("RECEIVED", data);
		// This can trigger because removePacketsFromBuffer cuts a frame of length byte + 2. A
		// length byte of 0 yields a 2-byte packet.
		if (data.length < 3) {
			Log.i("CAB", TAG + ">> parsePacket: ERROR: Packet to small. Received: " + data.length);
			return false;
		}

		int startOfFrame = unsigned(data[0]);
		int length = unsigned(data[1]);
		int type = unsigned(data[2]) & MESSAGE_TYPE_MASK;

		if (startOfFrame != START_OF_FRAME) {
			Log.i("CAB", TAG + ">> parsePacket: ERROR: Wrong header byte " + startOfFrame + " != " + START_OF_FRAME);
			return false;
		}

		// For packets cut by removePacketsFromBuffer this always matches, because exactly length +
		// CRC_LENGTH bytes are taken. The check only matters for other callers.
		if (length + CRC_LENGTH != data.length) {
			Log.i("CAB", TAG + ">> parsePacket: ERROR: Wrong packet length. Specified: " + length + " Received: " + data.length);
			return false;
		}
		boolean recieveStatus = false;
		try {
			// PDO packets are accepted without reading their payload. An unknown type returns
			// true, so that frame is skipped but the bytes after it stay in the buffer.
			switch (type) {
			case SDO_MESSAGE_TYPE:
				recieveStatus = processSdoPacket(data);
				break;
			case PDO_MESSAGE_TYPE:
				recieveStatus = true;
				break;

			default:
				Log.i("CAB", TAG + ">> parsePacket: ERROR: Unknown response type!");
				return true;
			}
			if (recieveStatus) {
				Log.i("CAB", TAG + ">> receiveCommand: recieveStatus is ACK");
			} else {
				Log.i("CAB", TAG + ">> receiveCommand: recieveStatus is NACK");
			}
			// Both ACK and NACK count as a consumed packet. Only an exception makes it a failed
			// parse.
			return true;
		} catch (Exception e) {
			// Every field parser indexes the packet directly, so a packet shorter than its
			// command's layout throws here. Returning false then makes removePacketsFromBuffer
			// clear the whole buffer.
			Log.e("CAB", TAG + ">> parsePacket: Failed to parse packet. Exception: " + e.toString());
			return false;
		}
	}

	/**
	 * Each byte is printed as an unsigned decimal, so the byte -1 appears as 255.
	 */
	private void logPacket(String prefix, Byte[] packet) {
		String message = prefix + " ";
		for (Byte b : packet) {
			message += " " + (b & 0xFF);
		}
		Log.d("CAB", TAG + ">> logPacket: " + message);
	}

	/**
	 * The return value is the ACK/NACK status that parsePacket only logs. It is true for down, up
	 * and the three block specifiers, and false for abort or an unknown specifier.
	 */
	private boolean processSdoPacket(Byte[] data) {
		byte specifier = data[3];

		// The block-transfer specifiers are tried only after the three fixed specifiers fail to
		// match.
		switch (specifier) {
		case DOWN_SPECIFIER:
			processSdoWriteAckPacket(data);// Will handle packet if needed and send data accordingly.
			Log.i("CAB", TAG + ">> processSdoPacket: Down specifier");
			return true;

		case UP_SPECIFIER:
			processSdoReadAckPacket(data);// Will handle packet if needed and send data accordingly.
			Log.i("CAB", TAG + ">> processSdoPacket: Up specifier");
			return true;
		case ABORT_SPECIFIER:
			processSdoAbortPacket(data);
			Log.i("CAB", TAG + ">> processSdoPacket: Abort specifier");
			return false;

		default:
			// Block transfer specifiers
			if (specifier == Protocol.BLOCK_DOWN_SPEC_INIT) {
				parseBlockInit(data);
				Log.i("CAB", TAG + ">> processSdoPacket: Block down spec init");
				return true;
			}
			if (specifier == Protocol.BLOCK_DOWN_SPEC_DL) {
				Log.i("CAB", TAG + ">> processSdoPacket: Block down spec download");
				parseBlockDownload(data);
				return true;
			}
			if (specifier == Protocol.BLOCK_DOWN_SPEC_END) {
				Log.i("CAB", TAG + ">> processSdoPacket: Block down spec end");
				parseBlockEnd();
				return true;
			}
			Log.i("CAB", TAG + ">> processSdoPacket: ERROR: Unknown specifier " + specifier + " received!");
			return false;
		}
	}

	private void processSdoAbortPacket(Byte[] data) {
		// The command is little-endian over bytes 4 to 6. For example, bytes 0x34, 0x12, 0x00 give
		// 0x1234 = 4660. The abort code is the single unsigned byte at index 7.
		int command = unsigned(data[4]) + (unsigned(data[5]) << 8) + (unsigned(data[6]) << 16);
		final int code = unsigned(data[7]);
		Log.i("CAB", TAG + "processSdoAbortPacket: NAK Response " + AbortCode.codeToString(code) + "(" + code + ") for command " + command);
		// Each generic observer gets its own Runnable handed to runOnUiThread of the context
		// returned by Application.getContext().
		for (final MyLightGenericMessages observer : genericObservers) {
			Application.getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					observer.abortCommand(command, code);
				}
			});
		}
	}

	private void processSdoReadAckPacket(Byte[] data) {
		// Field payloads for all read-ack parsers start at byte 8. parseProfileList also uses byte
		// 7, dividing it by its entry size.
		int command = unsigned(data[4]) + (unsigned(data[5]) << 8) + (unsigned(data[6]) << 16);
		Log.d("CAB", TAG + "processSdoReadAckPacket: Read ACK for command " + command);
		switch (command) {
		case SdoMessageType.eAddressAllScenes:
			parseAllScenes(data);
			break;
		case SdoMessageType.eAddressProfileName:
			parseProfileName(data);
			break;
		case SdoMessageType.eAddressDeviceName:
			parseDeviceName(data);
			break;
		case SdoMessageType.eAddressZBName:
			parseZBName(data);
			break;
		case SdoMessageType.eAddressDeviceList:
			parseDeviceList(data);
			break;
		case SdoMessageType.eAddressZBDeviceList:
			parseConnectedSlaveList(data);
			break;
		case SdoMessageType.eAddressIntensity:
			parseIntensity(data);
			break;
		case SdoMessageType.eAddressColorTemperature:
			parseTemperature(data);
			break;
		case SdoMessageType.eAddressZbGroupDefaultScene:
			parseDefaultScene(data);
			break;
		case SdoMessageType.eAddressZbGroupSceneIndex:
			parseActiveScene(data);
			break;
		case SdoMessageType.eAddressSceneData:
			parseSceneData(data);
			break;
		case SdoMessageType.eAddressProfileActive:
			parseProfileActive(data);
			break;
		case SdoMessageType.eAddressProfileList:
			parseProfileList(data);
			break;
		case SdoMessageType.eAddressCommissioning:
			parseCommissionerMode(data);
			break;
		case SdoMessageType.eAddressStoredSlaveList:
			parseStoredSlaveList(data);
			break;
		case SdoMessageType.eAddressColorTemperatureEnabled:
			parseColorTemperatureEnabled(data);
			break;
		case SdoMessageType.eAddressRgbEnabled:
			parseRgbEnabled(data);
			break;
		case SdoMessageType.eAddressTemperatureRange:
			parseTemperatureRange(data);
			break;
		case SdoMessageType.eAddressProtocolVersion:
			parseProtocolVersion(data);
			break;
		case SdoMessageType.eAddressFirmwareVersion:
			parseFirmwareVersion(data);
			break;
		case SdoMessageType.eAddressLampPower:
			parseLampPower(data);
			break;
		case SdoMessageType.eAddressConnectionType:
			parseConnectionType(data);
			break;
		case SdoMessageType.eAddressBleTimeout:
			parseBleTimeout(data);
			break;
		case SdoMessageType.eAddressPirTimeout:
			parsePirTimeout(data);
			break;
		case SdoMessageType.eAddressSecurityTimeout:
			parseSecurityTimeout(data);
			break;
		case SdoMessageType.eAddressEnforcedPirTimeout:
			parseEnforcedPirTimeout(data);
			break;
		case SdoMessageType.eAddressSecurityStartTime:
			parseSecurityStartTime(data);
			break;
		case SdoMessageType.eAddressSecurityEndTime:
			parseSecurityEndTime(data);
			break;
		case SdoMessageType.eAddressLogin:
			parseLogin(data);
			break;
		case SdoMessageType.eAddressHarvestSlaveOffset:
			parseHarvestSlaveOffset(data);
			break;
		case SdoMessageType.eAddressDefaultSceneData:
			parseDefaultSceneData(data);
			break;
		case SdoMessageType.eAddressBleMacAddress:
			parseBleMacAddress(data);
			break;
		case SdoMessageType.eAddressCurrentTime:
			parseCurrentTime(data);
			break;
		case SdoMessageType.eAddressGetStatus:
			parseGetStatus(data);
			break;
		case SdoMessageType.eAddressDimmingOffset:
			parseDimmingOffset(data);
			break;
		case SdoMessageType.eAddressOnOff:
			parseLightsOnOff(data);
			break;
		case SdoMessageType.eAddressEnergyLevel:
			parseEnergyLevel(data);
			break;
		case SdoMessageType.eAddressSerialNumber:
			parseSerialNumber(data);
			break;
		case SdoMessageType.eAddressContinuedSlaveList:
			parseContinuedSlaveList(data);
			break;
		case SdoMessageType.eAddressProjectName:
			parseProjectName(data);
			break;
		case SdoMessageType.eAddressSceneName:
			parseCustomSceneName(data);
			break;
		case SdoMessageType.eAddressStoredSlaveListWithPIR:
			parseStoredSlaveListWithPir(data);
			break;
		// Commands that cannot be read
		case SdoMessageType.eAddressAddDevice:
		case SdoMessageType.eAddressDeleteDevice:
		case SdoMessageType.eAddressAddZbDevice:
		case SdoMessageType.eAddressDeleteZbDevice:
		case SdoMessageType.eAddressPincode:
		case SdoMessageType.eAddressAddProfile:
		case SdoMessageType.eAddressDeleteProfile:
		case SdoMessageType.eAddressBlink:
		case SdoMessageType.eAddressNewFirmware:
		case SdoMessageType.eAddressAddDeviceToProfile:
		case SdoMessageType.eAddressLogout:
		case SdoMessageType.eAddressDeleteProfileByName:
		case SdoMessageType.eAddressFactoryReset:
		case SdoMessageType.eAddressHarvestStoreLuxLevel:
		case SdoMessageType.eAddressMasterPincode:
		case SdoMessageType.eAddressHarvestIntensity:
		case SdoMessageType.eAddressDeleteAllProfiles:
			Log.e("READ ACK ERROR", "WRITE ONLY COMMAND 47");
			break;
		default:
			Log.i("Read ACK", "Unhandled SDO type " + command);
			break;
		}
		// readAck is posted for every command value, including write-only and unhandled ones. It
		// is posted only after the typed observers above have already run synchronously.
		for (final MyLightGenericMessages observer : genericObservers) {
			Application.getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					observer.readAck(command);
				}
			});
		}
	}

	private void processSdoWriteAckPacket(Byte[] data) {
		int command = unsigned(data[4]) + (unsigned(data[5]) << 8) + (unsigned(data[6]) << 16);
		Log.d("CAB", TAG + ">> processSdoWriteAckPacket: Write ACK for command " + command);
		// Most write-acked commands need no local action. They only reach the writeAck
		// notification below.
		switch (command) {
		case SdoMessageType.eAddressAllScenes:
		case SdoMessageType.eAddressProfileName:
		case SdoMessageType.eAddressDeviceName:
		case SdoMessageType.eAddressZBName:
		case SdoMessageType.eAddressAddDevice:
		case SdoMessageType.eAddressDeleteDevice:
		case SdoMessageType.eAddressAddZbDevice:
		case SdoMessageType.eAddressDeleteZbDevice:
		case SdoMessageType.eAddressPincode:
		case SdoMessageType.eAddressIntensity:
		case SdoMessageType.eAddressColorTemperature:
		case SdoMessageType.eAddressZbGroupDefaultScene:
		case SdoMessageType.eAddressZbGroupSceneIndex:
		case SdoMessageType.eAddressSceneData:
		case SdoMessageType.eAddressAddProfile:
		case SdoMessageType.eAddressDeleteProfile:
		case SdoMessageType.eAddressBlink:
		case SdoMessageType.eAddressNewFirmware:
		case SdoMessageType.eAddressRgb:
		case SdoMessageType.eAddressAddDeviceToProfile:
		case SdoMessageType.eAddressLogout:
		case SdoMessageType.eAddressDeleteProfileByName:
		case SdoMessageType.eAddressFactoryReset:
		case SdoMessageType.eAddressLampPower:
		case SdoMessageType.eAddressConnectionType:
		case SdoMessageType.eAddressBleTimeout:
		case SdoMessageType.eAddressPirTimeout:
		case SdoMessageType.eAddressHarvestStoreLuxLevel:
		case SdoMessageType.eAddressSecurityTimeout:
		case SdoMessageType.eAddressMasterPincode:
		case SdoMessageType.eAddressEnforcedPirTimeout:
		case SdoMessageType.eAddressSecurityStartTime:
		case SdoMessageType.eAddressSecurityEndTime:
		case SdoMessageType.eAddressHarvestIntensity:
		case SdoMessageType.eAddressLogin:
		case SdoMessageType.eAddressHarvestSlaveOffset:
		case SdoMessageType.eAddressDefaultSceneData:
		case SdoMessageType.eAddressDeviceId:
		case SdoMessageType.eAddressCurrentTime:
		case SdoMessageType.eAddressDimmingOffset:
		case SdoMessageType.eAddressOnOff:
		case SdoMessageType.eAddressDeleteAllProfiles:
			break;
		case SdoMessageType.eAddressCommissioning:
			// A write ack for commissioning is reported as mode on without reading the device
			// state. These observers are called synchronously, before the generic writeAck is
			// posted.
			for (final MyLightMessages observer : observers) {
				observer.commissioningMode(true);
			}
			break;
		default:
			Log.i("Write ACK", "Unhandled SDO type " + command);
			break;
		}
		notifyWriteAck(command);
	}

	/**
	 * The block-transfer handlers also call this with Protocol block specifier values rather than
	 * command addresses. So writeAck receives both kinds of number.
	 */
	private void notifyWriteAck(final int type) {
		for (final MyLightGenericMessages observer : genericObservers) {
			Application.getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					observer.writeAck(type);
				}
			});
		}
	}

	private void parseAllScenes(Byte[] data) {
		// Two-byte addresses are little-endian. For example, bytes 0x05, 0x01 give 5 + 256 = 261.
		int unitAddress = unsigned(data[8]) + (unsigned(data[9]) * 256);
		ArrayList<MyLightScene> scenes = new ArrayList<MyLightScene>();
		// pos is the offset of the current scene record past byte 10. Each record is an intensity
		// byte and a type byte followed by a type-specific payload, and pos moves by that record's
		// full size.
		int pos = 0;
		for (int i = 0; i < Protocol.SCENE_COUNT; i++) {
			MyLightScene scene = new MyLightScene("");
			scene.intensity = unsigned(data[10 + pos]);
			byte type = data[11 + pos];
			if (type == SceneType.eSceneTypeTemperature) {
				// A temperature record is 4 bytes. For example, a first scene at bytes 10 to 13
				// puts the second scene's intensity at byte 14.
				scene.temperature = unsigned(data[12 + pos]) + (unsigned(data[12 + pos + 1]) * 256);
				Log.i("CAB", TAG + ">> parseAllScenes: Scene type is temperature");
				pos += 4;
			} else if (type == SceneType.eSceneTypeRgb) {
				scene.x = unsigned(data[12 + pos]) + (unsigned(data[12 + pos + 1]) * 256);
				scene.y = unsigned(data[12 + pos + 2]) + (unsigned(data[12 + pos + 3]) * 256);
				Log.i("CAB", TAG + ">> parseAllScenes: Scene type is RGB");
				pos += 6;
			} else if (type == SceneType.eSceneTypeActivate) {
				// An activate record is 7 bytes. Record offsets 2 and 3 are skipped, offset 4 is
				// the light type, and offsets 5 to 6 hold a temperature used only when the light
				// type is 0.
				byte lightType = data[14 + pos];
				Log.i("CAB", TAG + ">> parseAllScenes: Scene type is activate");
				if (lightType == 0) {
					scene.temperature = unsigned(data[15 + pos]) + (unsigned(data[16 + pos]) * 256);
				} else {
					Log.e("CAB", TAG + ">> parseAllScenes: Incorrect light type in scene data");
				}
				pos += 7;
			} else if (type == SceneType.eSceneTypeAdapt) {
				Log.i("CAB", TAG + "Scene type is adapt");
				// An adapt record is 3 bytes. Its one flag byte selects a fixed 4000 (value 1) or
				// 3000 (any other value).
				scene.isCoolWhite = data[12 + pos] == 1;
				scene.temperature = scene.isCoolWhite ? 4000 : 3000;
				pos += 3;
			}
			// A type matching none of the branches still adds a scene with only intensity set. pos
			// is not advanced, so the next scene is read from the same offset.
			scenes.add(scene);
		}
		for (MyLightMessages observer : observers) {
			observer.sceneData(unitAddress, scenes);
		}
	}

	private void parseProfileName(Byte[] data) {
		// The name is the 16-byte field at bytes 8 to 23, cut at the first zero byte.
		String name = stringFromData(data, 8, 24);
		for (MyLightMessages observer : observers) {
			observer.profileName(name);
		}
	}

	private void parseDeviceName(Byte[] data) {
		ArrayList<Byte> macAddress = new ArrayList<Byte>();
		// The six MAC bytes at 8 to 13 are passed on raw and in wire order. The 16-byte name
		// follows at byte 14.
		macAddress.addAll(Arrays.asList(data).subList(8, 14));
		String name = stringFromData(data, 14, 30);
		for (MyLightMessages observer : observers) {
			observer.deviceName(macAddress, name);
		}
	}

	private void parseZBName(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		String name = stringFromData(data, 10, 26);
		Log.d("Unit Name[" + address + "]", name);
		for (MyLightMessages observer : observers) {
			observer.unitName(address, name);
		}
	}

	private void parseDeviceList(Byte[] data) {
		// The count is a signed byte, so a value of 0x80 or above is negative and the loop
		// produces an empty list.
		int nrOfDevices = data[8];
		ArrayList<MyLightDevice> devices = new ArrayList<MyLightDevice>();
		for (int i = 0; i < nrOfDevices; i++) {
			// Each device entry is 22 bytes: a 16-byte name followed by a 6-byte MAC. For example,
			// entry 1 starts at 31, its name ends before 47, and its MAC is bytes 47 to 52.
			int startIndex = 8 + 1 + i * (16 + 6);
			int nameEndIndex = startIndex + 16;
			int macEndIndex = nameEndIndex + 6;
			String name = stringFromData(data, startIndex, nameEndIndex);
			ArrayList<Byte> macAddress = new ArrayList<Byte>();
			for (int j = nameEndIndex; j < macEndIndex; j++) {
				macAddress.add(data[j]);
			}
			Log.i("CAB", TAG + ">> parseDeviceList: Macaddress = " + macAddress);
			devices.add(new MyLightDevice(name, macAddress));
		}
		for (MyLightMessages observer : observers) {
			observer.deviceList(devices);
		}

	}

	private void parseConnectedSlaveList(Byte[] data) {
		int nrOfSlaves = data[8];
		// Clearing here starts a fresh paged list. Continuation pages handled by
		// parseContinuedSlaveList append to it.
		slaves.clear();
		for (int i = 0; i < nrOfSlaves; i++) {
			// Each entry is 19 bytes: a 16-byte name, a little-endian 2-byte short address, and a
			// signed signal byte. For example, entry 0 has its name at 9 to 24, address at 25 to
			// 26 and signal at 27, and entry 1 starts at 28.
			int startIndex = 8 + 1 + i * (6 + 10 + 3);
			int shortAddress = unsigned(data[startIndex + 16]) + (unsigned(data[startIndex + 16 + 1]) * 256);
			byte signalStrength = data[startIndex + 16 + 2];
			MyLightUnit slave = new MyLightUnit(MyLightAddress.slave(shortAddress));
			slave.signalStrength = signalStrength;
			slave.name = stringFromData(data, startIndex, startIndex + 16);
			slave.isConnected = true;
			slave.isCommissioned = false;
			Log.i("CAB", TAG + ">> parseConnectedSlaveList: Slave name = " + slave.name + ". Slave address = " + slave.address);
			slaves.add(slave);
		}
		// A full page requests the next page and returns without notifying. Observers see the list
		// only when a shorter page arrives in parseContinuedSlaveList. The request is sent from
		// inside the receive path while the buffer lock is still held.
		if (nrOfSlaves == MAX_NR_OF_SLAVES_PER_MESSAGE) {
			Application.masterInstance().sendCommand(Protocol.getContinuedConnectedSlavesList());
			return;
		}
		for (MyLightMessages observer : observers) {
			observer.connectedSlaveList(slaves);
		}
	}

	private void parseIntensity(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		// Intensity is kept signed, so raw values of 0x80 and above become negative.
		int intensity = data[10];
		Log.d("CAB", TAG + ">> parseIntensity: Current Intensity for address: [" + address + "] = " + intensity);
		for (MyLightMessages observer : observers) {
			observer.currentIntensity(address, intensity);
		}
	}

	private void parseTemperature(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		// Example: bytes 0xB8, 0x0B give 0x0BB8 = 3000.
		int temperature = unsigned(data[10]) + (unsigned(data[11]) * 256);
		Log.d("CAB", TAG + ">> parseTemperature: Current Temperature for address: [" + address + "] = " + temperature);
		for (MyLightMessages observer : observers) {
			observer.currentTemperature(address, temperature);
		}
	}

	private void parseDefaultScene(Byte[] data) {
		// The scene index is passed on as a signed byte.
		byte scene = data[8];
		Log.i("CAB", TAG + ">> parseDefaultScene: Default scene is: " + scene);
		for (MyLightMessages observer : observers) {
			observer.defaultScene(scene);
		}
	}

	private void parseActiveScene(Byte[] data) {
		byte scene = data[8];
		Log.i("CAB", TAG + ">> parseActiveScene: Active scene is: " + scene);
		for (MyLightMessages observer : observers) {
			observer.activeScene(scene);
		}
	}

	private void parseSceneData(Byte[] data) {
		// This has the same record layouts as parseAllScenes, but the record is preceded by a
		// scene index at byte 10. It starts with intensity at 11, type at 12 and payload at 13.
		int unitAddress = unsigned(data[8]) + (unsigned(data[9]) * 256);
		MyLightScene scene = new MyLightScene("");
		scene.sceneIndex = unsigned(data[10]);
		scene.intensity = unsigned(data[11]);
		int type = unsigned(data[12]);
		if (type == SceneType.eSceneTypeTemperature) {
			scene.temperature = unsigned(data[13]) + (unsigned(data[13 + 1]) * 256);
		} else if (type == SceneType.eSceneTypeRgb) {
			scene.x = unsigned(data[13]) + (unsigned(data[13 + 1]) * 256);
			scene.y = unsigned(data[13 + 2]) + (unsigned(data[13 + 3]) * 256);
		} else if (type == SceneType.eSceneTypeActivate) {
			// For activate, bytes 13 and 14 are skipped, the light type is at 15, and the
			// temperature is at 16 to 17.
			int lightType = data[13 + 2];
			if (lightType == 0) {
				scene.temperature = unsigned(data[13 + 3]) + (unsigned(data[13 + 3 + 1]) * 256);
			} else {
				Log.e("CAB", TAG + ">> parseSceneData: Incorrect light type in scene data");
			}
		} else if (type == SceneType.eSceneTypeAdapt) {
			scene.isCoolWhite = unsigned(data[13]) == 1;
			scene.temperature = scene.isCoolWhite ? 4000 : 3000;
		}
		for (MyLightMessages observer : observers) {
			observer.sceneData(unitAddress, scene);
		}
	}

	private void parseProfileActive(Byte[] data) {
		// Only the value 1 means active. Every other byte, including 2 or 0xFF, is reported as
		// inactive.
		byte active = data[8];
		Log.i("CAB", TAG + "Profile is: " + (active == 1 ? "active" : "inactive"));
		for (MyLightMessages observer : observers) {
			observer.profileActive((active == 1) ? true : false);
		}
	}

	private void parseProfileList(Byte[] data) {
		// Each profile entry is 17 bytes: a 16-byte name and a PIN flag. For example, a value of
		// 34 gives 2 profiles, the second name at 25 and its flag at 41. A value of 35 also gives
		// 2, and the leftover byte is ignored.
		int nrOfProfiles = unsigned(data[7]) / 17;
		ArrayList<MyLightProfile> profiles = new ArrayList<MyLightProfile>();
		for (int i = 0; i < nrOfProfiles; i++) {
			int nameStart = 8 + i * (16 + 1);
			int pinStart = nameStart + 16;
			boolean pin = data[pinStart] == 1;
			MyLightProfile profile = new MyLightProfile();
			profile.index = i;
			profile.hasPIN = pin;
			profile.name = stringFromData(data, nameStart, pinStart);
			profiles.add(profile);
		}
		for (MyLightMessages observer : observers) {
			observer.profileList(profiles);
		}
	}

	private void parseCommissionerMode(Byte[] data) {
		// Only 1 counts as activated. Any other value reports the mode as off.
		byte mode = data[8];
		Log.i("CAB", TAG + ">> parseCommissionerMode: Commissioner mode is: " + (mode == 1 ? "activated" : "deactivated"));
		for (MyLightMessages observer : observers) {
			observer.commissioningMode(mode == 1);
		}
	}

	private void parseStoredSlaveList(Byte[] data) {
		int nrOfSlaves = data[8];
		// This local list shadows the slaves field, so stored-list replies never disturb a paged
		// connected-list read in progress.
		ArrayList<MyLightUnit> slaves = new ArrayList<MyLightUnit>();
		for (int i = 0; i < nrOfSlaves; i++) {
			// Stored entries are 18 bytes: a 16-byte name and a 2-byte address, with no signal
			// byte.
			int startIndex = 8 + 1 + i * (6 + 10 + 2);
			int shortAddress = unsigned(data[startIndex + 16]) + (unsigned(data[startIndex + 16 + 1]) * 256);
			MyLightUnit slave = new MyLightUnit(MyLightAddress.slave(shortAddress));
			slave.isCommissioned = true;
			slave.signalStrength = 0;
			slave.name = stringFromData(data, startIndex, startIndex + 16);
			slave.isConnected = false;
			slave.isCommissioned = true;
			slaves.add(slave);
		}
		for (MyLightMessages observer : observers) {
			observer.storedSlaveList(slaves);
		}
	}

	private void parseColorTemperatureEnabled(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		// Any nonzero byte counts as enabled, which also holds in parseRgbEnabled below.
		boolean enabled = unsigned(data[10]) > 0;
		Log.d("CAB", TAG + ">> parseColorTemperatureEnabled: ColorTemperature on address: [" + address + "] is: " + (enabled ? "enabled" : "disabled"));
		for (MyLightMessages observer : observers) {
			observer.colorTemperatureEnabled(address, enabled);
		}
	}

	private void parseRgbEnabled(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		boolean enabled = unsigned(data[10]) > 0;
		Log.d("CAB", TAG + "RGB for address[" + address + "] is: " + (enabled ? "enabled" : "disabled"));
		for (MyLightMessages observer : observers) {
			observer.rgbEnabled(address, enabled);
		}
	}

	private void parseTemperatureRange(Byte[] data) {
		int zbAddress = unsigned(data[8]) + (unsigned(data[9]) * 256);
		// Both limits are 16-bit little-endian values, read in the same way as parseTemperature.
		int minTemp = unsigned(data[10]) + (unsigned(data[11]) * 256);
		int maxTemp = unsigned(data[12]) + (unsigned(data[13]) * 256);
		for (MyLightMessages observer : observers) {
			observer.temperatureRange(zbAddress, minTemp, maxTemp);
		}
	}

	private void parseProtocolVersion(Byte[] data) {
		int version = unsigned(data[8]);
		for (MyLightMessages observer : observers) {
			observer.protocolVersion(version);
		}
	}

	private void parseFirmwareVersion(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		int minorVersion = unsigned(data[10]);
		int majorVersion = unsigned(data[11]);
		// Bit 0 of the type byte picks the listener. When it is set, firmwareVersion is called.
		// When it is clear, firmwareVersionBle is called. Note that the minor version comes before
		// the major version in the packet.
		int type = unsigned(data[2]) & MESSAGE_TARGET_MASK;
		Log.i("CAB", TAG + ">> parseFirmwareVersion: Firmware version for address " + address + " is: " + majorVersion + "." + minorVersion);
		if (type != 0) {
			for (MyLightMessages observer : observers) {
				observer.firmwareVersion(address, majorVersion, minorVersion);
			}
		} else {
			for (MyLightMessages observer : observers) {
				observer.firmwareVersionBle(address, majorVersion, minorVersion);
			}
		}
	}

	private void parseLampPower(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		int power = unsigned(data[10]) + (unsigned(data[11]) * 256);
		// Since unsigned() never exceeds 255, this only matches 0xFF, 0xFF, which would decode as
		// 65535 and is reported as 0 instead.
		if (unsigned(data[10]) >= 255 && unsigned(data[11]) >= 255) {
			power = 0;
		}
		Log.i("CAB", TAG + ">> parseLampPower: Lamp power for address: " + address + " is: " + power);
		for (MyLightMessages observer : observers) {
			observer.lampPower(address, power);
		}
	}

	private void parseConnectionType(Byte[] data) {
		int connectionType = unsigned(data[8]);
		Log.i("CAB", TAG + ">> parseConnectionType: Connection type is: " + connectionType);
		for (MyLightMessages observer : observers) {
			observer.connectionType(connectionType);
		}
	}

	private void parseBleTimeout(Byte[] data) {
		// The value is a 16-bit little-endian count, and the log labels it as seconds. The other
		// timeout parsers below use the same two-byte layout.
		int timeout = unsigned(data[8]) + (unsigned(data[9]) * 256);
		Log.i("CAB", TAG + ">> parseBleTimout: BLE Timout is: " + timeout + " seconds.");
		for (MyLightMessages observer : observers) {
			observer.bleTimeout(timeout);
		}
	}

	private void parsePirTimeout(Byte[] data) {
		int timeout = unsigned(data[8]) + (unsigned(data[9]) * 256);
		Log.i("CAB", TAG + ">> parsePirTimeout: PIR Timeout is: " + timeout + " seconds.");
		for (MyLightMessages observer : observers) {
			observer.pirTimeout(timeout);
		}
	}

	private void parseSecurityTimeout(Byte[] data) {
		int timeout = unsigned(data[8]) + (unsigned(data[9]) * 256);
		for (MyLightMessages observer : observers) {
			observer.securityTimeout(timeout);
		}
	}

	private void parseEnforcedPirTimeout(Byte[] data) {
		int timeout = unsigned(data[8]) + (unsigned(data[9]) * 256);
		Log.i("CAB", TAG + ">> parseEnforcedPirTimeout: Enforced PIR Timeout is " + timeout + " seconds.");
		for (MyLightMessages observer : observers) {
			observer.enforcedPirTimeout(timeout);
		}
	}

	private void parseSecurityStartTime(Byte[] data) {
		// This is a 32-bit little-endian value. A top byte of 0x80 or above makes the int
		// negative, as in parseSecurityEndTime.
		int startTime = unsigned(data[8]) + (unsigned(data[9]) << 8) + (unsigned(data[10]) << 16) + (unsigned(data[11]) << 24);
		for (MyLightMessages observer : observers) {
			observer.securityStartTime(startTime);
		}
	}

	private void parseSecurityEndTime(Byte[] data) {
		int endTIme = unsigned(data[8]) + (unsigned(data[9]) << 8) + (unsigned(data[10]) << 16) + (unsigned(data[11]) << 24);
		for (MyLightMessages observer : observers) {
			observer.securityEndTime(endTIme);
		}
	}

	private void parseLogin(Byte[] data) {
		int mode = unsigned(data[8]);
		Log.i("CAB", TAG + ">> parseLogin: Login mode is: " + mode);
		for (MyLightMessages observer : observers) {
			observer.loginMode(mode);
		}
	}

	private void parseHarvestSlaveOffset(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		int offset = unsigned(data[10]) + (unsigned(data[11]) * 256);
		for (MyLightMessages observer : observers) {
			observer.harvestSlaveOffset(address, offset);
		}
	}

	private void parseDefaultSceneData(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		int intensity = unsigned(data[10]);
		int sceneType = unsigned(data[11]);
		int sceneValue = 0;
		if (sceneType == SceneType.eSceneTypeTemperature) {
			sceneValue = unsigned(data[12]) + (unsigned(data[12 + 1]) * 256);
		} else if (sceneType == SceneType.eSceneTypeActivate) {
			int lightType = data[12 + 2];
			if (lightType != 0) {
				Log.e("CAB", TAG + ">> parseDefaultSceneData: Incorrect light type in scene data");
			}
			sceneValue = unsigned(data[12 + 3]) + (unsigned(data[12 + 3 + 1]) * 256);
		} else if (sceneType == SceneType.eSceneTypeAdapt) {
			sceneValue = Utils.indexToTemperature(unsigned(data[12]));
		}
		for (MyLightMessages observer : observers) {
			observer.defaultSceneData(address, intensity, sceneValue, sceneType);
		}
	}

	private void parseBleMacAddress(Byte[] data) {
		String macAdd = "";
		// The bytes are printed in reverse order, from 13 down to 8. toHexString does not pad, so
		// 0x0A prints as "a", not "0a".
		macAdd += Integer.toHexString(unsigned(data[8 + 5])) + ":";
		macAdd += Integer.toHexString(unsigned(data[8 + 4])) + ":";
		macAdd += Integer.toHexString(unsigned(data[8 + 3])) + ":";
		macAdd += Integer.toHexString(unsigned(data[8 + 2])) + ":";
		macAdd += Integer.toHexString(unsigned(data[8 + 1])) + ":";
		macAdd += Integer.toHexString(unsigned(data[8])) + "";
		Log.i("CAB", TAG + "parseBleMacAddress: BLE Macaddress is: " + macAdd);
		for (MyLightMessages observer : observers) {
			observer.bleMacAddress(macAdd);
		}
	}

	private void parseCurrentTime(Byte[] data) {
		int currentTime = unsigned(data[8]) + (unsigned(data[9]) * 256);
		for (MyLightMessages observer : observers) {
			observer.currentTime(currentTime);
		}
	}

	private void parseGetStatus(Byte[] data) {
		int autoConnect = unsigned(data[8]);
		// The four bytes do not overlap, so OR-ing them gives the same little-endian 32-bit value
		// as adding them.
		int pingTimeout = unsigned(data[9]) | (unsigned(data[10]) << 8) | (unsigned(data[11]) << 16) | (unsigned(data[12]) << 24);
		for (MyLightMessages observer : observers) {
			observer.status(autoConnect, pingTimeout);
		}
	}

	private void parseDimmingOffset(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		// The offset stays a signed byte, so raw 0xFF reaches observers as -1.
		byte offset = data[10];
		for (MyLightMessages observer : observers) {
			observer.dimmingOffset(address, offset);
		}
	}

	private void parseLightsOnOff(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		boolean on = unsigned(data[10]) > 0;
		for (MyLightMessages observer : observers) {
			observer.lightsOnOff(address, on);
		}
	}

	private void parseEnergyLevel(Byte[] data) {
		int level = unsigned(data[8]);
		for (MyLightMessages observer : observers) {
			observer.energyLevel(level);
		}
	}

	private void parseSerialNumber(Byte[] data) {
		int address = unsigned(data[8]) + (unsigned(data[9]) * 256);
		// The serial field is 8 bytes at 10 to 17. A leading zero byte decodes to an empty string.
		String serialNumber = stringFromData(data, 10, 18);
		boolean isNotSet = true;
		for (int i = 10; i < 18; i++) {
			if (unsigned(data[i]) != 0xFF) {
				isNotSet = false;
			}
		}
		// If all eight bytes are 0xFF, the field reads as "not set", which replaces whatever was
		// decoded.
		if (isNotSet) {
			serialNumber = "not set";
		}
		for (MyLightMessages observer : observers) {
			observer.serialNumber(address, serialNumber);
		}
	}

	private void parseContinuedSlaveList(Byte[] data) {
		// The count is signed. A value of 0x80 or above skips both the loop and both branches
		// below, so nothing is delivered and no next page is requested.
		int nrOfSlaves = data[8];
		// An empty continuation page ends the paging. The list collected so far, including the
		// full first page, goes to observers.
		if (nrOfSlaves == 0) {
			for (MyLightMessages observer : observers) {
				observer.connectedSlaveList(slaves);
			}
			return;
		}
		for (int i = 0; i < nrOfSlaves; i++) {
			// The entry layout is the same 19 bytes used in parseConnectedSlaveList. Entries are
			// appended to the shared list rather than replacing it.
			int startIndex = 8 + 1 + i * (6 + 10 + 3);
			int shortAddress = unsigned(data[startIndex + 16]) + (unsigned(data[startIndex + 16 + 1]) * 256);
			byte signalStrength = data[startIndex + 16 + 2];
			MyLightUnit slave = new MyLightUnit(MyLightAddress.slave(shortAddress));
			slave.signalStrength = signalStrength;
			slave.name = stringFromData(data, startIndex, startIndex + 16);
			slave.isConnected = true;
			slave.isCommissioned = false;
			Log.i("CAB", TAG + ">> parseConnectedSlaveList: Slave name = " + slave.name + ". Slave address = " + slave.address);
			slaves.add(slave);
		}
		// Another full page asks for more. A page of 1 to 11 entries is the last one and delivers
		// the accumulated list.
		if (nrOfSlaves == MAX_NR_OF_SLAVES_PER_MESSAGE) {
			Application.masterInstance().sendCommand(Protocol.getContinuedConnectedSlavesList());
		} else if (nrOfSlaves > 0 && nrOfSlaves < MAX_NR_OF_SLAVES_PER_MESSAGE) {
			for (MyLightMessages observer : observers) {
				observer.connectedSlaveList(slaves);
			}
		}
	}

	private void parseStoredSlaveListWithPir(Byte[] data) {
		int nrOfSlaves = data[8];
		ArrayList<MyLightUnit> slaves = new ArrayList<MyLightUnit>();
		for (int i = 0; i < nrOfSlaves; i++) {
			// Each entry is 3 bytes: a PIR flag where any nonzero value means present, then a
			// little-endian short address.
			int startIndex = 8 + 1 + i * (2 + 1);
			boolean hasPir = unsigned(data[startIndex]) > 0;
			int shortAddress = unsigned(data[startIndex + 1]) + (unsigned(data[startIndex + 2]) * 256);
			MyLightUnit slave = new MyLightUnit(MyLightAddress.slave(shortAddress));
			slave.hasPir = hasPir;
			slaves.add(slave);
		}
		for (MyLightMessages observer : observers) {
			observer.storedSlaveListWithPir(slaves);
		}
	}

	private void parseProjectName(Byte[] data) {
		String projectName = stringFromData(data, 8, 24);
		for (MyLightMessages observer : observers) {
			observer.projectName(projectName);
		}
	}

	private void parseCustomSceneName(Byte[] data) {
		// Bytes 8 and 9 are not read. The scene index is at byte 10 and the 16-byte name at 11 to
		// 26.
		int sceneIndex = unsigned(data[10]);
		String sceneName = stringFromData(data, 11, 27);
		for (MyLightMessages observer : observers) {
			observer.customSceneName(sceneIndex, sceneName);
		}
	}

	private void parseBlockInit(Byte[] data) {
		// The id is byte 4, and the size is little-endian at bytes 7 to 8. The specifier value
		// itself is then posted as the writeAck.
		byte id = data[4];
		int size = unsigned(data[7]) + (unsigned(data[8]) * 256);
		for (MyLightMessages observer : observers) {
			observer.firmwareBlockInit(id, size);
		}
		notifyWriteAck(Protocol.BLOCK_DOWN_SPEC_INIT);
	}

	private void parseBlockDownload(Byte[] data) {
		// The block sequence number is little-endian at bytes 4 to 5, right after the specifier.
		int seqNbr = unsigned(data[4]) + (unsigned(data[5]) * 256);
		for (MyLightMessages observer : observers) {
			observer.firmwareBlockDownload(seqNbr);
		}
		notifyWriteAck(Protocol.BLOCK_DOWN_SPEC_DL);
	}

	private void parseBlockEnd() {
		for (MyLightMessages observer : observers) {
			observer.firmwareBlockEnd();
		}
		notifyWriteAck(Protocol.BLOCK_DOWN_SPEC_END);
	}

	/**
	 * Returns bytes from..to-1 up to the first zero byte, decoded. A 16-byte field with no zero
	 * yields all 16 bytes. Decoding uses the platform default charset.
	 */
	private String stringFromData(Byte[] data, int from, int to) {
		// If to runs past the packet, the copy is padded with null and unboxing it throws.
		// parsePacket's catch then drops the packet and removePacketsFromBuffer clears the buffer.
		Byte[] nameData = Arrays.copyOfRange(data, from, to);
		byte[] bytes = new byte[nameData.length];
		int endPos = nameData.length;
		int startPos = 0;
		for (int i = 0; i < nameData.length; i++) {
			bytes[i] = nameData[i];
			// Bytes after the first zero are never copied, and the decoded length stops at that
			// zero.
			if (nameData[i] == 0) {
				endPos = i;
				break;
			}
		}
		return new String(bytes, startPos, endPos - startPos);
	}

	private int unsigned(byte signed) {
		// Masking with 0xFF gives 0 to 255. For example, the byte 0xF0 is -16 as a Java byte and
		// becomes 240. Byte arguments are unboxed automatically.
		return signed & 0xFF;
	}

}
