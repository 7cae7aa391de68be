/*
 * Single-method callback interface, so a lambda can implement onClose.
 */
package io.github.zenlelia.terminus3270.interfaces;

public interface IControlListener {

    void onClose();
}
