/*
 * Runs headless emulators against one stub host that is started once for the class. Each test gets
 * its own connect and disconnect, so every test runs its own s3270 process from the host's first
 * screen. The tests cover typing by label in all four directions, reading back through the
 * matching getters, the host's echo after Enter, position lookups, and the failures for missing
 * labels, s3270 errors and a closed session.
 */
package io.github.zenlelia.terminus3270;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zenlelia.terminus3270.components.CursorPosition;
import io.github.zenlelia.terminus3270.enums.EmulatorMode;
import io.github.zenlelia.terminus3270.exceptions.S3270EmulatorException;

import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Headless, against stubs/FakeHost.java and the real s3270.
 */
class S3270EmulatorTest {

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
    void connect() {
        emulator = new S3270Emulator(host.host, EmulatorMode.HEADLESS_MODE);
        emulator.connect();
    }

    @AfterEach
    void disconnect() {
        emulator.disconnect();
    }

    @Test
    void recordedScriptTypesByLabelPressesEnterAndReadsTheAnswer() {
        emulator.sendTextByLabel("User:", "ibmuser");
        emulator.enter();
        // After Enter, the stub's answer is read from row 22, column 3, where it echoes the
        // submitted fields.
        assertEquals("ENTER User=ibmuser", emulator.getText(new CursorPosition(22, 3), 30).trim());
    }

    @Test
    void eachDirectionSendsToAndReadsFromItsField() {
        emulator.sendTextByLabel("Account:", "acc1", 0, 0);
        // The offsets select the field left of the label, below it, and above it, matching the
        // Left, Below and Above directions.
        emulator.sendTextByLabel("Remember me", "X", 0, -1);
        emulator.sendTextByLabel("Department", "sales", 1, 0);
        emulator.sendTextByLabel("Phone", "555", -1, 0);

        assertEquals("acc1", emulator.getTextFromField("Account:", 12));
        // A length of 3 reads the three cells just before the label, which hold the typed X.
        assertEquals("X", emulator.getTextBeforeField("Remember me", 3));
        assertEquals("sales", emulator.getTextBelowField("Department", 20, 1));
        assertEquals("555", emulator.getTextAboveField("Phone", 20, 1));
        emulator.enter();
        assertEquals("ENTER Account=acc1 Remember=X Department=sales Phone=555",
                emulator.getText(new CursorPosition(22, 3), 60).trim());
    }

    @Test
    void positionsOfATextAndOfTheFieldAfterALabel() {
        assertEquals(Optional.of(new CursorPosition(4, 3)), emulator.getPositionStartField(emulator.getScreen(), "User:"));
        // The field after "User:" begins at (4,10), past the label at (4,3) and the field's
        // attribute cell.
        assertEquals(Optional.of(new CursorPosition(4, 10)), emulator.getPositionField(emulator.getScreen(), "User:"));
        // A text or label not on the screen gives empty here instead of raising.
        assertTrue(emulator.getPositionStartField(emulator.getScreen(), "Nope:").isEmpty());
        assertTrue(emulator.getPositionField(emulator.getScreen(), "Nope:").isEmpty());
    }

    @Test
    void missingLabelsS3270ErrorsAndAClosedSessionRaise() {
        assertEquals("Field 'Nope:' not found in screen.",
                assertThrows(S3270EmulatorException.class, () -> emulator.sendTextByLabel("Nope:", "x")).getMessage());
        assertThrows(S3270EmulatorException.class, () -> emulator.getTextFromField("Nope:", 5));
        // Typing on the title, a protected position.
        assertTrue(assertThrows(S3270EmulatorException.class, () -> emulator.moveAndSendString(1, 23, "x"))
                .getMessage().contains("Keyboard locked"));
        // Nulls the process, so the next key fails with "Not connected"; the @AfterEach disconnect
        // then does nothing more.
        emulator.disconnect();
        assertThrows(S3270EmulatorException.class, () -> emulator.enter());
    }
}
