/*
 * Unchecked, so callers of SDK operations need not declare or catch it.
 */
package arklib.core;

/**
 * Thrown by the SDK's native calls when an operation fails.
 */
public class ArkException extends RuntimeException {

    public ArkException(String message) {
        super(message);
    }
}
