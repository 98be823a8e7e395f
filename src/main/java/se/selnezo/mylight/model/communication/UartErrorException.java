/*
 * Checked exception carrying an integer UART error code, which getMessage appends to the text.
 */
package se.selnezo.mylight.model.communication;

public class UartErrorException extends Exception {
    private static final long serialVersionUID = 3921293268169614126L;
    private final int mError;

    public UartErrorException(final String message, final int error) {
        super(message);
        mError = error;
    }

    @Override
    public String getMessage() {
        // For example, "Timeout" with error 3 reads "Timeout (error 3)".
        return super.getMessage() + " (error " + mError + ")";
    }

}
