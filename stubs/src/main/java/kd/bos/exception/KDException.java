// Stand-in of the host platform (not the platform): the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code) {
        super(code.getMessage(), cause);
    }
}
