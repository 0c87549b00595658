/*
 * Collapses the engine's integer result into two outcomes: for example 0 gives eNoError and 3
 * gives eUnknownError.
 */
package calls;

/**
 * Result of handing a message to the engine: its result code 0 is success, any other code an error.
 */
public enum SendResult {
    eNoError,
    eUnknownError;

    public static SendResult fromCode(int code) {
        return code == 0 ? eNoError : eUnknownError;
    }
}
