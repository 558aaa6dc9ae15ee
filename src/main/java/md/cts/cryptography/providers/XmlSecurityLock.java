package md.cts.cryptography.providers;

import java.util.concurrent.locks.ReentrantLock;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Utility class providing exclusive access to crypto token. 
 * In particular, it can be used to protect simultaneous access to the PKCS#11 
 * system library.
 */
public final class XmlSecurityLock {
    
    private XmlSecurityLock() {}
    
    /**
     * Shared instance of reentrant fair lock.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    
    /**
     * Executes a function under fair reentrant lock.
     * @param <T> Type of the result.
     * @param operation Operation to be executed exclusively.
     * @return Result of the executed <code>operation</code>.
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     * @throws md.cts.pkcs11.cards.exceptions.InvalidPinException 
     */
    public static <T> T exclusively(Operation<T> operation)
            throws OperationFailedException, InvalidPinException {
        // The lock is fair, so waiting threads acquire it in arrival order. It is also reentrant,
        // so an operation may call exclusively again on the same thread without deadlock.
        lock.lock();
        try {
            return operation.run();
        } finally {
            // Unlocking in finally releases the lock even when the operation throws.
            lock.unlock();
        }
    }
    
    @FunctionalInterface
    public interface Operation<T> {
        T run() throws OperationFailedException, InvalidPinException;
    }
    
    /**
     * Is the lock busy?
     * @return {@code true} if it is locked.
     */
    public static boolean isBusy() {
        // True while any thread holds the lock, including the caller. The answer can change right
        // after it is returned.
        return lock.isLocked();
    }
}
