/*
 * Names the two emulator modes, headless and viewer, as plain constants.
 */
package io.github.zenlelia.terminus3270.enums;

public enum EmulatorMode {
    HEADLESS_MODE,
    VIEWER_MODE
}
