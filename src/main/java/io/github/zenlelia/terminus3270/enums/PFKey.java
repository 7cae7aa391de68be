/*
 * Declaration order matters: pressPF sends PF(ordinal + 1), so PF24 sends PF(24).
 */
package io.github.zenlelia.terminus3270.enums;

/**
 * Program Function keys; the Keys dialog's labels are these names.
 */
public enum PFKey {
    PF1, PF2, PF3, PF4, PF5, PF6, PF7, PF8, PF9, PF10, PF11, PF12,
    PF13, PF14, PF15, PF16, PF17, PF18, PF19, PF20, PF21, PF22, PF23, PF24
}
