/*
 * Shows a PDF in a modal Swing dialog and records where, on which page, and whether visibly the
 * user wants a signature. The constructor loads the file into a PdfDraw, builds the window and
 * shows it. Because the dialog is modal with no owner, setVisible returns only after OK, Cancel or
 * the close button disposes it. OK copies the signature point, the current page and the check box
 * into fields, while Cancel leaves their defaults and success false. The PdfDraw is closed once
 * the dialog returns, so only the getters carry the result.
 */
package md.cts.ghesar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal preview in which the user places a visible signature: the document in a PdfDraw, page
 * navigation, the choice of a visible signature, OK and Cancel. The constructor blocks until the
 * window is closed; the getters then give the choice. Closing the window is Cancel.
 */
public final class PdfView extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(PdfView.class);

    private final ResourceBundle bundle = ResourceBundle.getBundle("translations");
    private final PdfDraw pdfDraw;
    private final JLabel lblPage = new JLabel();
    private final JCheckBox chkAppearance = new JCheckBox();
    private Point sigPoint;
    private int finalPage = 1;
    private boolean appearance = true;
    private boolean success = false;

    public PdfView(String fileName) throws IOException {
        super((java.awt.Frame) null, true);
        logger.info("new PdfView");
        // The stream is closed as soon as PdfDraw is built, while PdfDraw itself is closed only
        // after the dialog returns.
        try (InputStream input = Files.newInputStream(Path.of(fileName))) {
            pdfDraw = new PdfDraw(input);
        }
        // PdfDraw logs a document it cannot load and shows no pages
        if (pdfDraw.getPageCount() == 0) {
            throw new IOException("Cannot show the PDF " + fileName);
        }
        initComponents();
        setLocationRelativeTo(null);
        // Blocks here for as long as the modal dialog is open.
        setVisible(true);
        pdfDraw.close();
        logger.info("PdfView closed, success={}", success);
    }

    private void initComponents() {
        // The window's close button disposes the dialog as Cancel does, so setVisible returns and
        // success stays false.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("pdfview.title"));
        setAlwaysOnTop(true);

        // PdfDraw fits the page height to its own height, so the width follows the page's shape
        int height = Math.min(842, Toolkit.getDefaultToolkit().getScreenSize().height - 200);
        // Example: on a screen 900 pixels high the height is 700, and with pdfDraw.w 600 and
        // pdfDraw.h 800 the width is 525.
        pdfDraw.setPreferredSize(new Dimension((int) (height * pdfDraw.w / pdfDraw.h), height));
        // The page label is also refreshed whenever PdfDraw calls this listener.
        pdfDraw.setEventListener(this::showPage);

        JButton btnPrevious = new JButton(bundle.getString("pdfview.previous"));
        btnPrevious.addActionListener(evt -> {
            // The label is refreshed after each move so it shows PdfDraw's current page.
            pdfDraw.movePage(-1);
            showPage();
        });
        JButton btnNext = new JButton(bundle.getString("pdfview.next"));
        btnNext.addActionListener(evt -> {
            pdfDraw.movePage(1);
            showPage();
        });
        JPanel pnlPages = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pnlPages.add(btnPrevious);
        pnlPages.add(lblPage);
        pnlPages.add(btnNext);

        chkAppearance.setText(bundle.getString("pdfview.appearance"));
        // Visible is the default, matching the initial value of appearance.
        chkAppearance.setSelected(true);
        JButton btnOk = new JButton(bundle.getString("pdfview.ok"));
        btnOk.addActionListener(evt -> {
            // The choice is read only here, on OK. After Cancel the fields keep null, page 1 and
            // visible.
            sigPoint = pdfDraw.getSigPoint();
            finalPage = pdfDraw.getCurrentPage();
            appearance = chkAppearance.isSelected();
            success = true;
            // dispose ends the modal loop and hands control back to the constructor.
            dispose();
        });
        JButton btnCancel = new JButton(bundle.getString("pdfview.cancel"));
        btnCancel.addActionListener(evt -> dispose());
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(new JLabel(bundle.getString("pdfview.hint")));
        pnlButtons.add(chkAppearance);
        pnlButtons.add(btnOk);
        pnlButtons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnlPages, BorderLayout.NORTH);
        // PdfDraw keeps its preferred size, the page's shape, however wide the rows around it are
        JPanel pnlPage = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pnlPage.add(pdfDraw);
        getContentPane().add(pnlPage, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        // Pressing Enter confirms with OK.
        getRootPane().setDefaultButton(btnOk);
        // Fills the label before pack, so its text is counted in the window size.
        showPage();
        pack();
    }

    private void showPage() {
        // The bundle pattern receives the current page as its first argument and the page count as
        // its second.
        lblPage.setText(MessageFormat.format(bundle.getString("pdfview.page"),
                pdfDraw.getCurrentPage(), pdfDraw.getPageCount()));
    }

    /** Top-left corner of the signature box in PDF units; null unless OK was pressed. */
    public Point getSigPoint() {
        return sigPoint;
    }

    /** The 1-based page the signature goes on. */
    public int getFinalPage() {
        // Stays 1 after Cancel, since the field is set only on OK.
        return finalPage;
    }

    /** Whether the signature is to be visible. */
    public boolean getAppearance() {
        // Stays true after Cancel, the field's initial value.
        return appearance;
    }

    /** Whether the user confirmed with OK. */
    public boolean getSuccess() {
        return success;
    }
}
