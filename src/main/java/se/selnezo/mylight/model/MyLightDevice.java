package se.selnezo.mylight.model;

import java.util.ArrayList;

import se.selnezo.mylight.model.communication.Protocol;

public class MyLightDevice {
    // ### members ###

    // The device's name
    public String name;

    // The devices device ID
    public ArrayList<Byte> deviceId;


    // ### Constructors ###

    /* Creates a MyLightDevice instance */
    public MyLightDevice(String _name, ArrayList<Byte> _deviceId) {
        name = _name;
        deviceId = _deviceId;
    }


    // ### Public interface ###

    /* Sets the device name */
    public void setName( String name )
    {
        // Sends the rename to the master before updating the local name; the local name changes
        // even if the send fails.
        Application.masterInstance().sendCommand( Protocol.setDeviceName(name, deviceId));
        this.name = name;
    }
}
