// Stand-in for IAIK's iaik.cms.CMSParsingException (IAIK CMS can't be had): a CMS structure that cannot be parsed.
package iaik.cms;

public class CMSParsingException extends CMSException {

    private static final long serialVersionUID = 1L;

    public CMSParsingException(String message) {
        super(message);
    }

    public CMSParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
