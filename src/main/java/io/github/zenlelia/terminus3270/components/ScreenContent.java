/*
 * Mutable holder for one screen's text; the no-argument constructor leaves content null until
 * setContent is called.
 */
package io.github.zenlelia.terminus3270.components;

public class ScreenContent {
    private String content;

    public ScreenContent(String content) {
        this.content = content;
    }

    public ScreenContent() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
