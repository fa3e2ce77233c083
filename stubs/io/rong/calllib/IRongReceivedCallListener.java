package io.rong.calllib;

/** Stand-in for RongCloud's call SDK: told of an incoming call. */
public interface IRongReceivedCallListener {
    void onReceivedCall(RongCallSession callSession);

    void onCheckPermission(RongCallSession callSession);
}
