package io.github.zenlelia.terminus3270.components;

/**
 * A screen position; row and col are 1-based, as the viewer's Row and Col.
 */
public record CursorPosition(int row, int col) {
}
