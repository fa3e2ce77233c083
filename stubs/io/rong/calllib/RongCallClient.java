package io.rong.calllib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceView;

import java.util.List;
import java.util.function.Consumer;

import io.rong.calllib.RongCallCommon.CallDisconnectedReason;
import io.rong.calllib.RongCallCommon.CallMediaType;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;

/**
 * Stand-in for RongCloud's call SDK, doing its service's part in process. A one-to-one call's id is the other
 * user's id; what the other user does arrives through the remote* methods. The video views are SurfaceViews on the
 * app's context with nothing drawn in them: the camera and the renderer are the device's.
 */
public class RongCallClient {
    private static final RongCallClient instance = new RongCallClient();
    private static IRongReceivedCallListener receivedCallListener;
    private static IRongCallListener callListener;
    private static RongCallSession session;
    private static boolean incoming;
    private static SurfaceView remoteVideo;
    private static boolean frontCamera = true;

    public static RongCallClient getInstance() {
        return instance;
    }

    public static void setReceivedCallListener(IRongReceivedCallListener listener) {
        receivedCallListener = listener;
    }

    public void setVoIPCallListener(IRongCallListener listener) {
        callListener = listener;
    }

    /**
     * Answers at once, on the calling thread: the error or the outgoing and invited callbacks run
     * before startCall returns, whereas RongCloud's SDK signals these only after reaching its
     * servers.
     */
    public String startCall(Conversation.ConversationType type, String targetId, List<String> userIds,
                            List<String> observerUserIds, CallMediaType mediaType, String extra) {
        if (!connected()) {
            tell(l -> l.onError(RongCallCommon.CallErrorCode.NOT_CONNECTED));
            return null;
        }
        session = new RongCallSession(targetId, mediaType, extra);
        incoming = false;
        SurfaceView localVideo = new SurfaceView(RongIMClient.getContext());
        tell(l -> l.onCallOutgoing(session, localVideo));
        tell(l -> l.onRemoteUserInvited(targetId, mediaType));
        return targetId;
    }

    public void acceptCall(String callId) {
        if (incoming && ringing() && session.getTargetId().equals(callId)) {
            join();
        }
    }

    public void hangUpCall(String callId) {
        if (session != null && session.getTargetId().equals(callId)) {
            end(CallDisconnectedReason.HANGUP);
        }
    }

    public void setEnableSpeakerphone(boolean enabled) {
        audio().setSpeakerphoneOn(enabled);
    }

    public void setEnableLocalAudio(boolean enabled) {
        audio().setMicrophoneMute(!enabled);
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
        Log.i("RongCallClient", "camera: " + (frontCamera ? "front" : "back"));
    }

    /** The other user calls the connected user. */
    public static void remoteCall(String userId, CallMediaType mediaType, String extra) {
        if (!connected() || session != null) {
            return;
        }
        session = new RongCallSession(userId, mediaType, extra);
        incoming = true;
        if (receivedCallListener == null) {
            return;
        }
        if (granted(Manifest.permission.CAMERA) && granted(Manifest.permission.RECORD_AUDIO)) {
            receivedCallListener.onReceivedCall(session);
        } else {
            receivedCallListener.onCheckPermission(session);
        }
    }

    /** The called user's device rings. */
    public static void remoteRing() {
        if (!incoming && ringing()) {
            tell(l -> l.onRemoteUserRinging(session.getTargetId()));
        }
    }

    /** The called user answers. */
    public static void remoteJoin() {
        if (!incoming && ringing()) {
            join();
        }
    }

    public static void remoteCamera(boolean disabled) {
        if (session != null && !ringing()) {
            tell(l -> l.onRemoteCameraDisabled(session.getTargetId(), disabled));
        }
    }

    public static void remoteMediaType(CallMediaType mediaType) {
        if (session != null && !ringing()) {
            session.mediaType = mediaType;
            tell(l -> l.onMediaTypeChanged(session.getTargetId(), mediaType, mediaType == CallMediaType.VIDEO ? remoteVideo : null));
        }
    }

    public static void remoteHangUp() {
        if (session != null) {
            end(CallDisconnectedReason.REMOTE_HANGUP);
        }
    }

    private static void join() {
        session.activeTime = System.currentTimeMillis();
        SurfaceView localVideo = new SurfaceView(RongIMClient.getContext());
        remoteVideo = new SurfaceView(RongIMClient.getContext());
        tell(l -> l.onCallConnected(session, localVideo));
        tell(l -> l.onRemoteUserJoined(session.getTargetId(), session.mediaType, 0, remoteVideo));
    }

    private static void end(CallDisconnectedReason reason) {
        RongCallSession ended = session;
        session = null;
        if (reason == CallDisconnectedReason.REMOTE_HANGUP && ended.activeTime > 0) {
            tell(l -> l.onRemoteUserLeft(ended.getTargetId(), reason));
        }
        tell(l -> l.onCallDisconnected(ended, reason));
    }

    private static boolean ringing() {
        return session != null && session.activeTime == 0;
    }

    private static boolean connected() {
        return RongIMClient.getInstance().getCurrentConnectionStatus() == ConnectionStatus.CONNECTED;
    }

    private static boolean granted(String permission) {
        return RongIMClient.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static AudioManager audio() {
        return (AudioManager) RongIMClient.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private static void tell(Consumer<IRongCallListener> event) {
        if (callListener != null) {
            event.accept(callListener);
        }
    }
}
