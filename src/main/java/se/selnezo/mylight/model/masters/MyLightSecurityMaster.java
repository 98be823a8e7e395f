/*
 * Extends the base sequence by sending the device id again and asking for the security start and
 * end times. It then reports the connection at once, without waiting for either reply.
 */
package se.selnezo.mylight.model.masters;

import se.selnezo.mylight.model.communication.MyLightIdHandler;
import se.selnezo.mylight.model.communication.Protocol;

public class MyLightSecurityMaster extends MyLightMaster{
	
	@Override
	protected void connectionSequence(){
		super.connectionSequence();
		sendCommand(Protocol.setDeviceId(MyLightIdHandler.getDeviceId()));
        sendCommand(Protocol.getSecurityStartTime());
        sendCommand(Protocol.getSecurityEndTime());
        
        setConnectedAndNotify();
	}
}
