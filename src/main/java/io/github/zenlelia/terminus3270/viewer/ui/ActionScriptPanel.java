package io.github.zenlelia.terminus3270.viewer.ui;

import java.awt.Color;
import java.awt.Font;
import java.time.LocalTime;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * Read-only text area that records an equivalent Java script line for every
 * user interaction performed in the terminal window.
 *
 * <p>Each entry consists of two lines:
 * <ol>
 *   <li>a comment with the timestamp and optional description, e.g.
 *       {@code // [HH:mm:ss]  | Key = Enter}</li>
 *   <li>the corresponding API call, e.g. {@code emulator.enter();}</li>
 * </ol>
 */
public class ActionScriptPanel extends UIComponents {

    private final JTextArea actionScriptArea = new JTextArea(10, 84);

    public JTextArea getActionScriptArea() {
        return actionScriptArea;
    }

    /**
     * Creates the script panel with the initial heading already appended.
     */
    public ActionScriptPanel() {
        actionScriptArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        actionScriptArea.setEditable(false);
        actionScriptArea.setLineWrap(false);
        actionScriptArea.setFocusable(true);
        actionScriptArea.setBackground(new Color(245, 247, 250));
        actionScriptArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)
        ));
        actionScriptArea.append("// ======== Script =========\n");
    }

    /**
     * Appends a comment line followed by a script line and scrolls to the bottom.
     *
     * @param script the Java statement to record (line 2)
     * @param comment comment for script (line 1);
     *                {@code null} or empty omits the separator
     */
    public void recordScript(String script, String comment) {
        String time = LocalTime.now().format(TIME_FMT);
        // The " | " separator follows the "] " already written, so a comment yields two spaces, as
        // in "// [10:15:02]  | Key = Enter". A null or empty comment still writes the line, as "//
        // [10:15:02] ".
        String commentScript = "// [" + time + "] " + ((comment != null && !comment.isEmpty()) ? " | " + comment : "");
        actionScriptArea.append(commentScript + "\n");
        // The script is appended verbatim on its own line. An empty script, which scriptFormat
        // returns for unknown keys, leaves a blank line under the timestamp comment.
        actionScriptArea.append(script + "\n");
        // Autoscroll to bottom
        actionScriptArea.setCaretPosition(actionScriptArea.getDocument().getLength());
    }

}
