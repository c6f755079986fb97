package exceptions;

/**
 * Unchecked exception thrown by the back end's services.
 */
public class ServiceException extends RuntimeException {

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
