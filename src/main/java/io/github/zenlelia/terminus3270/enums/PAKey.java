/*
 * Declaration order matters: pressPA sends PA(ordinal + 1).
 */
package io.github.zenlelia.terminus3270.enums;

/**
 * Program Attention keys; the Keys dialog's labels are these names.
 */
public enum PAKey {
    PA1, PA2, PA3
}
