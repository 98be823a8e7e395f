/*
 * Base connection controller for one peripheral, moving through IDLE, CONNECTING, LOGGING_IN and
 * CONNECTED. setConnecting records the address, then setReadyToLogin builds the packet handler and
 * receiver, registers this object for their callbacks and asks for the protocol version. That
 * reply calls connectionSequence, which subclasses extend and finish by calling setConnected or
 * setConnectedAndNotify. Incoming bytes go through receiveCommand to the receiver, which calls the
 * handler methods here; they do nothing unless overridden. Disconnecting resets the state to IDLE,
 * tells the scanner and sends a local broadcast.
 */
package se.selnezo.mylight.model.masters;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightDevice;
import se.selnezo.mylight.model.MyLightProfile;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.model.communication.MyLightGenericMessages;
import se.selnezo.mylight.model.communication.MyLightIdHandler;
import se.selnezo.mylight.model.communication.MyLightMessages;
import se.selnezo.mylight.model.communication.MyLightPacketHandler;
import se.selnezo.mylight.model.communication.MyLightPeripheral;
import se.selnezo.mylight.model.communication.MyLightReceiver;
import se.selnezo.mylight.model.communication.Protocol;

public class MyLightMaster implements MyLightMessages, MyLightGenericMessages {

	/**
	 * isConnecting treats both CONNECTING and LOGGING_IN as connecting, and isIdle, isConnected
	 * read the other two states.
	 */
	public enum ConnectionState {
		IDLE,
		CONNECTING,
		LOGGING_IN,
		CONNECTED
	}
	
	public enum ConnectionMode {
		NORMAL,
		COMMISSIONER,
		AUTOLOGIN
	}
	
	/**
	 * Sent as the "Reason" extra of the disconnect broadcast; any value but NORMAL given while
	 * connecting is also logged as a failed connect.
	 */
	public enum DisconnectReason {
		NORMAL,
		BUSY,
		COMMISSIONER_FAILED,
		COMMUNICATION_ERROR, PROTOCOL_VERSION
	}

	private static final String TAG = MyLightMaster.class.getCanonicalName();
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	protected static final int SUPPORTED_PROTOCOL_VERSION = 7;
	protected static final int MINUTES_IN_HOUR = 60;

	protected MyLightPacketHandler packetHandler;
	protected MyLightPeripheral peripheral;
	protected MyLightReceiver receiver;
	protected String name;
	public ConnectionMode connectionMode = ConnectionMode.NORMAL;
	protected ConnectionState connectionState = ConnectionState.IDLE;

	public boolean isIdle(){
		return connectionState == ConnectionState.IDLE;
	}

	public void setConnecting(String address){
		name = address;
		connectionState = ConnectionState.CONNECTING;
	}

	/**
	 * Must run before any send or receive call, since it creates packetHandler and receiver; a
	 * repeat call replaces both with new instances.
	 */
	public void setReadyToLogin(MyLightPeripheral peripheral){
		this.peripheral = peripheral;
		connectionState = ConnectionState.LOGGING_IN;
		
		packetHandler = new MyLightPacketHandler(peripheral);

		receiver = new MyLightReceiver();
		receiver.packetHandler = packetHandler;
		
		receiver.addObserver(this);
		receiver.addGenericObserver(this);

		// The version reply arrives in protocolVersion, which starts connectionSequence, so
		// nothing else is sent before the peripheral answers.
		getProtocolVersion();
	}

	/**
	 * Soft disconnect: unlike hardDisconnect it neither asks the scanner to drop the peripheral
	 * nor changes auto-connect, and it always reports NORMAL.
	 */
	public void setDisconnected(){
		// Returning when already IDLE keeps a second call from sending a second disconnect
		// broadcast.
		if(connectionState == ConnectionState.IDLE)
			return;

		if(packetHandler != null){
			packetHandler.disconnected();
		}
		
		connectionState = ConnectionState.IDLE;
		Application.scannerInstance().masterDisconnected();

		notifyDisconnected(DisconnectReason.NORMAL);
	}
	
	protected void getProtocolVersion(){
		sendCommand(Protocol.getProtocolVersion());
	}
	
	/**
	 * Commands are only queued here; subclasses call this first and then append their own commands
	 * after these two.
	 */
	protected void connectionSequence(){
		sendCommand(Protocol.setDeviceId(MyLightIdHandler.getDeviceId()));
		sendCommand(Protocol.setCurrentTime(getMinutesSinceMidnight()));
	}
	
	/**
	 * Marks success and clears the failed-connect record without a broadcast, so a subclass can
	 * count a session as successful and still disconnect at once.
	 */
	protected void setConnected(){
		connectionState = ConnectionState.CONNECTED;

		Application.connectionHandler().clearFailedConnectForPeripheral(peripheral);
	}
	
	protected void setConnectedAndNotify(){
		setConnected();
		Application.scannerInstance().masterConnected();
		notifyConnected();
	}

	/**
	 * Always turns auto-connect off for the peripheral; use the overload to keep it. It has no
	 * IDLE guard, so it broadcasts even if already disconnected.
	 */
	public void hardDisconnect(DisconnectReason reason){
		// This runs before the state is reset to IDLE, because the check needs the state the
		// connection was in when it failed.
		if(reason != DisconnectReason.NORMAL && (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.LOGGING_IN)){
			Log.i("CAB", TAG + ">> hardDisconnect: Logging failed connect.");
			Log.i("CAB", TAG + ">> hardDiscconect: State = " + connectionState.toString());
			Application.connectionHandler().logFailedConnectForPeripheral(peripheral);
		}

		Log.i("CAB", TAG + ">> hardDisconnect: State = " + connectionState.toString());

		Application.scannerInstance().disconnect(peripheral);

		if(packetHandler != null){
			packetHandler.disconnected();
		}
		connectionState = ConnectionState.IDLE;
		Application.connectionHandler().setAutoConnect(false, peripheral);
		Application.scannerInstance().masterDisconnected();
		notifyDisconnected(reason);

	}

	/**
	 * Same steps as the single-argument form, except auto-connect is cleared only when
	 * clearAutoConnect is true.
	 */
	public void hardDisconnect(DisconnectReason reason, boolean clearAutoConnect){
		if(reason != DisconnectReason.NORMAL && (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.LOGGING_IN)){
			Log.i("CAB", TAG + ">> hardDisconnect: Logging failed connect.");
			Log.i("CAB", TAG + ">> hardDiscconect: State = " + connectionState.toString());
			Application.connectionHandler().logFailedConnectForPeripheral(peripheral);
		}

		Log.i("CAB", TAG + ">> hardDisconnect: State = " + connectionState.toString());

		Application.scannerInstance().disconnect(peripheral);

		if(packetHandler != null){
			packetHandler.disconnected();
		}

		connectionState = ConnectionState.IDLE;

		if(clearAutoConnect) {
			Application.connectionHandler().setAutoConnect(false, peripheral);
		}
		Application.scannerInstance().masterDisconnected();
		notifyDisconnected(reason);

	}

	/**
	 * Returns false for null or empty input without touching the receiver; otherwise the result
	 * comes from the receiver's parse.
	 */
	public boolean receiveCommand(byte[] message){
		if(message == null){
			return false;
		}
		
		if(message.length == 0){
			return false;
		}

		Log.i(TAG, "Message received length: " + message.length);
		Log.d(TAG, "Message: " + bytesToHex(message));
		// receiver is created in setReadyToLogin, so a non-empty message before that call throws
		// NullPointerException.
		return receiver.processPacket(message);
	}

	public void clearReceive(){
		receiver.clear();
	}
		
	/**
	 * Each byte becomes two hex digits and a space, e.g. {0x3C, 0xFF} gives "3C FF " with a
	 * trailing space.
	 */
	private static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 3];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking turns the signed byte into 0..255; without it, 0xFF would be -1 and index
	        // the table out of range.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 3] = hexArray[v >>> 4];
	        hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	        hexChars[j * 3 + 2] = ' ';
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Before setReadyToLogin there is no handler, so the command is logged and dropped rather than
	 * queued.
	 */
	public void sendCommand(byte[] command){
		if(packetHandler == null) {
			Log.i("CAB", TAG + ">> sendCommand: Not setConnectedAndNotify.");
			return;
		}

		packetHandler.addPacketToQueue(command);
	}

	/**
	 * Same guard as sendCommand; only the queue method on the packet handler differs.
	 */
	public void sendCommandWithLongTimeout(byte[] command){
		if(packetHandler == null) {
			Log.i("CAB", TAG + ">> sendCommandWithLongTimeout: Not setConnectedAndNotify.");
			return;
		}
		
		packetHandler.addPacketToQueueWithLongTimeout(command);
	}

	/**
	 * Same guard as sendCommand; the packet is queued as an OTA packet.
	 */
	public void sendCommandAsOta(byte[] command){
		if(packetHandler == null) {
			Log.i("CAB", TAG + ">> sendCommandAsOta: Not setConnectedAndNotify.");
			return;
		}

		packetHandler.addPacketToQueueAsOta(command);
	}

	/**
	 * Same guard as sendCommand; the packet goes to the high-priority queue.
	 */
	public void sendFastCommand(byte[] command){
		if(packetHandler == null) {
			Log.i("CAB", TAG + ">> sendFastCommand: Not setConnectedAndNotify.");
			return;
		}

		packetHandler.addPacketToHighPrioQueue(command);
	}



	/**
	 * The receiver callbacks from here on are empty by default; subclasses override only the ones
	 * they use.
	 */
	@Override
	public void status(int autoConnect, int pingTimeout) {
	}

	@Override
	public void readAck(int ack) {
	}

	@Override
	public void writeAck(int ack) {
	}

	@Override
	public void dimmingOffset(int address, int offset) {
	}

	@Override
	public void currentIntensity(int address, int intensity) {
	}

	@Override
	public void pirTimeout(int timeout) {
	}

	@Override
	public void bleTimeout(int timeout) {
	}

	@Override
	public void firmwareVersionBle(int address, int major, int minor){
	}

	@Override
	public void securityTimeout(int securityTimeOut) {
	}

	@Override
	public void commissioningMode(boolean on) {
	}

	@Override
	public void lightsOnOff(int address, boolean isOn) {
	}

	@Override
	public void deviceList(ArrayList<MyLightDevice> deviceList) {
	}

	@Override
	public void loginMode(int loginMode) {
	}

	@Override
	public void colorTemperatureEnabled(int address, boolean colorTemperatureEnabled) {
	}

	@Override
	public void rgbEnabled(int address, boolean rgbEnabled) {
	}

	@Override
	public void currentTemperature(int address, int temperature) {
	}

	@Override
	public void temperatureRange(int address, int minTemp, int maxTemp) {
	}

	@Override
	public void connectionType(int type){
	}

	@Override
	public void activeScene(int sceneNr){
	}

	@Override
	public void sceneData(int address, ArrayList<MyLightScene> sceneList) {
	}

	@Override
	public void customSceneName(int sceneNr, String name) {
	}

	@Override
	public void enforcedPirTimeout(int enforcedPirTimeout) {
	}

	@Override
	public void abortCommand(int command, int errorCode) {
	}

	@Override
	public void bleMacAddress(String mac){
	}

	@Override
	public void defaultSceneData(int address, int intensity, int temperature, int sceneType) {
	}

	@Override
	public void defaultScene(int sceneNr) {
	}

	@Override
	public void storedSlaveList(ArrayList<MyLightUnit> activeSlaves) {
	}

	@Override
	public void profileName(String profileName) {
	}

	@Override
	public void unitName(int address, String unitName) {
	}

	public MyLightPeripheral getPeripheral() {
		return peripheral;
	}

	public boolean isConnected(){
		return connectionState == ConnectionState.CONNECTED;
	}

	public boolean isConnecting(){
		return connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.LOGGING_IN;
	}

	@Override
	public void lampPower(int addr, double lampWatt) {
	}

	@Override
	public void projectName(String projectName){
	}

	@Override
	public void profileList(ArrayList<MyLightProfile> profileList){
	}

	@Override
	public void profileActive(boolean profileActive){
	}

	@Override
	public void energyLevel(int energyLevel) {
	}

	@Override
	public void sceneData(int address, MyLightScene scene) {
	}

	@Override
	public void serialNumber(int address, String serialNumber) {
	}

	@Override
	public void harvestSlaveOffset(int address, int harvestSlaveOffset) {
	}

	/**
	 * The reported version is not checked here; any reply starts the connection sequence.
	 */
	@Override
	public void protocolVersion(int version) {
		connectionSequence();
	}

	@Override
	public void connectedSlaveList(ArrayList<MyLightUnit> slaves) {
	}

	@Override
	public void currentTime(int currentTime) {
	}

	@Override
	public void firmwareVersion(int address, int major, int minor) {
	}

	@Override
	public void firmwareBlockDownload(int blockIndex) {

	}

	@Override
	public void firmwareBlockInit(int id, int blockSize) {

	}

	@Override
	public void firmwareBlockEnd() {

	}


	@Override
	public void deviceName(ArrayList<Byte> address, String name) {
	}

	@Override
	public void securityStartTime(int securityStartTime) {
	}

	@Override
	public void securityEndTime(int securityEndTime) {
	}

	/**
	 * Local time in minutes, 0 to 1439; for example 14:35 gives 14 * 60 + 35 = 875.
	 */
	private int getMinutesSinceMidnight(){
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		return hour * MINUTES_IN_HOUR + minute;
	}

	@Override
	public void storedSlaveListWithPir(ArrayList<MyLightUnit> slaves) {
	}

	/**
	 * Listeners register for the action string with LocalBroadcastManager; the application's
	 * activity field supplies the context.
	 */
	protected void notifyConnected(){
		Application app = Application.getInstance();
		Intent intent = new Intent("MasterConnectedNotification");
		Log.i("CAB", TAG + ">> notifyConnected: Sending connected notification as local broadcast.");
		LocalBroadcastManager.getInstance(app.activity).sendBroadcast(intent);
	}

	protected void notifyDisconnected(DisconnectReason reason){
		Application app = Application.getInstance();
		Intent intent = new Intent("MasterDisconnectedNotification");
		Log.i("CAB", TAG + ">> notifyDisconnected; Sending disconnected notification as local broadcast. Reason: " + reason);
		// The enum goes in as a Serializable extra, so receivers read it back with
		// getSerializableExtra("Reason").
		intent.putExtra("Reason",reason);
		LocalBroadcastManager.getInstance(app.activity).sendBroadcast(intent);
	}
}
