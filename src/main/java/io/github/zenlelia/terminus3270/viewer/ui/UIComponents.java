package io.github.zenlelia.terminus3270.viewer.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Base class with shared UI helpers for the viewer components.
 *
 * <p>Provides a timestamp formatter, a uniform button size, a bold section label
 * factory and a button factory. Also declares the functional interfaces
 * {@link TriConsumer} and {@link TriFunction} for three-argument callbacks.
 */
public abstract class UIComponents {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance is shared by every
     * subclass. HH means 24-hour time.
     */
    protected static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * This is only the preferred size for createButton. Layouts that honour maximum sizes may
     * still stretch or shrink the button.
     */
    protected static final Dimension BTN_SIZE = new Dimension(158, 30);

    /**
     * Creates a centered bold label with small vertical padding.
     * Suitable for group headers (e.g. "Navigation", "Edit").
     *
     * @param text section title
     * @return configured {@link JLabel}
     */
    protected JLabel sectionLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("SansSerif", Font.BOLD, 11));
        // Centered alignment matches keyButton, so headers line up with the buttons in a Y_AXIS
        // BoxLayout.
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        // 2 px above and 4 px below separate a header from the group it introduces.
        label.setBorder(BorderFactory.createEmptyBorder(2, 0, 4, 0));
        return label;
    }

    /**
     * Creates a button with a preferred fixed size ({@link #BTN_SIZE}) and
     * keyboard focus disabled.
     *
     * @param text label shown on the button
     * @return configured {@link JButton}
     */
    protected JButton createButton(String text) {
        JButton btn = new JButton(text);
        btn.setPreferredSize(BTN_SIZE);
        // Focus is disabled, like the key buttons, so clicks leave keyboard focus where it was.
        btn.setFocusable(false);
        return btn;
    }

    /**
     * Functional interface with 3 arguments; mirrors {@link java.util.function.BiConsumer}
     * but with one extra argument.
     *
     * @param <T> type of the first argument
     * @param <U> type of the second argument
     * @param <V> type of the third argument
     */
    @FunctionalInterface
    public interface TriConsumer<T, U, V> {

        /**
         * This is public and nested, so classes outside this package can build the viewer's callbacks.
         */
        void accept(T t, U u, V v);

    }

    /**
     * Functional interface with 3 arguments and a return value; version of
     * {@link java.util.function.BiFunction} with one more argument.
     *
     * @param <T> type of the first argument
     * @param <U> type of the second argument
     * @param <V> type of the third argument
     * @param <R> type of the return value
     */
    @FunctionalInterface
    public interface TriFunction<T, U, V, R> {

        R apply(T t, U u, V v);

    }

}
