package se.selnezo.mylight.model.communication;

/**
 * Interface MyLightGenericMessages (C)
 * <p>
 * This is the interface that is used to pass messages
 * across platform boundaries.
 * Platform specific code is responsible to convert
 * the data types in this interface to/from data types
 * suitable for their platform.
 */
public interface MyLightGenericMessages {

    //! Write ack
    void writeAck(int resourceIdentifier);

    //! Read ack
    void readAck(int resourceIdentifier);

    //! Abort command
    void abortCommand(int resourceIdentifier, int abortCode);

}
