/*
 * Base for single operations run as Callables. Subclasses implement call(), whose throws clause is
 * narrowed to operation and PIN failures. Each also inherits a random session id, which callers
 * read through getSessionId().
 */
package md.cts.pkcs11.providers.workers;

import java.util.UUID;
import java.util.concurrent.Callable;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Base of the workers: one operation run once through call(), usually on an executor.
 *
 * @param <T> the response model
 */
public abstract class AbstractWork<T> implements Callable<T> {

    /**
     * Random and fixed at construction, so each worker's PIN session is its own.
     */
    private final String sessionId = UUID.randomUUID().toString();

    /**
     * Narrowing Callable's throws clause means anyone holding an AbstractWork sees only these two
     * checked failures.
     */
    @Override
    public abstract T call() throws OperationFailedException, InvalidPinException;

    public String getSessionId() {
        return sessionId;
    }
}
