package io.github.zenlelia.terminus3270.viewer.ui;

import io.github.zenlelia.terminus3270.viewer.TerminalViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Non-modal dialog that lists every supported keystroke to be sent to the host.
 *
 * <p>Buttons are organized in these groups:
 * <ul>
 *   <li><b>Navigation and Edit:</b> {@code Enter}, {@code Tab}, {@code Home},
 *       {@code Delete Field}, etc. uses {@code emulator.<keyName>();}.</li>
 *   <li><b>PF Keys:</b> {@code PF1}–{@code PF24}, 3-column grid, compact size;
 *       records {@code emulator.pressPF(PFKey.<name>);}.</li>
 *   <li><b>PA Keys:</b> {@code PA1}–{@code PA3} in a single row;
 *       records {@code emulator.pressPA(PAKey.<name>);}.</li>
 * </ul>
 *
 * <p>Every click sends the keystroke to the host and appends an equivalent
 * script line to {@link ActionScriptPanel}.
 */
public class KeysDialog extends UIComponents {

    /**
     * Null until the first showKeysWindow call. After that the same instance is reused until it is
     * no longer displayable.
     */
    private JDialog keysDialog;
    private JFrame frame;
    private final Consumer<String> onKeyActionRef;

    private TerminalViewer terminalViewer;
    private ActionLogPanel actionLogPanel;
    private ActionScriptPanel actionScriptPanel;
    private StatusBar statusBar;

    public JDialog getKeysDialog() {
        return keysDialog;
    }

    public void setKeysDialog(JDialog keysDialog) {
        this.keysDialog = keysDialog;
    }

    /**
     * @param terminalViewer   parent viewer; its frame is the dialog owner, also used for {@link TerminalViewer#error(String)}
     * @param actionLogPanel   receives a record entry for each keystroke
     * @param actionScriptPanel receives an equivalent script line for each keystroke
     * @param statusBar        receives the status update for each keystroke
     * @param onKeyActionRef   consumer invoked with the key label; performs the actual
     *                         send to the host
     */
    public KeysDialog(TerminalViewer terminalViewer, ActionLogPanel actionLogPanel, ActionScriptPanel actionScriptPanel, StatusBar statusBar, Consumer<String> onKeyActionRef) {
        this.terminalViewer = terminalViewer;
        // The frame is read once here. It owns the dialog and is the anchor for its position, so a
        // later frame replacement is not picked up.
        this.frame = terminalViewer.getFrame();
        this.actionLogPanel = actionLogPanel;
        this.actionScriptPanel = actionScriptPanel;
        this.statusBar = statusBar;
        this.onKeyActionRef = onKeyActionRef;
    }

    /**
     * Creates the keys dialog (if it does not exist yet) and displays it next
     * to the parent window. Subsequent calls bring the already-open dialog to
     * the front without recreating it.
     */
    public void showKeysWindow() {
        // HIDE_ON_CLOSE keeps a closed dialog displayable, so closing only hides it and this
        // branch shows it again. A new dialog is built only if it was disposed.
        if (keysDialog != null && keysDialog.isDisplayable()) {
            if (keysDialog.isVisible()) {
                keysDialog.toFront();
                return;
            } else {
                keysDialog.setVisible(true);
                keysDialog.toFront();
                return;
            }
        }

        keysDialog = new JDialog(frame, "Terminal Keys", false);

        keysDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Inherits the frame's icons only when it has some, so the dialog keeps its default icon
        // otherwise.
        List<Image> icons = frame.getIconImages();
        if (icons != null && !icons.isEmpty()) {
            keysDialog.setIconImages(icons);
        }

        JPanel keysPanel = createKeysPanel(onKeyActionRef);

        keysDialog.setContentPane(keysPanel);

        // pack is followed by an explicit size. The content panel's preferred height is 0, so the
        // real height comes from the 180x640 size and the 520 minimum.
        keysDialog.pack();
        keysDialog.setMinimumSize(new Dimension(180, 520));
        keysDialog.setSize(180, 640);

        // Places the dialog 8 px right of the frame's right edge, top-aligned. For example, a
        // frame at x=100 with width 800 puts the dialog at x=908. The position is not clamped to
        // the screen.
        int x = frame.getX() + frame.getWidth() + 8;
        int y = frame.getY();
        keysDialog.setLocation(x, y);

        keysDialog.setVisible(true);
    }

    /**
     * Builds the content panel containing the four keystroke groups
     * (Navigation / Edit / PF / PA).
     *
     * @param onKeyAction consumer invoked with the key label on each click
     * @return the assembled panel ready for use as a dialog content pane
     */
    public JPanel createKeysPanel(Consumer<String> onKeyAction) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)
        ));
        // The fixed preferred width is 160 and the height is 0, so pack does not size the dialog's
        // height.
        panel.setPreferredSize(new Dimension(160, 0));

        panel.add(sectionLabel("Navigation"));
        panel.add(keyButton("Enter", onKeyAction));
        panel.add(keyButton("Tab", onKeyAction));
        panel.add(keyButton("Home", onKeyAction));
        panel.add(keyButton("Backspace", onKeyAction));

        panel.add(Box.createVerticalStrut(6));

        panel.add(sectionLabel("Edit"));
        panel.add(keyButton("Clear", onKeyAction));
        panel.add(keyButton("Reset", onKeyAction));
        panel.add(keyButton("Delete Field", onKeyAction));
        panel.add(keyButton("Erase EOF", onKeyAction));
        panel.add(keyButton("Erase Input", onKeyAction));

        panel.add(Box.createVerticalStrut(8));
        panel.add(sectionLabel("PF Keys"));

        // Zero rows lets the grid add rows as needed: 24 keys in 3 columns gives 8 rows.
        JPanel pfGrid = new JPanel(new GridLayout(0, 3, 3, 3));
        // The labels "PF1".."PF24" are inserted verbatim into PFKey.<name> by scriptFormat, so
        // they must match those constant names.
        for (int i = 1; i <= 24; i++) {
            pfGrid.add(smallKeyButton("PF" + i, onKeyAction));
        }
        panel.add(pfGrid);

        panel.add(Box.createVerticalStrut(8));
        panel.add(sectionLabel("PA Keys"));

        JPanel paRow = new JPanel(new GridLayout(1, 3, 3, 3));
        paRow.add(smallKeyButton("PA1", onKeyAction));
        paRow.add(smallKeyButton("PA2", onKeyAction));
        paRow.add(smallKeyButton("PA3", onKeyAction));
        panel.add(paRow);

        // The glue takes up extra height so the groups stay packed at the top.
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Creates a full-width button for a non-PF/PA key.
     *
     * @param name       visible label of the button and key identifier
     * @param onKeyAction consumer invoked with the key label on each click
     * @return the configured button
     */
    private JButton keyButton(String name, Consumer<String> onKeyAction) {
        JButton btn = new JButton(name);
        btn.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The unbounded width lets BoxLayout stretch the button to the panel width, while the
        // height stays capped at 28.
        btn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        // The button is not focusable, so clicking it does not pull keyboard focus into the
        // dialog.
        btn.setFocusable(false);
        // The label is also the identifier passed to the consumer and matched by scriptFormat, so
        // renaming a button changes what is sent and recorded.
        btn.addActionListener(e -> fireKey(name, onKeyAction));
        return btn;
    }

    /**
     * Creates a compact button for a PF/PA key with a smaller font and small margins.
     *
     * @param name       label and key identifier (e.g. {@code "PF1"}, {@code "PA2"})
     * @param onKeyAction consumer invoked with the key label on each click
     * @return the configured button
     */
    private JButton smallKeyButton(String name, Consumer<String> onKeyAction) {
        JButton btn = new JButton(name);
        btn.setMargin(new Insets(2, 2, 2, 2));
        btn.setFont(new Font("SansSerif", Font.PLAIN, 10));
        btn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        btn.setFocusable(false);
        btn.addActionListener(e -> fireKey(name, onKeyAction));
        return btn;
    }

    /**
     * Executes a keystroke: updates the status bar, sends the key to the host,
     * records the action in the log and script panels. On failure, records the
     * error, updates the status bar and shows an error dialog.
     *
     * @param name       visible key label (also the key identifier)
     * @param onKeyAction consumer invoked with {@code name} to send the key to the host
     */
    private void fireKey(String name, Consumer<String> onKeyAction) {
        // The attempt is written to the status bar and log before sending, so it is recorded even
        // if the send throws.
        statusBar.setStatus("Key: " + name);
        actionLogPanel.recordAction("Control Key", "key='" + name + "'");

        try {
            // A script line is recorded only when accept returns normally. A failed key leaves no
            // script entry.
            onKeyAction.accept(name);
            statusBar.setStatus(name + " sent");
            actionLogPanel.recordAction("Control Key", "key='" + name + "'" + "; result='sent'");
            actionScriptPanel.recordScript(scriptFormat(name), "Key = " + name);
        } catch (Exception ex) {
            statusBar.setStatus("Error: " + ex.getMessage());
            actionLogPanel.recordAction("Control Key", "key='" + name + "'" + "; error='" + ex.getMessage() + "'");
            terminalViewer.error(ex.getMessage());
        }
    }

    /**
     * Returns the equivalent API call for the given key.
     *
     * <p>PF keys produce {@code emulator.pressPF(PFKey.<name>);} and PA keys
     * produce {@code emulator.pressPA(PAKey.<name>);}. The remaining keys map
     * directly to {@code emulator.<name>();} calls.
     *
     * @param name visible label of the key (e.g. {@code "PF1"}, {@code "Enter"})
     * @return the equivalent Java script line, or an empty string if the key is unknown
     */
    private String scriptFormat(String name) {
        // The PF test comes before PA and uses contains, not startsWith, so any label containing
        // "PF" maps to pressPF. The remaining keys match case-insensitively.
        if (name.contains("PF"))
            return "emulator.pressPF(PFKey.{1});".replace("{1}", name);
        else if (name.contains("PA"))
            return "emulator.pressPA(PAKey.{1});".replace("{1}", name);
        else if (name.equalsIgnoreCase("enter"))
            return "emulator.enter();";
        else if (name.equalsIgnoreCase("tab"))
            return "emulator.tab();";
        else if (name.equalsIgnoreCase("home"))
            return "emulator.home();";
        else if (name.equalsIgnoreCase("backspace"))
            return "emulator.backspace();";
        else if (name.equalsIgnoreCase("clear"))
            return "emulator.clear();";
        else if (name.equalsIgnoreCase("reset"))
            return "emulator.reset();";
        else if (name.equalsIgnoreCase("delete field"))
            return "emulator.deleteField();";
        else if (name.equalsIgnoreCase("erase eof"))
            return "emulator.eraseEOF();";
        else if (name.equalsIgnoreCase("erase input"))
            return "emulator.eraseInput();";

        // An unknown label yields an empty string, which recordScript writes as a blank line.
        return "";
    }

}
