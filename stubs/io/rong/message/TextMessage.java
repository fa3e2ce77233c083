/*
 * Holds one fixed text string.
 */
package io.rong.message;

/** Stand-in for RongCloud's text message content. */
public class TextMessage {
    private final String content;

    public TextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return content;
    }
}
