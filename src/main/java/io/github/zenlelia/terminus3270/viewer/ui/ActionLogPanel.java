package io.github.zenlelia.terminus3270.viewer.ui;

import java.awt.Color;
import java.awt.Font;
import java.time.LocalTime;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * Read-only text area that accumulates a timestamped log of user interactions
 * with the terminal.
 *
 * <p>Each entry is a single line formatted as:
 * <pre>[HH:mm:ss] &lt;action&gt; | &lt;details&gt;</pre>
 */
public class ActionLogPanel extends UIComponents {

    private final JTextArea actionLogArea = new JTextArea(10, 84);

    public JTextArea getActionLogArea() {
        return actionLogArea;
    }

    /**
     * Creates the action log panel with the initial title line already appended.
     */
    public ActionLogPanel() {
        actionLogArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        actionLogArea.setEditable(false);
        actionLogArea.setLineWrap(false);
        actionLogArea.setFocusable(true);
        actionLogArea.setBackground(new Color(245, 247, 250));
        actionLogArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)
        ));
        // The heading is always the first line, before any recorded entry.
        actionLogArea.append("=== Terminal actions log ===\n");
    }

    /**
     * Appends a timestamped entry to the action log and scrolls to the bottom.
     *
     * @param action event label that categorizes the action (e.g. {@code "Control Key"})
     * @param details additional information appended after {@code " | "};
     *                {@code null} or empty omits the separator
     */
    public void recordAction(String action, String details) {
        // Uses the shared 24-hour HH:mm:ss formatter from UIComponents, so every entry starts with
        // an 8-character time such as 10:15:02.
        String time = LocalTime.now().format(TIME_FMT);
        // A null action is printed as the text "null". Null or empty details drop the separator,
        // so ("Control Key", "key='PF3'") gives "[10:15:02] Control Key | key='PF3'" and ("Control
        // Key", "") gives "[10:15:02] Control Key".
        String log = "[" + time + "] " + action + ((details != null && !details.isEmpty()) ? " | " + details : "");
        actionLogArea.append(log + "\n");
        // Autoscroll to bottom
        actionLogArea.setCaretPosition(actionLogArea.getDocument().getLength());
    }

}
