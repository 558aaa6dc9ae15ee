/*
 * A single-method callback that reports a renewal step's result as one of three codes, so it can
 * be given as a lambda.
 */
package cargo;

/**
 * Receives the outcome of a renewal step started by DartBoss. It is invoked on the worker thread.
 */
@FunctionalInterface
public interface DartCallback {

    enum Code {
        OK,
        /** The failure happened here: no list, no entry, token or encoding trouble. */
        LOCAL_ERROR,
        /** The renewal service gave no usable answer or refused. */
        REMOTE_ERROR
    }

    void run(Code code);
}
