package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * Stand-in for RongCloud's IM client SDK, doing its service's part in process: a token is USERID@APPKEY,
 * and the other user's text messages arrive through receiveText.
 */
public class RongIMClient {
    private static final RongIMClient instance = new RongIMClient();
    private static Context context;
    private static String appKey;
    private static ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private static OnReceiveMessageListener messageListener;

    public static void init(Context appContext, String key) {
        context = appContext;
        appKey = key;
    }

    /**
     * Decides and calls back before connect returns, checking the token only against the app key;
     * RongCloud's client sends the token to its servers and answers later.
     */
    public static void connect(String token, ConnectCallback callback) {
        if (appKey == null) {
            callback.onError(ErrorCode.NOT_INITIALIZED);
            return;
        }
        int at = token.lastIndexOf('@');
        if (at <= 0 || !token.substring(at + 1).equals(appKey)) {
            status = ConnectionStatus.TOKEN_INCORRECT;
            callback.onTokenIncorrect();
            return;
        }
        status = ConnectionStatus.CONNECTED;
        callback.onSuccess(token.substring(0, at));
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    public ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void logout() {
        status = ConnectionStatus.DISCONNECTED;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        messageListener = listener;
    }

    /** The service hands the connected user a text message from another user, in their private conversation. */
    public static void receiveText(String senderId, String text) {
        if (status == ConnectionStatus.CONNECTED && messageListener != null) {
            messageListener.onReceived(new Message(senderId, senderId, new TextMessage(text)), 0);
        }
    }

    /** The context given to init, for the call client. */
    public static Context getContext() {
        return context;
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ConnectCallback {
        void onTokenIncorrect();

        void onSuccess(String userId);

        void onError(ErrorCode errorCode);
    }

    public enum ErrorCode { NOT_INITIALIZED }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, NETWORK_UNAVAILABLE, SERVER_INVALID, TOKEN_INCORRECT
        }
    }
}
