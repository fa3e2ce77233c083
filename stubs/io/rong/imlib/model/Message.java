/*
 * Holds only sender, target and text content, fixed at construction.
 */
package io.rong.imlib.model;

import io.rong.message.TextMessage;

/** Stand-in for RongCloud's message: its sender, its conversation's target and its content. */
public class Message {
    private final String senderUserId;
    private final String targetId;
    private final TextMessage content;

    public Message(String senderUserId, String targetId, TextMessage content) {
        this.senderUserId = senderUserId;
        this.targetId = targetId;
        this.content = content;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getTargetId() {
        return targetId;
    }

    public TextMessage getContent() {
        return content;
    }
}
