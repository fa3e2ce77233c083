package io.rong.calllib;

/** Stand-in for RongCloud's call session: a one-to-one call with another user. */
public class RongCallSession {
    /**
     * Holds no call id or participant list, unlike the real session.
     */
    private final String targetId;
    private final String extra;
    RongCallCommon.CallMediaType mediaType;
    long activeTime;

    RongCallSession(String targetId, RongCallCommon.CallMediaType mediaType, String extra) {
        this.targetId = targetId;
        this.mediaType = mediaType;
        this.extra = extra;
    }

    public String getTargetId() {
        return targetId;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    /** When the call was connected, in milliseconds since the epoch; 0 before. */
    public long getActiveTime() {
        return activeTime;
    }

    public String getExtra() {
        return extra;
    }
}
