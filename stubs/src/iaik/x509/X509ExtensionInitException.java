// Stand-in for IAIK's iaik.x509.X509ExtensionInitException (IAIK JCE can't be had): a certificate extension
// whose value cannot be read.
package iaik.x509;

public class X509ExtensionInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public X509ExtensionInitException(String message) {
        super(message);
    }

    public X509ExtensionInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
