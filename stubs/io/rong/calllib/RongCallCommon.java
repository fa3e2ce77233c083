package io.rong.calllib;

/** Stand-in for RongCloud's call SDK constants: media types, the reasons a call ends and the errors. */
public class RongCallCommon {
    public enum CallMediaType { AUDIO, VIDEO }

    /**
     * Only two reasons here; the real SDK has many more, such as REJECT and BUSY.
     */
    public enum CallDisconnectedReason {
        HANGUP(1), REMOTE_HANGUP(2);

        private final int value;

        CallDisconnectedReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CallErrorCode { NOT_CONNECTED }
}
