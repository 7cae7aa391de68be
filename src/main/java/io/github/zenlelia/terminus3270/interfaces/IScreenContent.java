package io.github.zenlelia.terminus3270.interfaces;

import io.github.zenlelia.terminus3270.components.ScreenContent;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface IScreenContent {

    /**
     * Returns the object containing the screen content.
     *
     * @return a reference to the object to be read from the 3270 session
     */
    ScreenContent getScreenContent();
}
