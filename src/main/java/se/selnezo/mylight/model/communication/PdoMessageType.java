package se.selnezo.mylight.model.communication;

/**
 * PdoMessageType defines the different PDOs, see {@link SdoMessageType} for definitions of SDOs.
 */
public class PdoMessageType {
    /**
     * These values identify which PDO a message carries. They are not SDO addresses.
     */
    public static final int  ePdoIntensity         = 0;
    public static final int  ePdoOnOff             = 1;
    public static final int  ePdoTemp              = 2;
    public static final int  ePdoXy                = 3;
    public static final int  ePdoHarvestIntensity  = 4;
    public static final int  ePdoDimmingOffset     = 5;
}
