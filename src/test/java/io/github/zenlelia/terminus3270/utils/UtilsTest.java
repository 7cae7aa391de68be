/*
 * Checks that Utils.frameText draws a border sized to the widest line, expands a tab, keeps an
 * empty trailing line as a row, and frames null as one empty row.
 */
package io.github.zenlelia.terminus3270.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void frameTextPadsToTheWidestLineExpandsTabsKeepsTrailingLineAndFramesNull() {
        assertEquals("┌───────┐\n│ ab    │\n│ cdefg │\n└───────┘", Utils.frameText("ab\ncdefg"));
        assertEquals("┌───────┐\n│     x │\n│       │\n└───────┘", Utils.frameText("\tx\n"));
        assertEquals("┌──┐\n│  │\n└──┘", Utils.frameText(null));
    }
}
