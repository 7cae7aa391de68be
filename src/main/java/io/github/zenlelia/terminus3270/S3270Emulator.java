/*
 * Runs s3270 as a child process and talks to it one action at a time. Every key and typing method
 * goes through act, which calls execute for each action and then refreshes the viewer with a fresh
 * Ascii() screen. execute writes one line, reads the reply up to ok, and keeps columns current
 * from the status line. address and position use that width to convert between 1-based positions
 * and buffer addresses. Label lookups combine the screen text, scanned by getPositionStartField,
 * with the field map that fieldStarts builds from ReadBuffer. connect must run first; after
 * disconnect or abort every action raises.
 */
package io.github.zenlelia.terminus3270;

import io.github.zenlelia.terminus3270.components.CursorPosition;
import io.github.zenlelia.terminus3270.components.ScreenContent;
import io.github.zenlelia.terminus3270.enums.EmulatorMode;
import io.github.zenlelia.terminus3270.enums.PAKey;
import io.github.zenlelia.terminus3270.enums.PFKey;
import io.github.zenlelia.terminus3270.exceptions.S3270EmulatorException;
import io.github.zenlelia.terminus3270.exceptions.SessionAbortedException;
import io.github.zenlelia.terminus3270.interfaces.IScreenContent;
import io.github.zenlelia.terminus3270.viewer.TerminalViewer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Drives an IBM 3270 session through s3270, started as a child process and spoken to through its
 * script protocol: one action a line on stdin; a reply of data lines, a status line and ok/error.
 *
 * <p>Positions are 1-based. A label is found by its first occurrence on the screen, row by row.
 * In VIEWER_MODE, connect() opens the Terminal Viewer, whose buttons call this emulator's methods.
 */
public class S3270Emulator implements IScreenContent {

    /** Seconds that connect() waits for the host to show an input field. */
    private static final int CONNECT_TIMEOUT = 30;
    /**
     * Shared by pause and execute, so both abort paths raise SessionAbortedException with the same
     * message.
     */
    private static final String ABORTED = "Session aborted.";

    private final String host;
    private final EmulatorMode mode;
    /**
     * A single instance that getScreen overwrites on every read, so any caller holding it sees it
     * change; getScreenContent returns whatever was read last.
     */
    private final ScreenContent screenContent = new ScreenContent();

    /**
     * Null before connect and after disconnect; execute uses that null to refuse actions with "Not
     * connected".
     */
    private Process process;
    private BufferedWriter toS3270;
    private BufferedReader fromS3270;
    /**
     * Starts at 80 and is replaced by the eighth status field on every reply that has one; address
     * and position depend on it, so a stale width shifts every computed position.
     */
    private int columns = 80;

    /**
     * Set only in VIEWER_MODE and cleared by disconnect; act refreshes the screen only while it is
     * set.
     */
    private TerminalViewer viewer;
    /**
     * Volatile because abort sets it from a viewer callback while another thread may be blocked in
     * pause or running execute.
     */
    private volatile boolean aborted;
    /**
     * Guarded by pauseLock: pause sets it, resume clears it, and the wait loop in pause watches
     * it.
     */
    private boolean paused;
    private final Object pauseLock = new Object();

    /**
     * Opens the viewer on the host given as the first argument (e.g. {@code localhost:3270}) and
     * ends once Continue or Abort Session is clicked.
     */
    public static void main(String[] args) {
        S3270Emulator emulator = new S3270Emulator(args[0], EmulatorMode.VIEWER_MODE);
        emulator.connect();
        try {
            // Blocks until Continue is clicked; on Abort Session the session is already
            // disconnected by abort, so main simply returns.
            emulator.pause();
        } catch (SessionAbortedException e) {
            return;
        }
        emulator.disconnect();
    }

    /**
     * @param host the 3270 host as s3270 takes it, e.g. {@code localhost:3270}
     * @param mode HEADLESS_MODE opens no window
     */
    public S3270Emulator(String host, EmulatorMode mode) {
        this.host = host;
        this.mode = mode;
    }

    /**
     * Starts s3270, connects it to the host and waits until the host shows an input field. In
     * VIEWER_MODE it then shows the Terminal Viewer on the current screen.
     */
    public void connect() {
        try {
            // s3270's stderr goes to this process's console, so its own messages stay visible;
            // only stdout carries the script replies.
            process = new ProcessBuilder("s3270").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            throw new S3270EmulatorException("Cannot start s3270: " + e.getMessage(), e);
        }
        toS3270 = process.outputWriter();
        fromS3270 = process.inputReader();
        // Connect and Wait go through execute, so an error reply, such as an unreachable host or
        // no input field within CONNECT_TIMEOUT seconds, raises S3270EmulatorException with
        // s3270's message.
        execute("Connect(" + host + ")");
        execute("Wait(" + CONNECT_TIMEOUT + ",InputField)");
        if (mode == EmulatorMode.VIEWER_MODE) {
            // The callbacks are passed in the constructor's order: Continue, send by field, send
            // at cursor, position of a text, position after a field, get text by field, get text
            // at a position, send at a position, key, abort.
            viewer = new TerminalViewer(this::resume,
                    (label, text, direction) -> {
                        // Direction strings map to offsets: Left Field to (0,-1), Above Field to
                        // (-1,0), Below Field to (1,0); anything else, such as Right Field, uses
                        // the field right after the label.
                        switch (direction) {
                            case "Left Field" -> sendTextByLabel(label, text, 0, -1);
                            case "Above Field" -> sendTextByLabel(label, text, -1, 0);
                            case "Below Field" -> sendTextByLabel(label, text, 1, 0);
                            default -> sendTextByLabel(label, text);
                        }
                    },
                    this::sendString,
                    text -> answer(getPositionStartField(getScreen(), text), text),
                    label -> answer(getPositionField(getScreen(), label), label),
                    (label, size, direction) -> switch (direction) {
                        case "Left Field" -> getTextBeforeField(label, size);
                        case "Above Field" -> getTextAboveField(label, size, 1);
                        case "Below Field" -> getTextBelowField(label, size, 1);
                        default -> getTextFromField(label, size);
                    },
                    (row, col, size) -> getText(new CursorPosition(row, col), size),
                    this::moveAndSendString,
                    this::pressKey,
                    this::abort);
            viewer.show();
            // The first screen is fetched after show, because act refreshes the viewer only after
            // actions.
            viewer.updateScreen(asciiScreen());
        }
    }

    /**
     * Quits s3270, ends the child process and closes the viewer.
     */
    public void disconnect() {
        if (process != null) {
            try {
                // Quit is written directly rather than through execute, because abort sets aborted
                // before calling disconnect, and execute would then throw instead of sending.
                toS3270.write("Quit()");
                toS3270.newLine();
                toS3270.close();
                // Waits at most 5 s for s3270 to exit; destroy below ends it whether or not it
                // has.
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (IOException e) {
                // s3270 has already ended
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process.destroy();
            // With process null, a second disconnect leaves the process alone and later actions
            // raise "Not connected".
            process = null;
        }
        if (viewer != null) {
            viewer.close();
            viewer = null;
        }
    }

    /**
     * In VIEWER_MODE, enables Continue and waits until it is clicked; Abort Session raises
     * SessionAbortedException here. In HEADLESS_MODE it returns at once.
     */
    public void pause() {
        // Fails at once when the session was already aborted, before any waiting.
        if (aborted) {
            throw new SessionAbortedException(ABORTED);
        }
        // Copied locally because abort, on another thread, calls disconnect and nulls viewer; the
        // copy keeps the setContinueEnabled(false) call below working.
        TerminalViewer shown = viewer;
        if (shown == null) {
            return;
        }
        synchronized (pauseLock) {
            // Set before Continue is enabled, so an early click is not lost.
            paused = true;
            shown.setContinueEnabled(true);
            // The loop guards against spurious wakeups and also ends when abort sets aborted,
            // since abort calls resume after setting it.
            while (paused && !aborted) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        shown.setContinueEnabled(false);
        if (aborted) {
            throw new SessionAbortedException(ABORTED);
        }
    }

    /** Continue: the paused script goes on. */
    private void resume() {
        synchronized (pauseLock) {
            paused = false;
            // notifyAll wakes the thread waiting in pause, which rechecks paused and aborted.
            pauseLock.notifyAll();
        }
    }

    /** Abort Session: ends the session and closes the viewer; the paused script gets SessionAbortedException. */
    private void abort() {
        // Set first so that a concurrent execute that fails on the closing pipes raises
        // SessionAbortedException instead of S3270EmulatorException.
        aborted = true;
        disconnect();
        // Wakes a paused script, which then sees aborted and throws.
        resume();
    }

    /** A Keys dialog label to its key method. */
    private void pressKey(String label) {
        if (label.startsWith("PF")) {
            // valueOf maps the label to the constant by name, e.g. "PF24" to PFKey.PF24, which
            // pressPF sends as PF(24); a PF or PA label with no matching constant raises
            // IllegalArgumentException.
            pressPF(PFKey.valueOf(label));
        } else if (label.startsWith("PA")) {
            pressPA(PAKey.valueOf(label));
        } else {
            switch (label) {
                case "Enter" -> enter();
                case "Tab" -> tab();
                case "Home" -> home();
                case "Backspace" -> backspace();
                case "Clear" -> clear();
                case "Reset" -> reset();
                case "Delete Field" -> deleteField();
                case "Erase EOF" -> eraseEOF();
                case "Erase Input" -> eraseInput();
                default -> throw new S3270EmulatorException("Unknown key: " + label);
            }
        }
    }

    /** A position as the viewer reads it, "row,col". */
    private static String answer(Optional<CursorPosition> position, String label) {
        // An empty position raises the same "not found in screen" exception as the other label
        // lookups.
        CursorPosition found = position.orElseThrow(() -> notFound(label));
        return found.row() + "," + found.col();
    }

    // ── Keys ──────────────────────────────────────────────────────────────

    public void enter() { act("Enter()"); }

    public void tab() { act("Tab()"); }

    public void home() { act("Home()"); }

    public void backspace() { act("BackSpace()"); }

    public void clear() { act("Clear()"); }

    public void reset() { act("Reset()"); }

    public void deleteField() { act("DeleteField()"); }

    public void eraseEOF() { act("EraseEOF()"); }

    public void eraseInput() { act("EraseInput()"); }

    /**
     * The key number is the ordinal plus one, so it depends on PFKey's declaration order: PF1 has
     * ordinal 0 and sends PF(1).
     */
    public void pressPF(PFKey key) { act("PF(" + (key.ordinal() + 1) + ")"); }

    /**
     * Same rule as pressPF: PA3 has ordinal 2 and sends PA(3).
     */
    public void pressPA(PAKey key) { act("PA(" + (key.ordinal() + 1) + ")"); }

    // ── Text ──────────────────────────────────────────────────────────────

    /** Types the text at the cursor. */
    public void sendString(String text) {
        act(string(text));
    }

    /** Moves the cursor to (row, col) and types the text there. */
    public void moveAndSendString(int row, int col, String text) {
        // Both actions go through one act call, so the viewer refreshes once, after the text is
        // typed.
        act("MoveCursor1(" + row + "," + col + ")", string(text));
    }

    /** Types the text into the input field right after the label. */
    public void sendTextByLabel(String label, String text) {
        sendTextByLabel(label, text, 0, 0);
    }

    /**
     * Types the text from the first position of the input field that the offsets point at:
     * (0,-1) the one just left of the label; (-1,0) / (1,0) the one on the row above / below that
     * covers the label's first column; (0,0) the one right after the label.
     */
    public void sendTextByLabel(String label, String text, int rowOffset, int colOffset) {
        // Reads a fresh screen on every call, so the label is looked up on the current host
        // screen.
        CursorPosition target = inputField(getScreen(), label, rowOffset, colOffset)
                .orElseThrow(() -> notFound(label));
        moveAndSendString(target.row(), target.col(), text);
    }

    // ── Reading ───────────────────────────────────────────────────────────

    /** Reads the screen into this emulator's ScreenContent and returns it. */
    public ScreenContent getScreen() {
        // s3270 returns one data line per row; joining them with "\n" gives the row-per-line text
        // that getPositionStartField splits again.
        screenContent.setContent(String.join("\n", execute("Ascii()")));
        return screenContent;
    }

    /** Reads the screen and returns its text, one line a row. */
    public String asciiScreen() {
        return getScreen().getContent();
    }

    @Override
    public ScreenContent getScreenContent() {
        // Reads nothing from s3270; it returns the screen from the last getScreen call.
        return screenContent;
    }

    /** The length characters from the position on. */
    public String getText(CursorPosition position, int length) {
        // Ascii1 takes a 1-based row and column; its data lines are joined without separators.
        return String.join("", execute("Ascii1(" + position.row() + "," + position.col() + "," + length + ")"));
    }

    /** The text from the first position of the input field right after the label, trimmed. */
    public String getTextFromField(String label, int length) {
        return getText(inputField(getScreen(), label, 0, 0).orElseThrow(() -> notFound(label)), length).trim();
    }

    /** The length characters that end just before the label, trimmed. */
    public String getTextBeforeField(String label, int length) {
        // Starts reading length cells before the label's buffer address. For example, with 80
        // columns and "Remember me" at (8,6), the address is 565; a length of 3 starts at 562,
        // which is (8,3), and covers columns 3 to 5.
        return getText(position(address(findLabel(label)) - length), length).trim();
    }

    /** The text from the label's column, rows rows up, trimmed. */
    public String getTextAboveField(String label, int length, int rows) {
        return getTextBelowField(label, length, -rows);
    }

    /** The text from the label's column, rows rows down, trimmed. */
    public String getTextBelowField(String label, int length, int rows) {
        CursorPosition at = findLabel(label);
        // Only the row moves; the column stays the label's first column.
        return getText(new CursorPosition(at.row() + rows, at.col()), length).trim();
    }

    // ── Positions ─────────────────────────────────────────────────────────

    /** Where the text's first character is on the screen; empty when it is not there. */
    public Optional<CursorPosition> getPositionStartField(ScreenContent screen, String text) {
        // The -1 limit keeps trailing empty rows, so row numbers match the screen. A text that
        // spans two rows is never found. For example, "User:" at index 2 of the fourth line gives
        // (4,3).
        String[] rows = screen.getContent().split("\n", -1);
        for (int row = 0; row < rows.length; row++) {
            int col = rows[row].indexOf(text);
            if (col >= 0) {
                return Optional.of(new CursorPosition(row + 1, col + 1));
            }
        }
        return Optional.empty();
    }

    /** The first position of the input field after the label; empty when there is none. */
    public Optional<CursorPosition> getPositionField(ScreenContent screen, String label) {
        return inputField(screen, label, 0, 0);
    }

    // ── s3270 ─────────────────────────────────────────────────────────────

    private CursorPosition findLabel(String label) {
        return getPositionStartField(getScreen(), label).orElseThrow(() -> notFound(label));
    }

    private static S3270EmulatorException notFound(String label) {
        return new S3270EmulatorException("Field '" + label + "' not found in screen.");
    }

    /** The first position of the input field that the label's offsets point at (see sendTextByLabel). */
    private Optional<CursorPosition> inputField(ScreenContent screen, String label, int rowOffset, int colOffset) {
        Optional<CursorPosition> found = getPositionStartField(screen, label);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        int[] fieldStart = fieldStarts();
        // at is the label's 0-based buffer address, e.g. (4,3) with 80 columns is 242.
        int at = address(found.get());
        int start = -1;
        if (rowOffset != 0) {
            // Selects the cell that many rows away, e.g. one row up is at minus columns.
            // fieldStart returns the start of the field covering that cell, so typing starts there
            // even when the field begins left of the label's column. A cell outside the buffer
            // gives -1, which yields empty.
            int covered = at + rowOffset * columns + colOffset;
            start = covered >= 0 && covered < fieldStart.length ? fieldStart[covered] : -1;
        } else if (colOffset < 0) {
            // Walks left from the cell before the label to the first cell inside an input field
            // and takes that field's start.
            for (int a = at - 1; a >= 0 && start < 0; a--) {
                start = fieldStart[a];
            }
        } else {
            // Scans from the cell after the label for the first address where a field begins
            // exactly. For example, "User:" at address 242 starts the scan at 247; if an input
            // field's attribute is at 248, its start 249 becomes (4,10).
            for (int a = at + label.length(); a < fieldStart.length && start < 0; a++) {
                start = fieldStart[a] == a ? a : -1;
            }
        }
        return start < 0 ? Optional.empty() : Optional.of(position(start));
    }

    /** For each buffer address, the first address of the input field that covers it, or -1. */
    private int[] fieldStarts() {
        // ReadBuffer(Ascii) returns whitespace-separated cells, one per buffer address, so the
        // array index is the buffer address; an attribute cell starts with "SF(".
        String[] cells = String.join(" ", execute("ReadBuffer(Ascii)")).trim().split("\\s+");
        int[] starts = new int[cells.length];
        int start = -1;
        // The second pass gives the positions before the first attribute to the field that wraps
        // around from the end of the screen.
        for (int pass = 0; pass < 2; pass++) {
            for (int a = 0; a < cells.length; a++) {
                if (cells[a].startsWith("SF(")) {
                    // Reads the two hex digits after c0= as the field attribute. When bit 0x20 is
                    // clear, the following cells belong to a field starting at the next address,
                    // which wraps to 0 after the last cell; otherwise they map to -1.
                    int attribute = Integer.parseInt(cells[a].replaceAll(".*c0=(\\p{XDigit}{2}).*", "$1"), 16);
                    start = (attribute & 0x20) == 0 ? (a + 1) % cells.length : -1;
                    // The attribute cell itself belongs to no field. Toy example: with cells x, SF
                    // (0x20 set), y, SF (0x20 clear), z, w, the first pass gives -1,-1,-1,-1,4,4.
                    // The second pass starts with start still 4, so x at address 0 also maps to 4.
                    // With no SF cell at all, every entry stays -1.
                    starts[a] = -1;
                } else {
                    starts[a] = start;
                }
            }
        }
        return starts;
    }

    private int address(CursorPosition position) {
        // 1-based (row, col) to a 0-based address, e.g. (4,10) with 80 columns is 3*80+9 = 249;
        // position is the inverse.
        return (position.row() - 1) * columns + position.col() - 1;
    }

    private CursorPosition position(int address) {
        return new CursorPosition(address / columns + 1, address % columns + 1);
    }

    private static String string(String text) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again, e.g. a"b becomes String("a\"b").
        return "String(\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
    }

    /** Runs the actions that change the session, then shows the new screen in the viewer. */
    private void act(String... actions) {
        for (String action : actions) {
            execute(action);
        }
        if (viewer != null) {
            // The refresh costs one more Ascii() round trip after each act.
            viewer.updateScreen(asciiScreen());
        }
    }

    /**
     * Sends one action and returns its data lines. An error reply, an s3270 that has ended or a
     * session that is not connected raises S3270EmulatorException with s3270's message.
     */
    private synchronized List<String> execute(String action) {
        // Checked before process, so after abort the caller gets SessionAbortedException rather
        // than "Not connected".
        if (aborted) {
            throw new SessionAbortedException(ABORTED);
        }
        if (process == null) {
            throw new S3270EmulatorException("Not connected");
        }
        List<String> data = new ArrayList<>();
        String status = "";
        try {
            toS3270.write(action);
            toS3270.newLine();
            toS3270.flush();
            // The reply ends with ok or error; the one non-data line before it is the status line,
            // and a null read means s3270's stdout has closed.
            for (String line = fromS3270.readLine(); !"ok".equals(line); line = fromS3270.readLine()) {
                if (line == null) {
                    throw new IOException("s3270 has ended");
                } else if (line.equals("error")) {
                    // error ends the reply, so nothing of it is left unread; the message is the
                    // data lines, e.g. one containing "Keyboard locked".
                    throw new S3270EmulatorException(String.join("\n", data));
                } else if (line.startsWith("data:")) {
                    // Drops the "data: " prefix; Math.min turns a bare "data:" line of 5
                    // characters into an empty string.
                    data.add(line.substring(Math.min(6, line.length())));
                } else {
                    status = line;
                }
            }
        } catch (IOException e) {
            // A pipe that fails during abort is reported as an aborted session rather than an
            // emulator error.
            throw aborted ? new SessionAbortedException(ABORTED, e) : new S3270EmulatorException(e.getMessage(), e);
        }
        // Status fields: keyboard, formatting, protection, connection (C(host) or N), mode,
        // model, rows, columns, cursor row, cursor column, window id, time.
        String[] fields = status.split(" ");
        // Status lines with fewer than 8 fields, including the empty default when none came, skip
        // the connection check and leave columns unchanged.
        if (fields.length > 7) {
            // An ok reply whose connection field is N still raises, so actions on a dropped host
            // connection fail.
            if (fields[3].equals("N")) {
                throw new S3270EmulatorException("Not connected");
            }
            // E.g. an eighth field of 132 makes address(2,1) equal 132 from then on.
            columns = Integer.parseInt(fields[7]);
        }
        return data;
    }
}
