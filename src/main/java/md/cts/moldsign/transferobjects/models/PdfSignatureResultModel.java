/*
 * Immutable record of one PDF signature's outcome: its name, status, a code to be translated and a
 * free-text detail.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * One signature of a PDF report: status VALID, MODIFIED or INVALID, a translation code and a
 * detail.
 */
public final class PdfSignatureResultModel {

    private final String name;
    /**
     * A plain string; nothing here holds it to the three statuses named above.
     */
    private final String status;
    private final String code;
    private final String detail;

    public PdfSignatureResultModel(String name, String status, String code, String detail) {
        this.name = name;
        this.status = status;
        this.code = code;
        this.detail = detail;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
