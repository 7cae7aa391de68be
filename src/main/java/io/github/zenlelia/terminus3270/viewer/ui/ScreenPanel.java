package io.github.zenlelia.terminus3270.viewer.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextArea;

/**
 * Main screen panel of the viewer.
 *
 * <p>Takes the form of a 28x84 character {@link JTextArea}, with black
 * background, cyan text and a monospaced font, which mimics the 3270 terminal screen.
 * The font is chosen based on the operating system: {@code Consolas} on Windows and
 * {@code Monospaced} on other platforms. Editing is disabled, but the
 * area stays focusable.
 */
public class ScreenPanel {

    private static final String FONT_TYPE_LINUX = "Monospaced";

    private static final String FONT_TYPE_WINDOWS = "Consolas";

    private final JTextArea areaScreen;

    public ScreenPanel() {
        // Any os.name containing "win" selects Consolas. Every other platform uses the logical
        // Monospaced font.
        String osName = System.getProperty("os.name").toLowerCase();
        String fontType = osName.contains("win") ? FONT_TYPE_WINDOWS : FONT_TYPE_LINUX;

        // The 28 rows by 84 columns set the area's preferred size from the font metrics, so the
        // font must be set before layout.
        areaScreen = new JTextArea(28, 84);
        areaScreen.setFont(new Font(fontType, Font.PLAIN, 12));
        // The area is read-only but stays focusable, so its text can still be selected and copied
        // and it can receive key events.
        areaScreen.setEditable(false);
        areaScreen.setFocusable(true);
        areaScreen.setBackground(Color.BLACK);
        areaScreen.setForeground(Color.CYAN);
    }

    public JTextArea getAreaScreen() {
        return areaScreen;
    }

}
