package io.rong.imlib.model;

/** Stand-in for RongCloud's conversation model: its types. */
public class Conversation {
    /**
     * Only PRIVATE here; the real SDK also has GROUP, CHATROOM and other types.
     */
    public enum ConversationType { PRIVATE }
}
