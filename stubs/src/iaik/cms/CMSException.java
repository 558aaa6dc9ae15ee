// Stand-in for IAIK's iaik.cms.CMSException (IAIK CMS can't be had): a CMS processing failure.
package iaik.cms;

public class CMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMSException(String message) {
        super(message);
    }

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
