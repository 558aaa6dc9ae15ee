/*
 * A Swing window that collects a PIN while the thread asking for it blocks. getNextPin resets the
 * field, the error line and the last-attempt panel, packs again, and enters getValue, which shows
 * the window and waits on the window's own monitor. The OK, Cancel and close handlers record
 * whether OK was pressed and notify that monitor from the event thread. Because the asking thread
 * sleeps until one of those handlers runs, getNextPin must not be called on the event dispatch
 * thread, or no button event could ever be delivered. One instance can be asked repeatedly, and
 * the caller disposes it when done.
 */
package md.cts.pkcs11.providers.pin_providers;

import java.awt.Color;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnterPinDialog extends javax.swing.JFrame {

    private static final Logger logger = LoggerFactory.getLogger(EnterPinDialog.class);

    /**
     * Written on the event thread before buttonClicked takes the monitor, and read by the waiting
     * thread after wait reacquires it. That monitor hand-off makes the write visible to the
     * waiting thread.
     */
    private boolean okPressed = false;
    private javax.swing.JButton btnEnterPinOk;
    private javax.swing.JPasswordField pinField;
    private javax.swing.JLabel lblRequester;
    private javax.swing.JLabel origin;
    private javax.swing.JPanel pnlWarning;
    private javax.swing.JLabel lblError;

    /**
     * A non-null requester is shown beside its label; null hides both the label and the value.
     */
    public EnterPinDialog(String requester) {
        logger.info("new EnterPinDialog");
        setAlwaysOnTop(true);
        initComponents();
        if (requester != null) {
            this.origin.setText(requester);
        } else {
            this.origin.setVisible(false);
            this.lblRequester.setVisible(false);
        }
        // A null argument centres the window on the screen, using the size that pack fixed at the
        // end of initComponents.
        setLocationRelativeTo(null);
        requestFocus();
        // Pressing Enter in the PIN field acts as OK.
        getRootPane().setDefaultButton(btnEnterPinOk);
    }

    private void initComponents() {
        // Closing the window only fires windowClosing, which the listener below treats as Cancel;
        // the waiting thread hides the window and the caller disposes it.
        this.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);

        // The "translations" bundle supplies the title, button texts and labels. A missing key
        // throws MissingResourceException out of the constructor.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        this.setTitle(bundle.getString("enterpin.title"));
        setIconImage(Resource.getImage("/applogo.png"));

        JLabel lblLogo = new JLabel();
        lblLogo.setOpaque(true);
        lblLogo.setBackground(Color.WHITE);
        lblLogo.setHorizontalAlignment(SwingConstants.CENTER);
        lblLogo.setBorder(new EmptyBorder(0, 4, 0, 4));
        ImageIcon technicalWareIcon = new ImageIcon(Resource.getImage("/stisc_logo.png"));
        // The logo is scaled to 60 percent and truncated to whole pixels; for example, a 250 by 75
        // icon becomes 150 by 45.
        float scale = 0.6f;
        int newWidth = (int) (technicalWareIcon.getIconWidth() * scale);
        int newHeight = (int) (technicalWareIcon.getIconHeight() * scale);
        Image image = technicalWareIcon.getImage();

        image = image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
        technicalWareIcon = new ImageIcon(image);
        lblLogo.setIcon(technicalWareIcon);

        pinField = new javax.swing.JPasswordField();
        pnlWarning = new javax.swing.JPanel();
        JLabel lblLastAttemptWarning = new JLabel();
        lblRequester = new javax.swing.JLabel();
        origin = new javax.swing.JLabel();
        lblError = new javax.swing.JLabel();
        // Stays hidden until getNextPin receives a non-null error text.
        lblError.setForeground(new Color(198, 40, 40));
        lblError.setVisible(false);

        // Sends the title-bar close through the same path as Cancel, so getValue throws
        // NoMoreAttemptsException.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        btnEnterPinOk = new javax.swing.JButton();
        btnEnterPinOk.setText(bundle.getString("btn.ok"));
        // The buttons only set okPressed and wake the waiting thread; that thread reads the PIN
        // itself.
        btnEnterPinOk.addActionListener((java.awt.event.ActionEvent evt) -> {
            btnEnterPinOkActionPerformed(evt);
        });

        javax.swing.JButton btnCancel = new javax.swing.JButton();
        btnCancel.setText(bundle.getString("btn.cancel"));
        btnCancel.addActionListener((java.awt.event.ActionEvent evt) -> {
            btnCancelActionPerformed(evt);
        });

        javax.swing.JLabel lblEnterPin = new javax.swing.JLabel();
        lblEnterPin.setText(bundle.getString("lbl.enterPin"));

        pnlWarning.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        lblLastAttemptWarning.setText(bundle.getString("lbl.enterpin.last_attempt_warning"));
        GroupLayout pnlWarningLayout = new javax.swing.GroupLayout(pnlWarning);
        pnlWarning.setLayout(pnlWarningLayout);
        // The warning text stretches across the panel. The panel is shown only when getNextPin is
        // told that this is the last attempt.
        pnlWarningLayout.setHorizontalGroup(
                pnlWarningLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pnlWarningLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblLastAttemptWarning, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        pnlWarningLayout.setVerticalGroup(
                pnlWarningLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pnlWarningLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblLastAttemptWarning)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblRequester.setText(bundle.getString("lbl.enterpin.requester"));

        GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The logo spans the full width. In the PIN row, the labels sit in one column and the
        // field and requester value in another, 16 pixels to the right. An empty gap with a
        // preferred size of 178 sets the preferred width of that area, and the buttons are pushed
        // right with a 14 pixel margin.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(lblLogo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(lblError, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addContainerGap())
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(pnlWarning, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addContainerGap())
                                        .addGroup(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGap(0, 178, Short.MAX_VALUE))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(lblEnterPin)
                                                                        .addComponent(lblRequester))
                                                                .addGap(16, 16, 16)
                                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(pinField)
                                                                        .addComponent(origin, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                                                .addContainerGap())
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(btnEnterPinOk)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(btnCancel)
                                                .addGap(14, 14, 14))))
        );
        // From top to bottom: logo, PIN row, requester row, error line, warning panel, buttons.
        // Components that are hidden take no space because GroupLayout honours visibility by
        // default, and the flexible 4 to 16 pixel gaps absorb any extra height.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(lblLogo)
                        .addGap(4, 16, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lblEnterPin)
                                .addComponent(pinField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lblRequester)
                                .addComponent(origin))
                        .addGap(4, 16, Short.MAX_VALUE)
                        .addComponent(lblError)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pnlWarning, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(btnEnterPinOk)
                                .addComponent(btnCancel))
                        .addContainerGap()
        );

        lblRequester.getAccessibleContext().setAccessibleName("<lbl.enterpin.requester>");

        // Sizes the window to the preferred layout. getNextPin packs again after it changes which
        // parts are visible.
        pack();
    }

    /**
     * OK is the only path that makes getValue return the typed PIN.
     */
    private void btnEnterPinOkActionPerformed(java.awt.event.ActionEvent evt) {
        this.okPressed = true;
        buttonClicked();
    }

    /**
     * Cancel clears the flag, so getValue throws NoMoreAttemptsException.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        this.okPressed = false;
        buttonClicked();
    }

    /**
     * Closing the window behaves exactly like Cancel.
     */
    private void onWindowClosing(java.awt.event.WindowEvent evt) {
        this.okPressed = false;
        buttonClicked();
    }

    /**
     * notify requires the monitor. Taking the monitor also makes the event thread wait until
     * getValue has released it inside wait, so a click cannot land between setVisible and wait and
     * be lost.
     */
    private synchronized void buttonClicked() {
        notify();
    }

    // Shows the window and blocks until one of the buttons is pressed or the window is closed
    private synchronized char[] getValue() throws NoMoreAttemptsException {
        // The window is shown while the monitor is held, so any click that arrives at once blocks
        // in buttonClicked until wait releases the monitor.
        setVisible(true);
        try {
            // A notify from any of the three handlers ends this single wait.
            wait();
        } catch (InterruptedException ex) {
            // An interrupt is reported as no more attempts. The window stays visible here, and the
            // caller's dispose removes it.
            throw new NoMoreAttemptsException();
        }
        setVisible(false);
        if (this.okPressed) {
            // Returns the characters now in the field; the next getNextPin clears the field before
            // showing it again.
            return this.pinField.getPassword();
        }
        throw new NoMoreAttemptsException();
    }

    public char[] getNextPin() throws NoMoreAttemptsException {
        // Asks without the last-attempt warning and without an error line.
        return getNextPin(false);
    }

    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        return getNextPin(lastAttempt, null);
    }

    public char[] getNextPin(boolean lastAttempt, String error) throws NoMoreAttemptsException {
        // The field is cleared first, so a PIN typed in an earlier round is never returned again.
        this.pinField.setText("");
        this.lblError.setText(error == null ? "" : error);
        // An empty string still counts as an error and shows a blank line; only null hides the
        // line.
        this.lblError.setVisible(error != null);
        this.pnlWarning.setVisible(lastAttempt);
        // Packs again because showing or hiding the error line and the warning panel changes the
        // preferred height.
        pack();
        this.pinField.requestFocusInWindow();
        return getValue();
    }
}
