/*
 * Builds a non-modal Swing side window of terminal commands and turns each button click into a
 * call on one of the callbacks handed to the constructor. The constructor creates every widget.
 * showCommandsWindow builds the dialog and its layout on first use and reuses it afterwards.
 * actionPerformed reads the input fields and calls the matching callback. It then writes results
 * back into the fields, updates the status bar and the action log, and records an equivalent
 * script line in the script panel. The Row and Col fields are shared state: Get Position and Get
 * Position After Field fill them, and that enables Get Text From Position and Send Text By
 * Position.
 */
package io.github.zenlelia.terminus3270.viewer.ui;

import io.github.zenlelia.terminus3270.viewer.TerminalViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class is a Commands panel, It has all the commands to be executed on the screen. It is a side panel that is closed by
 * default. The commands are added to the panel and are executed when the respective button is clicked.
 */
public class CommandsDialog extends UIComponents implements ActionListener {

    /**
     * Null until showCommandsWindow first runs; after that the same dialog is shown again rather
     * than rebuilt, as long as it stays displayable.
     */
    private JDialog commandsDialog;

    public JDialog getCommandsDialog() {
        return commandsDialog;
    }

    public void setCommandsDialog(JDialog commandsDialog) {
        this.commandsDialog = commandsDialog;
    }

    /**
     * Every button is created once in the constructor with this object as its listener, and
     * actionPerformed tells them apart only by event source.
     */
    private final JButton copySelectedToFieldButton;
    private final JButton copySelectedToTextButton;
    private final JButton copyButton;
    private final JButton sendTextOnlyButton;
    private final JButton sendTextByFieldButton;
    private final JButton sendTextByPositionButton;
    private final JButton getPositionButton;
    private final JButton getPositionAfterFieldButton;
    private final JButton getTextButton;
    private final JButton getTextByPositionButton;
    private final JButton clearFieldsButton;

    /**
     * Label text to look for on the screen; Send Text By Field, Get Text and Get Position After
     * Field read it trimmed.
     */
    private final JTextField  fieldLabel;

    /**
     * Serves as both input and output: it holds the text to send and the text Get Position
     * searches for, and Get Position, Get Text and Get Text From Position overwrite it with their
     * result.
     */
    private final JTextField  fieldValue;

    /**
     * The selected item is passed as is to the callbacks and compared with exact literals in
     * actionPerformed, so the item texts and those comparisons must stay identical.
     */
    private final JComboBox<String> directionCombo;

    /**
     * Starts at 20 and Clear resets it to 20; Get Position overwrites it with the length of the
     * searched text.
     */
    private final JTextField sizeField;
    /**
     * Row and Col share one document listener, and the two position-based buttons are enabled only
     * while both hold non-blank text.
     */
    private final JTextField rowField;
    private final JTextField colField;
    private TerminalViewer terminalViewer;
    private ActionLogPanel actionLogPanel;
    private ActionScriptPanel actionScriptPanel;

    private StatusBar statusBar;

    private ScreenPanel screenPanel;

    /**
     * These callbacks do the actual terminal work while this class only gathers inputs and reports
     * results; anything they throw is caught in actionPerformed and shown as an error.
     */
    private TriConsumer<String, String, String> onSendText;
    private Consumer<String> onSendTextOnly;
    private Function<String, String> onGetCursor;
    private Function<String, String> onGetPositionAfterField;
    /**
     * onGetText takes label, size and direction; onGetTextByCursor takes row, column and size.
     */
    private TriFunction<String, Integer, String, String> onGetText;
    private TriFunction<Integer, Integer, Integer, String> onGetTextByCursor;
    private TriConsumer<Integer, Integer, String> onSendTextByPosition;
    private JFrame frame;
    /**
     * Preferred width of the content panel; pack uses it, but the explicit setSize in
     * showCommandsWindow decides the final dialog width of 260.
     */
    private static final int PANEL_WIDTH = 220;

    public CommandsDialog(TerminalViewer terminalViewer, StatusBar statusBar, ActionLogPanel actionLogPanel, ActionScriptPanel actionScriptPanel, ScreenPanel screenPanel,
            TriConsumer<String, String, String> onSendText,
            Consumer<String> onSendTextOnly,
            Function<String, String> onGetCursor,
            Function<String, String> onGetPositionAfterField,
            TriFunction<String, Integer, String, String> onGetText,
            TriFunction<Integer, Integer, Integer, String> onGetTextByCursor,
            TriConsumer<Integer, Integer, String> onSendTextByPosition) {
        // Only stores collaborators and builds widgets; neither the dialog nor its layout exists
        // until showCommandsWindow is called. The owner frame is read from the viewer once, here.
        this.terminalViewer = terminalViewer;
        this.frame = terminalViewer.getFrame();
        this.actionLogPanel = actionLogPanel;
        this.actionScriptPanel = actionScriptPanel;
        this.statusBar = statusBar;
        this.screenPanel = screenPanel;

        this.onSendText = onSendText;
        this.onSendTextOnly = onSendTextOnly;
        this.onGetCursor = onGetCursor;
        this.onGetPositionAfterField = onGetPositionAfterField;
        this.onGetText = onGetText;
        this.onGetTextByCursor = onGetTextByCursor;
        this.onSendTextByPosition = onSendTextByPosition;
        
        copySelectedToFieldButton = createButton("Copy Selected To Field (Label)");
        copySelectedToFieldButton.setToolTipText("Copy text selected from screen to Field");
        copySelectedToFieldButton.addActionListener(this);
        copySelectedToTextButton = createButton("Copy Selected To Field (Value)");
        copySelectedToTextButton.setToolTipText("Copy text selected from screen to Text");
        copySelectedToTextButton.addActionListener(this);
        copyButton = createButton("Copy Text Screen (Clipboard)");
        copyButton.setToolTipText("Copy text from screen to the system clipboard");
        copyButton.addActionListener(this);

        sendTextOnlyButton = createButton("Send Text");
        sendTextOnlyButton.setToolTipText("Send Text Only in Default Cursor Position");
        sendTextOnlyButton.addActionListener(this);
        sendTextByFieldButton = createButton("Send Text By Field (Label)");
        sendTextByFieldButton.setToolTipText("Send text to the terminal; specify the Field: and the Text: - Ex: Field: User:  Text: ibmuser");
        sendTextByFieldButton.addActionListener(this);
        getPositionButton = createButton("Get Position");
        getPositionButton.setToolTipText("Retrieves the position—starting row and column—of the text. Enter the text in the Field: input; the result will show the Row: and Col:.");
        getPositionButton.addActionListener(this);
        getTextButton = createButton("Get Text");
        getTextButton.setToolTipText("Retrieves text from a field; please specify the Field: and Size:");
        getTextButton.addActionListener(this);

        getTextByPositionButton = createButton("Get Text From Position");
        getTextByPositionButton.setToolTipText("Retrieves text based on Row:, Col:, and Size:; use after Get Position.");
        // Starts disabled because Row and Col start empty; updatePositionDependentButtons enables
        // it once both hold text.
        getTextByPositionButton.setEnabled(false);
        getTextByPositionButton.addActionListener(this);

        getPositionAfterFieldButton = createButton("Get Position After Field");
        getPositionAfterFieldButton.setToolTipText("Posição após o label (getPositionField). Preenche Row: e Col:.");
        getPositionAfterFieldButton.addActionListener(this);

        sendTextByPositionButton = createButton("Send Text By Position");
        sendTextByPositionButton.setToolTipText("Envia Text em Row:/Col: via moveAndSendString. Use após Get Position After Field.");
        // Disabled for the same reason as Get Text From Position, and enabled by the same check.
        sendTextByPositionButton.setEnabled(false);
        sendTextByPositionButton.addActionListener(this);

        clearFieldsButton = createButton("Clear Field`s");
        clearFieldsButton.setToolTipText("Clear Fields: Field, Text, Row, Col and Size reset value 20");
        clearFieldsButton.addActionListener(this);

        fieldLabel = new JTextField(20);
        fieldLabel.setToolTipText("Label do campo (ex: User:)");

        fieldValue = new JTextField(20);
        fieldValue.setToolTipText("Texto a enviar (Send Text) ou resultado dos Gets");

        // The first item, Right Field, is selected by default.
        directionCombo = new JComboBox<>(new String[]{"Right Field", "Left Field", "Above Field", "Below Field"});
        directionCombo.setPreferredSize(new Dimension(120, 20));

        sizeField = new JTextField(4);
        sizeField.setText("20");
        sizeField.setToolTipText("Tamanho para Get Text / Get Text By Cursor");

        rowField = new JTextField(4);
        rowField.setToolTipText("Linha (preenchida por Get Cursor)");
        colField = new JTextField(4);
        colField.setToolTipText("Coluna (preenchida por Get Cursor)");

        // Document events also fire for programmatic setText calls, so Clear, Get Position and Get
        // Position After Field keep the two position buttons in step without extra code.
        DocumentListener coordListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updatePositionDependentButtons(); }
            @Override public void removeUpdate(DocumentEvent e) { updatePositionDependentButtons(); }
            @Override public void changedUpdate(DocumentEvent e) { updatePositionDependentButtons(); }
        };
        rowField.getDocument().addDocumentListener(coordListener);
        colField.getDocument().addDocumentListener(coordListener);
    }

    /** Opens or focuses the non-blocking Commands side panel window. */
    public void showCommandsWindow() {
        // A dialog that was only hidden is still displayable, so it is shown again and brought to
        // the front with its field contents intact instead of being rebuilt.
        if (commandsDialog != null && commandsDialog.isDisplayable()) {
            if (commandsDialog.isVisible()) {
                commandsDialog.toFront();
            } else {
                commandsDialog.setVisible(true);
                commandsDialog.toFront();
            }
            return;
        }

        // Non-modal, so the terminal window stays usable while the commands window is open.
        // HIDE_ON_CLOSE keeps the dialog displayable, so the next call takes the reuse branch
        // above.
        commandsDialog = new JDialog(frame, "Terminal Commands", false);
        commandsDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Gives the dialog the same icons as the main frame when the frame has any.
        List<Image> icons = frame.getIconImages();
        if (icons != null && !icons.isEmpty()) {
            commandsDialog.setIconImages(icons);
        }

        JPanel commandsPanel = createCommandsPanel();

        commandsDialog.setContentPane(commandsPanel);

        // pack runs first so the components are laid out, then the size is forced to 260 by 700
        // with a 260 by 520 floor on resizing.
        commandsDialog.pack();
        commandsDialog.setMinimumSize(new Dimension(260, 520));
        commandsDialog.setSize(260, 700);
        // Places the dialog just left of the frame with an 8 pixel gap (268 = 260 + 8). Clamping
        // at 0 means a frame at x=100 gets the dialog at x=0, overlapping it.
        int x = Math.max(0, frame.getX() - 268);
        int y = frame.getY();
        commandsDialog.setLocation(x, y);

        commandsDialog.setVisible(true);
    }

    // Create the Commands panel with the fields and buttons
    private JPanel createCommandsPanel() {

        // Vertical stack with a 1 pixel gray line on the left and 6 pixels of padding on every
        // side.
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        panel.setPreferredSize(new Dimension(PANEL_WIDTH, 0));

        JComponent title = sectionLabel("Terminal Commands");
        // BoxLayout lines children up by their alignmentX, so every child here is set to
        // LEFT_ALIGNMENT; mixing alignments would shift rows sideways.
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(title);

        addCommandField(panel, "Field (Label):", fieldLabel);
        addCommandField(panel, "Field (Value):", fieldValue);
        addCommandField(panel, "Direction:", directionCombo);
        addCommandField(panel, "Size:", sizeField, 50);
        addCommandField(panel, "Row:", rowField, 50);
        addCommandField(panel, "Col:", colField, 50);

        panel.add(Box.createVerticalStrut(6));

        // This list alone decides the on-screen order of the buttons, which differs from the order
        // they are created in; a button left out of it never appears.
        for (JButton btn : List.of(copyButton, copySelectedToFieldButton, copySelectedToTextButton,
                sendTextOnlyButton, sendTextByFieldButton, sendTextByPositionButton,
                getTextButton, getPositionButton, getPositionAfterFieldButton,
                getTextByPositionButton, clearFieldsButton)) {
            addCommandButton(panel, btn);
        }

        // Glue absorbs spare height so the fields and buttons stay packed at the top when the
        // dialog is taller than they need.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Adds a label above the component. A positive fieldWidth pins preferred, minimum and maximum
     * size to that width at the natural height; otherwise only the maximum is set, so the
     * component stretches across but never taller than its preferred height.
     */
    private void addCommandField(JPanel panel, String labelText, JComponent field, int fieldWidth) {
        JLabel label = new JLabel(labelText);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(label);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        int height = field.getPreferredSize().height;
        if (fieldWidth > 0) {
            Dimension size = new Dimension(fieldWidth, height);
            field.setPreferredSize(size);
            field.setMinimumSize(size);
            field.setMaximumSize(size);
        } else {
            field.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        }
        panel.add(field);
        panel.add(Box.createVerticalStrut(3));
    }

    /**
     * Passes -1 to choose the full-width stretching branch.
     */
    private void addCommandField(JPanel panel, String labelText, JComponent field) {
        addCommandField(panel, labelText, field, -1);
    }

    /**
     * Buttons stretch to the panel width but keep the height of BTN_SIZE, inherited from
     * UIComponents, followed by a 4 pixel gap.
     */
    private void addCommandButton(JPanel panel, JButton button) {
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, BTN_SIZE.height));
        panel.add(button);
        panel.add(Box.createVerticalStrut(4));
    }

    private void updatePositionDependentButtons() {
        // Whitespace-only text counts as empty. The check is not numeric: parsePositiveInt
        // validates the values when a position button is clicked.
        boolean ok = !rowField.getText().trim().isEmpty() && !colField.getText().trim().isEmpty();
        getTextByPositionButton.setEnabled(ok);
        sendTextByPositionButton.setEnabled(ok);
    }

    /**
     * Each branch follows the same steps: validate inputs, set status, log, call the callback,
     * write results back and record a script line. An exception jumps to catch, so no script line
     * is recorded for a failed call.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource().equals(copyButton)) {
            // Captures the screen text and copies it to the clipboard
            final String screenText = screenPanel.getAreaScreen().getText();
            final java.awt.datatransfer.Clipboard clip =
                    java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
            // No clipboard owner is given, so nothing is told when another application replaces
            // the contents.
            clip.setContents(new java.awt.datatransfer.StringSelection(screenText), null);
            actionLogPanel.recordAction("Copy Text",
                    "screenCopied=true; chars=" + screenText.length());

            // The recorded snippet is fixed text; it does not depend on what was on the screen.
            String str = "ScreenContent screenContent = emulator.getScreen();\n"
                    + "System.out.println(screenContent.getContent());";

            String comment = "Return Screen Text, other option: emulator.asciiScreen();";

            statusBar.setStatus("Screen copied to clipboard");
            actionScriptPanel.recordScript(str, comment);
        } else if (e.getSource().equals(copySelectedToFieldButton)) {
            // getSelectedText returns null when nothing is selected; the Label field is then left
            // unchanged and a warning is shown.
            String selectedText = screenPanel.getAreaScreen().getSelectedText();
            if (selectedText != null) {
                fieldLabel.setText(selectedText);
                actionLogPanel.recordAction("Copy Text", "text='" + selectedText + "' from screen to Field;'");
                statusBar.setStatus("Text copied '" + selectedText + "' from screen to Field");
            } else {
                terminalViewer.warn("Select text in Screen");
            }
        } else if (e.getSource().equals(copySelectedToTextButton)) {
            // Same as the branch above, except the selection goes into the Value field.
            String selectedText = screenPanel.getAreaScreen().getSelectedText();
            if (selectedText != null) {
                fieldValue.setText(selectedText);
                actionLogPanel.recordAction("Copy Text", "text='" + selectedText + "' from screen to Text;'");
                statusBar.setStatus("Text copied '" + selectedText + "' from screen to Text");
            } else {
                terminalViewer.warn("Select text in Screen");
            }
        } else if (e.getSource().equals(sendTextOnlyButton)) {
            // The text is not trimmed, so only an empty field is rejected; a field holding just
            // spaces is sent as typed.
            String text = fieldValue.getText();
            if (text.isEmpty()) {
                terminalViewer.warn("Informe o Text (text).");
                return;
            }
            try {
                // Status and log entries are written before the callback, so an attempt is logged
                // even when the callback throws; the catch then overwrites the status with the
                // error.
                statusBar.setStatus("Sending Text '" + text + "'");
                actionLogPanel.recordAction("Send Text",
                        "text='" + text + "';'");
                onSendTextOnly.accept(text);
                statusBar.setStatus("Text sent to '" + text + "'");
                // The value is escaped before being put into the literal; for example, text a"b
                // records emulator.sendString("a\"b");.
                String str = ("emulator.sendString(\"{1}\");".replace("{1}", escape(text)));
                String comment = "Sending Text '" + text + "'";
                actionScriptPanel.recordScript(str, comment);
            } catch (Exception ex) {
                statusBar.setStatus("Error: " + ex.getMessage());
                terminalViewer.error(ex.getMessage());
            }
        } else if (e.getSource().equals(sendTextByFieldButton)) {
            // The label is trimmed and must not be empty, but the text is neither trimmed nor
            // required, so an empty string can be sent.
            String field = fieldLabel.getText().trim();
            String text = fieldValue.getText();
            String direction = (String) directionCombo.getSelectedItem();

            if (field.isEmpty()) {
                terminalViewer.warn("Informe o Field (label).");
                return;
            }
            try {
                statusBar.setStatus("Sending to '" + field + "' (" + direction + ")...");
                actionLogPanel.recordAction("Send Text",
                        "field='" + field + "'; text='" + text + "'; direction='" + direction + "'");
                onSendText.accept(field, text, direction);
                statusBar.setStatus("Text sent to '" + field + "'");

                String str = "";
                String comment = "";
                // The direction picks the offset arguments of the recorded call: Right uses the
                // two-argument form, Left adds 0, -1, Above -1, 0 and Below 1, 0. If nothing
                // matches, an empty line is recorded.
                if (direction.equals("Right Field")) {
                    str = ("emulator.sendTextByLabel(\"{1}\",\"{2}\");".replace("{1}", escape(field)).replace("{2}", escape(text)));
                    comment = "Sending Text '" + text + "'";
                } else if (direction.equals("Left Field")) {
                    str = ("emulator.sendTextByLabel(\"{1}\",\"{2}\", 0, -1);".replace("{1}", escape(field)).replace("{2}", escape(text)));
                    comment = "Sending Text '" + text + "'";
                } else if (direction.equals("Above Field")) {
                    str = ("emulator.sendTextByLabel(\"{1}\",\"{2}\", -1, 0);".replace("{1}", escape(field)).replace("{2}", escape(text)));
                    comment = "Sending Text '" + text + "'";
                } else if (direction.equals("Below Field")) {
                    str = ("emulator.sendTextByLabel(\"{1}\",\"{2}\", 1, 0);".replace("{1}", escape(field)).replace("{2}", escape(text)));
                    comment = "Sending Text '" + text + "'";
                }
                actionScriptPanel.recordScript(str, comment);
            } catch (Exception ex) {
                statusBar.setStatus("Error: " + ex.getMessage());
                terminalViewer.error(ex.getMessage());
            }
        } else if (e.getSource().equals(getPositionButton)) {
            // Get Position searches for the trimmed text of the Value field, not the Label field.
            String field = fieldValue.getText().trim();
            if (field.isEmpty()) {
                terminalViewer.warn("Informe o Field (texto a localizar), ex: FAKE3270 v2.1 - SIMULADOR MAINFRAME");
                return;
            }
            try {
                statusBar.setStatus("Getting start position of '" + field + "'...");
                actionLogPanel.recordAction("Get Position", "field='" + field + "'");
                String result = onGetCursor.apply(field);
                // Expects a "row, col" reply; the split tolerates spaces around the comma, so "5 ,
                // 12" gives "5" and "12", and any further parts are ignored. Fewer than two parts
                // throws into the catch below.
                String[] parts = result.split("\\s*,\\s*");
                if (parts.length < 2) {
                    throw new IllegalArgumentException("Resposta de posição inválida: '" + result + "'");
                }
                String row = parts[0].trim();
                String col = parts[1].trim();
                // Row and Col are filled before the numbers are parsed, so a non-numeric reply
                // still leaves them filled (and the position buttons enabled) when parseInt
                // throws.
                rowField.setText(row);
                colField.setText(col);
                updatePositionDependentButtons();

                // The read length equals the searched text, so searching "LOGON" reads 5
                // characters from the found position, covering exactly the matched span.
                int fieldSize = field.length();

                int rowInt = Integer.parseInt(row);
                int colInt = Integer.parseInt(col);

                String textAtPosition = onGetTextByCursor.apply(rowInt, colInt, fieldSize);

                // A null read falls back to the searched text; either way the Value field is
                // overwritten and Size is set to the searched length.
                String text = textAtPosition == null ? field : textAtPosition;
                fieldValue.setText(text);
                sizeField.setText(String.valueOf(fieldSize));

                statusBar.setStatus("Position → Row: " + row + "  Col: " + col + "  Size: " + fieldSize);
                actionLogPanel.recordAction("Get Position",
                        "field='" + field + "'; startPosition='row=" + row + ", col=" + col + "'; text='"
                                + text + "'; size=" + fieldSize);
                // The search text is escaped into the recorded getPositionStartField call,
                // followed by an empty-check block.
                String str = ("Optional<CursorPosition> posOpt = emulator.getPositionStartField(getScreen(), \"{1}\");\n".replace("{1}", escape(field)))
                        + "if (posOpt.isEmpty()) {\n    throw new S3270EmulatorException(\"Field '\" + fieldLabel + \"' not found in screen.\");\n}\nCursorPosition pos = posOpt.get();";
                String comment = "Get Position Start Field";
                actionScriptPanel.recordScript(str, comment);
            } catch (Exception ex) {
                statusBar.setStatus("Error: " + ex.getMessage());
                terminalViewer.error(ex.getMessage());
            }

        } else if (e.getSource().equals(getTextButton)) {
            String field = fieldLabel.getText().trim();
            // Size is validated before the label is checked, so one click with a bad size and an
            // empty label shows two warnings.
            Integer size = parsePositiveInt(sizeField.getText().trim(), "Size");
            String direction = (String) directionCombo.getSelectedItem();

            if (field.isEmpty()) {
                terminalViewer.warn("Informe o Field (label).");
                return;
            }
            if (size == null) return;

            try {
                statusBar.setStatus("Reading field '" + field + "' (" + direction + ") size=" + size + "...");
                actionLogPanel.recordAction("Get Text",
                        "field='" + field + "'; size=" + size + "; direction='" + direction + "'");
                // The callback result replaces the Value field and is also logged a second time
                // together with the inputs.
                String text = onGetText.apply(field, size, direction);
                fieldValue.setText(text);
                statusBar.setStatus("Get Text → \"" + text + "\"");
                actionLogPanel.recordAction("Get Text",
                        "field='" + field + "'; size=" + size + "; direction='" + direction + "'; result='" + text + "'");

                String str = "";
                String comment = "";
                // Direction picks the recorded method: Right uses getTextFromField, Left
                // getTextBeforeField, and Above and Below their own methods with an extra argument
                // of 1.
                if (direction.equals("Right Field")) {
                    str = "emulator.getTextFromField(\"{1}\",{2});".replace("{1}", escape(field)).replace("{2}", size.toString());
                    comment = "Get Text From Field";
                } else if (direction.equals("Left Field")) {
                    str = "emulator.getTextBeforeField(\"{1}\", {2});".replace("{1}", escape(field)).replace("{2}", size.toString());
                    comment = "Get Text Before Field";
                } else if (direction.equals("Above Field")) {
                    str = "emulator.getTextAboveField(\"{1}\", {2}, 1);".replace("{1}", escape(field)).replace("{2}", size.toString());
                    comment = "Get Text Above Field";
                } else if (direction.equals("Below Field")) {
                    str = "emulator.getTextBelowField(\"{1}\", {2}, 1);".replace("{1}", escape(field)).replace("{2}", size.toString());
                    comment = "Get Text Below Field";
                }
                actionScriptPanel.recordScript(str, comment);
            } catch (Exception ex) {
                statusBar.setStatus("Error: " + ex.getMessage());
                terminalViewer.error(ex.getMessage());
            }

        } else if (e.getSource().equals(getTextByPositionButton)) {
            // Each value is checked on its own, so every invalid one shows its own warning before
            // the single early return below.
            Integer row = parsePositiveInt(rowField.getText().trim(), "Row");
            Integer col = parsePositiveInt(colField.getText().trim(), "Col");
            Integer size = parsePositiveInt(sizeField.getText().trim(), "Size");

            if (row == null || col == null || size == null) return;

            try {
                statusBar.setStatus("Reading at (" + row + "," + col + ") size=" + size + "...");
                actionLogPanel.recordAction("Get Text By Position",
                        "row=" + row + "; col=" + col + "; size=" + size);
                // Reads size characters starting at the given row and column and puts them in the
                // Value field.
                String text = onGetTextByCursor.apply(row, col, size);
                fieldValue.setText(text);
                statusBar.setStatus("Get Text By Position → \"" + text + "\"");
                actionLogPanel.recordAction("Get Text By Position",
                        "row=" + row + "; col=" + col + "; size=" + size + "; result='" + text + "'");
                // Row, column and size are plain integers, so the recorded line needs no escaping.
                String str = "String text = emulator.getText(new CursorPosition(" + row + "," + col + "), " + size + ");";
                String comment = "Get Text By Position row=" + row + "; col=" + col + "; size=" + size + "; result='" + text + "'";
                actionScriptPanel.recordScript(str, comment);
            } catch (Exception ex) {
                statusBar.setStatus("Error: " + ex.getMessage());
                terminalViewer.error(ex.getMessage());
            }

        } else if (e.getSource().equals(getPositionAfterFieldButton)) {
            String field = fieldLabel.getText().trim();
            if (field.isEmpty()) {
                terminalViewer.warn("Informe o Field (label), ex: Username:");
                return;
            }
            try {
                statusBar.setStatus("Getting position after field '" + field + "'...");
                actionLogPanel.recordAction("Get Position After Field", "field='" + field + "'");
                // Parses the reply the same way as Get Position, but leaves the Value and Size
                // fields alone and only fills Row and Col.
                String result = onGetPositionAfterField.apply(field);
                String[] parts = result.split("\\s*,\\s*");
                if (parts.length < 2) {
                    throw new IllegalArgumentException("Resposta de posição inválida: '" + result + "'");
                }
                String row = parts[0].trim();
                String col = parts[1].trim();
                rowField.setText(row);
                colField.setText(col);
                updatePositionDependentButtons();

                statusBar.setStatus("Position After Field → Row: " + row + "  Col: " + col);
                actionLogPanel.recordAction("Get Position After Field",
                        "field='" + field + "'; position='row=" + row + ", col=" + col + "'");
                String str = ("Optional<CursorPosition> posOpt = emulator.getPositionField(getScreen(), \"{1}\");\n".replace("{1}", escape(field)))
                        + "if (posOpt.isEmpty()) {\n    throw new S3270EmulatorException(\"Field '\" + fieldLabel + \"' not found in screen.\");\n}\nCursorPosition pos = posOpt.get();";
                // An empty comment is recorded with this script line.
                String comment = "";
                actionScriptPanel.recordScript(str, comment);
            } catch (Exception ex) {
                statusBar.setStatus("Error: " + ex.getMessage());
                terminalViewer.error(ex.getMessage());
            }

        } else if (e.getSource().equals(sendTextByPositionButton)) {
            // Only Row and Col are validated; the text may be empty and is sent untrimmed.
            Integer row = parsePositiveInt(rowField.getText().trim(), "Row");
            Integer col = parsePositiveInt(colField.getText().trim(), "Col");
            String textToSend = fieldValue.getText();
            if (row == null || col == null) return;
            try {
                statusBar.setStatus("Sending text at (" + row + "," + col + ")...");
                actionLogPanel.recordAction("Send Text By Position",
                        "row=" + row + "; col=" + col + "; text='" + textToSend + "'");
                onSendTextByPosition.accept(row, col, textToSend);
                statusBar.setStatus("Text sent at Row: " + row + "  Col: " + col);
                actionLogPanel.recordAction("Send Text By Position",
                        "row=" + row + "; col=" + col + "; text='" + textToSend + "'; result='sent'");
                // For row 3, column 10 and text abc this records
                // emulator.moveAndSendString(3,10,"abc");.
                String str = "emulator.moveAndSendString(" + row + "," + col + ",\"" + escape(textToSend) + "\");" ;
                String comment = "Send Text By Position row=" + row + "; col=" + col + "; text='" + textToSend + "'";
                actionScriptPanel.recordScript(str, comment);
            } catch (Exception ex) {
                statusBar.setStatus("Error: " + ex.getMessage());
                terminalViewer.error(ex.getMessage());
            }

        } else if (e.getSource().equals(clearFieldsButton)) {
            // Direction and the logs are left alone. Blanking Row and Col fires the document
            // listener, which disables the two position buttons again.
            fieldLabel.setText("");
            fieldValue.setText("");
            sizeField.setText("20");
            rowField.setText("");
            colField.setText("");
        }
    }
    
    /**
     * Returns null after showing a warning for any input that is not a positive int. Empty text,
     * letters, values beyond int range, zero and negatives all end in the same warning, because n
     * <= 0 is turned into a NumberFormatException. Callers treat null as "stop", and they trim the
     * text before calling.
     */
    private Integer parsePositiveInt(String value, String name) {
        try {
            int n = Integer.parseInt(value);
            if (n <= 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException ex) {
            terminalViewer.warn(name + " deve ser um número positivo.");
            return null;
        }
    }

    /**
     * Escapes backslashes and double quotes, so the value stands as written inside a string
     * literal of the recorded script.
     */
    private static String escape(String value) {
        // Backslashes must be doubled before quotes are escaped, otherwise the backslash added for
        // each quote would be doubled too; for example C:\x"y becomes C:\\x\"y.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
