package audit.messages;

/**
 * Published on Audit's event stream when a service call fails; carries the exception.
 */
public class ErrorMessage {

  private final Exception exception;

  public ErrorMessage(Exception exception) {
    this.exception = exception;
  }

  public Exception getException() {
    return exception;
  }
}
