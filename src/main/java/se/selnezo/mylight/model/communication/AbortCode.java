package se.selnezo.mylight.model.communication;

/**
 * Class AbortCode
 * <p>
 * This class contains abort codes.
 */
public class AbortCode {
    /**
     * The values are part of a numbering shared with the other side of the link, so each constant
     * keeps its number; adding a code means taking the next free value and adding a case to
     * codeToString.
     */
    public static final int eAbortCodeOK = 0;                       //OK.

    // Profile and device ID handling
    public static final int eAbortCodeNOK = 1;                      //NOK, reason not specified.
    public static final int eAbortCodeProfileIdInvalid = 2;         //Profile ID is invalid or NULL.
    public static final int eAbortCodeDeviceIdInvalid = 3;          //Device ID is invalid or NULL.
    public static final int eAbortCodeNoEmptyProfile = 4;           //No empty profile to write to.    
    public static final int eAbortCodeNoEmptyDevice = 5;            //No empty device to write to.

    // Download handling
    public static final int eAbortCodeNullPointer = 6;              //Null ptr argument.
    public static final int eAbortCodeDeviceNotFound = 7;           //Device not found.
    public static final int eAbortCodeInvalidBlockSize = 8;         //Block size not supported.
    public static final int eAbortCodeCRC = 9;                      //Something wrong with the transfered checksum.
    public static final int eAbortCodeHW = 10;                      //Something wrong with the writeflash.
    public static final int eAbortCodeNotAllowed = 11;              //Not allowed.
    public static final int eAbortCodeInvalidAddress = 12;          //Invalid address.

    // Login
    public static final int eAbortCodePinNeeded = 13;               //Login without PIN.
    public static final int eAbortCodeGeneral = 14;                 //Error while connection or scanning.
    public static final int eAbortCodeNameIsBusy = 15;              //Name is already connected with two connections.
    public static final int eAbortCodePirNeeded = 16;               //Login without pir

    /**
     * Codes 17 to 21 have no description here; codeToString still names each of them.
     */
    public static final int eAbortCodeDeviceIdBusy = 17;
    public static final int eAbortCodeNoDeviceId = 18;
    /**
     * The spelling "ToMany" is part of the constant name and of the string codeToString returns
     * for it.
     */
    public static final int eReturnCodeToManyRetries = 19;

    public static final int eReturnCodeInvalidLoginType   = 20;

    public static final int eReturnCodeBusy = 21;

    // Get a text description of the abort code
    public static String codeToString(int code) {
        // The returned text is the constant's own name, so renaming a constant without updating
        // its case makes logs show the old name.
        switch (code) {
            case eAbortCodeOK:
                return "eAbortCodeOK";
            case eAbortCodeNOK:
                return "eAbortCodeNOK";
            case eAbortCodeProfileIdInvalid:
                return "eAbortCodeProfileIdInvalid";
            case eAbortCodeDeviceIdInvalid:
                return "eAbortCodeDeviceIdInvalid";
            case eAbortCodeNoEmptyProfile:
                return "eAbortCodeNoEmptyProfile";
            case eAbortCodeNoEmptyDevice:
                return "eAbortCodeNoEmptyDevice";
            case eAbortCodeNullPointer:
                return "eAbortCodeNullPointer";
            case eAbortCodeDeviceNotFound:
                return "eAbortCodeDeviceNotFound";
            case eAbortCodeInvalidBlockSize:
                return "eAbortCodeInvalidBlockSize";
            case eAbortCodeCRC:
                return "eAbortCodeCRC";
            case eAbortCodeHW:
                return "eAbortCodeHW";
            case eAbortCodeNotAllowed:
                return "eAbortCodeNotAllowed";
            case eAbortCodeInvalidAddress:
                return "eAbortCodeInvalidAddress";
            case eAbortCodePinNeeded:
                return "eAbortCodePinNeeded";
            case eAbortCodeGeneral:
                return "eAbortCodeGeneral";
            case eAbortCodeNameIsBusy:
                return "eAbortCodeNameIsBusy";
            case eAbortCodePirNeeded:
                return "eAbortCodePirNeeded";
            case eAbortCodeDeviceIdBusy:
                return "eAbortCodeDeviceIdBusy";
            case eAbortCodeNoDeviceId:
                return "eAbortCodeNoDeviceId";
            case eReturnCodeToManyRetries:
                return "eReturnCodeToManyRetries";
            case eReturnCodeInvalidLoginType:
                return "eReturnCodeInvalidLoginType";
            case eReturnCodeBusy:
                return "eReturnCodeBusy";
            // Values outside 0 to 21, including negative ones, fall through to this fixed text
            // rather than throwing.
            default:
                return "Unknown abort code";
        }
    }
}
