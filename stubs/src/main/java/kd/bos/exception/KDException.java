// Stands in for the ERP platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException() {
        super();
    }

    public KDException(String message) {
        super(message);
    }
}
