/*
 * Stand-in for the connection pool package, which is not available here: a pool failed to start.
 */
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {

	private static final long serialVersionUID = 1L;

	public UniversalConnectionPoolException(String argMessage, Throwable argCause) {
		super(argMessage, argCause);
	}
}
