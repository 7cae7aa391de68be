package io.github.zenlelia.terminus3270.viewer.ui;

import java.awt.Color;
import java.awt.Font;
import java.time.LocalTime;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Status bar of the viewer window.
 *
 * <p>Shows a short message prefixed by the current time in {@code HH:mm:ss}.
 * Use {@link #setStatus(String)} to update the text; the call is always redirected
 * to the Event Dispatch Thread via {@link SwingUtilities#invokeLater(Runnable)},
 * so it is safe to invoke from other threads.
 */
public class StatusBar extends UIComponents {

    /**
     * The initial text has no timestamp until the first setStatus call.
     */
    private final JLabel statusBar = new JLabel(" Ready ");

    public JLabel getStatusBar() {
        return statusBar;
    }

    /**
     * Configures the label with a gray top border, internal padding and
     * neutral background.
     */
    public StatusBar() {
        statusBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)
        ));
        statusBar.setOpaque(true);
        statusBar.setBackground(new Color(240, 240, 240));
        statusBar.setFont(new Font("SansSerif", Font.PLAIN, 12));
    }

    /**
     * Updates the status bar text with the current time and the given message:
     * {@code [HH:mm:ss]  <message> }.
     *
     * @param message text to show after the time prefix; {@code null} is shown as an empty string
     */
    public void setStatus(String message) {
        // The time is taken on the calling thread at call time, not when the EDT applies it. For
        // example, "Enter sent" gives " [10:15:02]  Enter sent ".
        String text = " [" + LocalTime.now().format(TIME_FMT) + "]  " + ((message == null) ? "" : message) + " ";
        // Updates are queued in call order on the EDT, so the last call's text is the one left
        // showing.
        SwingUtilities.invokeLater(() -> statusBar.setText(text));
    }

}
