/*
 * Runs a short session that makes every unit on the network blink and then drops the link. It
 * extends the base connection sequence with a guest login and a whole-network blink, then ends the
 * session about five seconds after the blink is acknowledged, or at once if any command is
 * aborted.
 */
package se.selnezo.mylight.model.masters;

import android.os.Handler;

import se.selnezo.mylight.model.communication.LoginMode;
import se.selnezo.mylight.model.communication.MyLightAddress;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.communication.SdoMessageType;

public class MyLightBlinkMaster extends MyLightMaster {
    @Override
    protected void connectionSequence() {
        super.connectionSequence();
        sendCommand(Protocol.login(LoginMode.eLoginModeGuestWithPIR));
        sendCommand(Protocol.blink(MyLightAddress.wholePAN()));
    }

    private void blinkDone() {
        setConnected();
        hardDisconnect(DisconnectReason.NORMAL);
    }


    @Override
    public void writeAck(int command) {
        super.writeAck(command);
        // Once the blink command is acknowledged, disconnect after a short delay
        if(command == SdoMessageType.eAddressBlink){
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; the 5000 ms delay gives the units time to blink before the link
            // closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        blinkDone();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Any aborted command, not only the blink, ends the session at once.
     */
    @Override
    public void abortCommand(int command, int reason) {
        super.abortCommand(command,reason);
        blinkDone();
    }
}
