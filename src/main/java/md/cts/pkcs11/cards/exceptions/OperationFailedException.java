package md.cts.pkcs11.cards.exceptions;

public final class OperationFailedException extends Exception {

	public OperationFailedException(Throwable cause) {
		// The message is a translation key derived from the cause.
		super(ErrorKeys.forCause(cause), cause);
	}

	/**
	 * The message is kept as given. ErrorKeys returns it unchanged unless it is null or UNKNOWN.
	 */
	public OperationFailedException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
