/*
 * Drives the Terminal Viewer the way a user does, through its Swing components. Components are
 * found by their text or by the label in front of them, among all showing windows. click posts
 * doClick to the event thread and then drains the queue twice, and answerDialog polls for the
 * modal JOptionPane the click opened. Each test connects a VIEWER_MODE emulator and opens the
 * Commands dialog first. The checks are made on the framed screen and on the log and script areas.
 * Pause tests run pause on a pool thread so the test thread stays free to click Continue or Abort
 * Session.
 */
package io.github.zenlelia.terminus3270;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zenlelia.terminus3270.enums.EmulatorMode;
import io.github.zenlelia.terminus3270.exceptions.S3270EmulatorException;
import io.github.zenlelia.terminus3270.exceptions.SessionAbortedException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Terminal Viewer, driven through its buttons, with the emulator built as main
 * builds it, against stubs/FakeHost.java and the real s3270. Needs a display (xvfb-run).
 */
class TerminalViewerTest {

    /**
     * Text prefixes that tell the three text areas apart: the actions log, the generated script,
     * and the framed screen, which starts with its top-left box corner.
     */
    private static final String LOG = "=== Terminal actions log ===", SCRIPT = "// ======== Script", SCREEN = "┌";

    private static FakeHostProcess host;
    private S3270Emulator emulator;

    @BeforeAll
    static void startHost() throws Exception {
        host = new FakeHostProcess();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @BeforeEach
    void open() throws Exception {
        emulator = new S3270Emulator(host.host, EmulatorMode.VIEWER_MODE);
        emulator.connect();
        // Opens the Commands dialog so its fields, the Direction combo and its buttons are among
        // the showing windows.
        click("Commands");
    }

    @AfterEach
    void close() throws Exception {
        emulator.disconnect();
        // Lets the events queued by closing the viewer run before the next test searches the
        // windows.
        flush();
    }

    @Test
    void showsTheHostScreenFramed() {
        // Each screen row is drawn inside a frame, so the title line begins with the left border
        // character.
        assertTrue(area(SCREEN).contains("│                       FAKE3270 v2.1 - SIMULADOR MAINFRAME"));
    }

    @Test
    void everyKeyActsOnTheSessionAndAFailureIsShown() throws Exception {
        click("Keys");
        List<String> keys = new ArrayList<>(List.of("Enter", "Tab", "Home", "Backspace", "Clear", "Reset",
                "Delete Field", "Erase EOF", "Erase Input"));
        for (int i = 1; i <= 24; i++) {
            keys.add("PF" + i);
        }
        keys.addAll(List.of("PA1", "PA2", "PA3"));
        for (String key : keys) {
            click(key);
            // Each key click must log that it was sent before the next key is pressed.
            assertTrue(area(LOG).contains("key='" + key + "'; result='sent'"), key);
        }
        // The stub echoes the last key, PA3, on the screen.
        assertTrue(area(SCREEN).contains("PA3"));
        assertTrue(area(SCRIPT).contains("emulator.pressPF(PFKey.PF24);\n"));
        assertTrue(area(SCRIPT).contains("emulator.deleteField();\n"));

        // Typing on the protected title locks the keyboard, so the next key clicked through the
        // viewer fails with s3270's error.
        assertThrows(S3270EmulatorException.class, () -> emulator.moveAndSendString(1, 23, "x"));
        click("Erase EOF");
        // The viewer shows s3270's error text in a dialog, and the test closes it with OK.
        assertEquals("Keyboard locked", answerDialog(JOptionPane.OK_OPTION));
        assertTrue(area(LOG).contains("key='Erase EOF'; error='Keyboard locked'"));
    }

    @Test
    void copiesTheScreenToTheClipboard() throws Exception {
        click("Copy Text Screen (Clipboard)");
        // The clipboard holds exactly the framed screen text.
        assertEquals(area(SCREEN), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        assertTrue(area(LOG).contains("Copy Text | screenCopied=true"));
    }

    @Test
    void copiesTheSelectionToLabelAndValueAndWarnsWithoutOne() throws Exception {
        click("Copy Selected To Field (Label)");
        // Without a selection the viewer warns instead of copying.
        assertEquals("Select text in Screen", answerDialog(JOptionPane.OK_OPTION));
        JTextArea screen = areas().stream().filter(a -> a.getText().startsWith(SCREEN)).findFirst().orElseThrow();
        // Selects the 8 characters of "Account:" in the screen area, on the event thread.
        int start = screen.getText().indexOf("Account:");
        SwingUtilities.invokeAndWait(() -> screen.select(start, start + 8));
        click("Copy Selected To Field (Label)");
        click("Copy Selected To Field (Value)");
        assertEquals("Account:", field("Field (Label):").getText());
        assertEquals("Account:", field("Field (Value):").getText());
        assertTrue(area(LOG).contains("text='Account:' from screen to Text"));
    }

    @Test
    void sendsTextAtTheCursorAndWarnsWhenEmpty() throws Exception {
        click("Send Text");
        // An empty Field (Value) only shows a warning dialog.
        assertEquals("Informe o Text (text).", answerDialog(JOptionPane.OK_OPTION));
        set("Field (Value):", "ibmuser");
        click("Send Text");
        // The typed text lands at the cursor and is read back from the User: field.
        assertEquals("ibmuser", emulator.getTextFromField("User:", 16));
        assertTrue(area(SCRIPT).contains("emulator.sendString(\"ibmuser\");"));
    }

    @Test
    void sendsTextByFieldInEachDirectionAndWarnsWithoutALabel() throws Exception {
        click("Send Text By Field (Label)");
        assertEquals("Informe o Field (label).", answerDialog(JOptionPane.OK_OPTION));
        sendByField("User:", "ibmuser", "Right Field");
        sendByField("Remember me", "X", "Left Field");
        sendByField("Phone", "555", "Above Field");
        sendByField("Department", "sales", "Below Field");
        click("Keys");
        click("Enter");
        // Enter makes the stub echo all four fields on the screen, proving each direction reached
        // its own field.
        assertTrue(area(SCREEN).contains("ENTER User=ibmuser Remember=X Department=sales Phone=555"));
        assertTrue(area(SCRIPT).contains("emulator.sendTextByLabel(\"Remember me\",\"X\", 0, -1);"));
    }

    @Test
    void sendsTextByPositionAndWarnsOnABadNumber() throws Exception {
        set("Row:", "6");
        set("Col:", "13");
        set("Field (Value):", "acc1");
        click("Send Text By Position");
        // (6,13) is the first position of the field after "Account:", so the text is read back
        // from there.
        assertEquals("acc1", emulator.getTextFromField("Account:", 12));
        assertTrue(area(SCRIPT).contains("emulator.moveAndSendString(6,13,\"acc1\");"));
        set("Row:", "0");
        click("Send Text By Position");
        // A row of 0 is rejected with a dialog, since positions are 1-based.
        assertEquals("Row deve ser um número positivo.", answerDialog(JOptionPane.OK_OPTION));
    }

    @Test
    void getsTextInEachDirection() throws Exception {
        // The fields are filled directly through the emulator, so only the viewer's Get Text path
        // is under test.
        emulator.sendTextByLabel("User:", "ibmuser");
        emulator.sendTextByLabel("Remember me", "X", 0, -1);
        emulator.sendTextByLabel("Department", "sales", 1, 0);
        emulator.sendTextByLabel("Phone", "555", -1, 0);
        assertEquals("ibmuser", getText("User:", "20", "Right Field"));
        assertEquals("X", getText("Remember me", "3", "Left Field"));
        assertEquals("sales", getText("Department", "20", "Below Field"));
        assertEquals("555", getText("Phone", "20", "Above Field"));
        assertTrue(area(SCRIPT).contains("emulator.getTextAboveField(\"Phone\", 20, 1);"));
    }

    @Test
    void getsThePositionOfATextAndShowsWhenItIsNotFound() throws Exception {
        set("Field (Value):", "Remember me");
        click("Get Position");
        // Get Position fills Row and Col with the text's position and Size with its length:
        // "Remember me" has 11 characters.
        assertEquals(List.of("8", "6", "Remember me", "11"),
                List.of(field("Row:").getText(), field("Col:").getText(), field("Field (Value):").getText(), field("Size:").getText()));
        assertTrue(area(SCRIPT).contains("emulator.getPositionStartField(getScreen(), \"Remember me\");"));
        set("Field (Value):", "Nowhere");
        click("Get Position");
        assertEquals("Field 'Nowhere' not found in screen.", answerDialog(JOptionPane.OK_OPTION));
    }

    @Test
    void getsThePositionAfterAField() throws Exception {
        set("Field (Label):", "User:");
        click("Get Position After Field");
        // Same position as getPositionField returns for "User:": past the label and the field
        // attribute.
        assertEquals("4,10", field("Row:").getText() + "," + field("Col:").getText());
        assertTrue(area(LOG).contains("field='User:'; position='row=4, col=10'"));
    }

    @Test
    void getsTextFromAPosition() throws Exception {
        set("Row:", "1");
        set("Col:", "23");
        set("Size:", "8");
        click("Get Text From Position");
        // Row 1, column 23, size 8 covers the start of the title.
        assertEquals("FAKE3270", field("Field (Value):").getText());
        assertTrue(area(SCRIPT).contains("String text = emulator.getText(new CursorPosition(1,23), 8);"));
    }

    @Test
    void clearsTheFields() throws Exception {
        set("Field (Label):", "User:");
        set("Size:", "5");
        set("Row:", "1");
        set("Col:", "1");
        // The button's label is matched exactly as the viewer shows it.
        click("Clear Field`s");
        // After clearing, Size goes back to 20 and the other fields are empty.
        assertEquals(List.of("", "", "20", "", ""), Arrays.stream(new String[]{"Field (Label):", "Field (Value):", "Size:", "Row:", "Col:"})
                .map(label -> field(label).getText()).toList());
        // With Row and Col empty, both position buttons are disabled.
        assertFalse(button("Send Text By Position").isEnabled() || button("Get Text From Position").isEnabled());
    }

    @Test
    void continueResumesAPausedScript() throws Exception {
        CompletableFuture<Void> paused = pauseScript();
        click("Continue");
        // Fails if Continue has not released pause within 5 s.
        paused.get(5, TimeUnit.SECONDS);
        assertTrue(area(LOG).contains("Continue | button=Continue"));
    }

    @Test
    void abortSessionEndsItClosesTheWindowAndAbortsThePausedScript() throws Exception {
        CompletableFuture<Void> paused = pauseScript();
        click("Abort Session");
        // Abort Session asks for confirmation; YES goes on with the abort.
        assertEquals("Encerrar a sessão e fechar o viewer?", answerDialog(JOptionPane.YES_OPTION));
        ExecutionException aborted = assertThrows(ExecutionException.class, () -> paused.get(5, TimeUnit.SECONDS));
        // The paused script's future fails with SessionAbortedException.
        assertInstanceOf(SessionAbortedException.class, aborted.getCause());
        // Every later action raises too, because aborted stays set.
        assertThrows(SessionAbortedException.class, emulator::enter);
        flush();
        // The viewer's windows are no longer showing, so no buttons are found.
        assertTrue(all(JButton.class).isEmpty());
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private CompletableFuture<Void> pauseScript() throws Exception {
        // pause runs on a pool thread so the test can click. The poll waits up to 100 × 50 ms = 5
        // s for Continue to become enabled, which pause does only after setting paused.
        CompletableFuture<Void> paused = CompletableFuture.runAsync(emulator::pause);
        for (int i = 0; i < 100 && !button("Continue").isEnabled(); i++) {
            Thread.sleep(50);
        }
        return paused;
    }

    private void sendByField(String label, String text, String direction) throws Exception {
        set("Field (Value):", text);
        // The label and direction are set only after the value, so one command click sends all
        // three.
        command("Send Text By Field (Label)", label, direction);
    }

    private String getText(String label, String size, String direction) throws Exception {
        set("Size:", size);
        command("Get Text", label, direction);
        // Get Text writes its result into Field (Value).
        return field("Field (Value):").getText();
    }

    /** Fills Field (Label) and Direction, then clicks the command. */
    private void command(String button, String label, String direction) throws Exception {
        set("Field (Label):", label);
        // The combo is the component right after the "Direction:" label; setting it goes through
        // the event thread.
        SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) next("Direction:")).setSelectedItem(direction));
        click(button);
    }

    private static void click(String text) throws Exception {
        // Drains earlier events first so the button found reflects the current window state.
        flush();
        JButton button = button(text);
        // invokeLater rather than invokeAndWait, because a click that opens a modal dialog would
        // not return until the dialog closed, while the test has to answer it. doClick(0) clicks
        // without a pressed delay.
        SwingUtilities.invokeLater(() -> button.doClick(0));
        flush();
    }

    /** Answers the modal dialog that the last click opened and returns its message. */
    private static String answerDialog(int option) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Takes the first showing JOptionPane. Setting its value closes the dialog, and the
            // test returns its message.
            for (JOptionPane pane : all(JOptionPane.class)) {
                SwingUtilities.invokeAndWait(() -> pane.setValue(option));
                flush();
                return String.valueOf(pane.getMessage());
            }
            Thread.sleep(50);
        }
        // No dialog appeared within 100 × 50 ms = 5 s.
        throw new AssertionError("no dialog");
    }

    /** Waits for the queued events, and for those that they queue in turn (updateScreen). */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void set(String label, String text) throws Exception {
        // Text is set on the event thread, like every other component change here.
        SwingUtilities.invokeAndWait(() -> field(label).setText(text));
    }

    private static JTextField field(String label) {
        return (JTextField) next(label);
    }

    /** The Commands dialog's input that follows its label. */
    private static Component next(String label) {
        // Relies on each input directly following its label in the same parent container; the
        // first label with the exact text wins.
        JLabel found = all(JLabel.class).stream().filter(l -> label.equals(l.getText())).findFirst().orElseThrow();
        List<Component> siblings = Arrays.asList(found.getParent().getComponents());
        return siblings.get(siblings.indexOf(found) + 1);
    }

    private static JButton button(String text) {
        // Matches the button text exactly; orElseThrow fails the test when no showing button has
        // it.
        return all(JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static List<JTextArea> areas() {
        return all(JTextArea.class);
    }

    private static String area(String start) {
        // The first area whose text starts with the prefix.
        return areas().stream().map(JTextArea::getText).filter(t -> t.startsWith(start)).findFirst().orElseThrow();
    }

    private static <T> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Only showing windows count, so closed or hidden viewer windows are ignored.
            if (window.isShowing()) {
                collect(window, type, found);
            }
        }
        return found;
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        // Depth-first: a matching container is listed before its children.
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, found);
            }
        }
    }
}
