package kd.bos.exception;

/**
 * Stand-in for the platform's business exception; the host shows its text as an error.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
