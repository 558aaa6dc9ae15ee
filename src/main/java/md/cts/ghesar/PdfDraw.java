/*
 * Shows one page of a PDF scaled to the component's height and lets the user place a fixed 220 by
 * 60 red rectangle on it by pressing or dragging the mouse, while the mouse wheel changes pages.
 * The constructor loads the document and can restore a page and position saved in AppProp; w and h
 * come from the crop box of the page shown first. getSigPoint saves the current choice back to
 * AppProp and converts the rectangle's top-left corner from component pixels into PDF units, and
 * close releases the loaded document.
 */
package md.cts.ghesar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;

import md.gov.stisc.AppProp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfDraw extends JComponent {

    private static final Logger logger = LoggerFactory.getLogger(PdfDraw.class);

    /**
     * Crop box width and height, in PDF units, of the page shown first; both stay 0 when loading
     * fails.
     */
    public final float w, h;
    private final int rw = 220; // red rect width
    private final int rh = 60;  // red rect height
    private PDDocument document;
    private PDFRenderer renderer;
    private int pageCount = 0;
    private int pageNum = 0;
    private int rx = 40;
    private int ry = 30;
    private Event event = null;

    public interface Event {
        void run();
    }

    public void setEventListener(final Event event) {
        this.event = event;
    }

    public void close() {
        try {
            // document stays null when loading failed
            if (document != null) {
                document.close();
            }
        } catch (IOException exception) {
            logger.error("close", exception);
        }
    }

    /**
     * Moves relative to the current page and clamps the result; unlike the wheel handler, it does
     * not notify the event listener.
     */
    public void movePage(int page) {
        pageNum += page;
        if (pageNum < 0) {
            pageNum = 0;
        } else if (pageNum >= pageCount) {
            pageNum = pageCount - 1;
        }
        repaint();
    }

    public void gotoPage(int page) {
        pageNum = page;
        if (pageNum < 0) {
            pageNum = 0;
        } else if (pageNum >= pageCount) {
            pageNum = pageCount - 1;
        }
        repaint();
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() { return pageNum + 1; }

    public Point getSigPoint() {
        AppProp.setInt("sign.position.p", pageNum);
        AppProp.setInt("sign.position.x", rx);
        AppProp.setInt("sign.position.y", ry);
        // Converts pixels to PDF units and flips y, because PDF measures from the bottom: with h
        // 842 and a component 600 pixels tall the scale is 842/600, so rx 40 gives x 56 and ry 30
        // gives y 799.
        final float scale = h / this.getHeight();
        return new Point((int)(rx * scale), (int)(h - (ry * scale)));
    }

    public PdfDraw(final InputStream input) {
        final var is = AppProp.getInt("sign.position.s");
        // The saved position is used only when sign.position.s is 1; otherwise page 0 and the
        // corner 40, 30 apply.
        if (is != null && is == 1) {
            final var ip = AppProp.getInt("sign.position.p"); // page
            if (ip != null) pageNum = ip;
            final var ix = AppProp.getInt("sign.position.x"); // x coord
            if (ix != null) rx = ix;
            final var iy = AppProp.getInt("sign.position.y"); // y coord
            if (iy != null) ry = iy;
        }
        float w = 0f, h = 0f;
        try {
            document = PDDocument.load(input);
            this.pageCount = document.getNumberOfPages();
            renderer = new PDFRenderer(document);
            // A saved page past the end of this document falls back to the last page.
            if (pageNum >= pageCount) pageNum = pageCount - 1;
            final var page   = document.getPage(pageNum);
            final var cropBox = page.getCropBox();
            w = cropBox.getWidth();
            h = cropBox.getHeight();
        } catch (final Exception exception) {
            logger.error("PdfDraw", exception);
        }
        // Assigned after the try because a final field cannot be set inside a block that an
        // exception may leave early.
        this.w = w;
        this.h = h;
        addMouseWheelListener(ev -> {
            final var steps = ev.getWheelRotation();
            pageNum += steps;
            if (pageNum < 0) {
                pageNum = 0;
            } else if (pageNum >= pageCount) {
                pageNum = pageCount - 1;
            }
            repaint();
            if (event != null) event.run();
        });
        final var mouseAdapter = new RedMouseAdapter();
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final var g2 = (Graphics2D)g;
        final var origTransform = g2.getTransform();
        // Scales the page so its height fills the component; the width follows the page's aspect
        // ratio.
        final var scale = getHeight() / h;
        if (renderer != null) {
            try {
                renderer.renderPageToGraphics(pageNum, g2, scale);
            } catch (final Exception exception) {
                logger.error("paintComponent", exception);
            }
        }
        // Clears the clip and restores the transform left by page rendering, so the rectangle is
        // drawn in plain component pixels, the units in which rx and ry are kept.
        g2.setClip(null);
        g2.setTransform(origTransform);
        g2.setPaintMode();
        g2.setColor(Color.RED);
        g2.drawRect(rx, ry, rw, rh);
    }

    private final class RedMouseAdapter extends MouseAdapter {
        private void calculate(final int x, final int y) {
            // Centres the rectangle on the pointer (110 and 30 are half of rw and rh), then clamps
            // it inside the component: in a component 400 pixels wide the right limit is 400-220-1
            // = 179, so a press at x 350 gives rx 179.
            rx = x - 110;
            ry = y - 30;
            if (rx < 0) rx = 0;
            if (ry < 0) ry = 0;
            int mw = getWidth() - rw - 1;
            int mh = getHeight() - rh - 1;
            if (rx > mw) rx = mw;
            if (ry > mh) ry = mh;
            repaint();
        }

        @Override
        public void mousePressed(MouseEvent ev) {
            calculate(ev.getX(), ev.getY());
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            calculate(ev.getX(), ev.getY());
        }

        @Override
        public void mouseDragged(MouseEvent ev) {
            calculate(ev.getX(), ev.getY());
        }
    }

}
