// Stand-in for the Gosu runtime's gw.lang.parser.exceptions.IEvaluationException, which no package registry serves.
package gw.lang.parser.exceptions;

public abstract class IEvaluationException extends RuntimeException {

  protected IEvaluationException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
