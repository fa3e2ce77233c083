/*
 * Drives the videoCall module through HostStart, with RongCloud's SDK replaced by in-process
 * stubs, and checks its replies, its listener events and the video views it puts into the page.
 * Each test plays the other user's side through the static remote* methods of RongCallClient and
 * receiveText of RongIMClient. It then reads what the module sent from the reply lists of earlier
 * listener calls, which keep growing after those calls return. Listener events are JSON replies
 * whose state field tells which stub callback fired.
 */
package cc.easyto.apicloud.rongcloud2.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.HostStart;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon.CallMediaType;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class UZRCVideoCallTest {
    private UZModule module;
    private UZAppActivity activity;
    private ViewGroup page;

    @Before
    public void setUp() throws Exception {
        module = HostStart.host().get("videoCall");
        activity = module.getContext();
        // The page is the focused view: the UZWebView stub takes focus when built, and the views
        // the module inserts become its children.
        page = (ViewGroup) activity.getCurrentFocus();
        HostStart.prepareDevice(activity);
        // Tokens of the form user@key below must end with this app key for the stub IM client to
        // accept them.
        call("init", "{\"appkey\":\"key\"}");
    }

    /**
     * Gives the reply list of one module call; for a call that leaves its listener open, later
     * replies are added to the same list, which is how the tests read events after later steps.
     */
    private List<String> call(String method, String json) throws Exception {
        return HostStart.call(module, method, json, null).all;
    }

    /**
     * Collects the named int from each reply that is a JSON object and skips the rest, so a list
     * of listener events reduces to its sequence of states.
     */
    private static List<Integer> values(List<String> replies, String name) throws Exception {
        List<Integer> values = new ArrayList<>();
        for (String reply : replies) {
            if (reply.startsWith("{")) {
                values.add(new JSONObject(reply).getInt(name));
            }
        }
        return values;
    }

    @Test
    public void connectAndLogoutSetTheConnectionStatus() throws Exception {
        // The part after the last @ is not the app key, so the stub refuses the token; the module
        // reports state 2 and the status then reads 7.
        assertEquals(List.of("{\"state\":2,\"msg\":\"onTokenIncorrect\"}"), call("connect", "{\"token\":\"alice@other\"}"));
        assertEquals(List.of("{\"status\":7}"), call("getCurConnectionStatus", "{}"));
        assertEquals(List.of("{\"state\":1,\"msg\":\"alice\"}"), call("connect", "{\"token\":\"alice@key\"}"));
        assertEquals(List.of("{\"status\":1}"), call("getCurConnectionStatus", "{}"));
        // Logout answers with status 1, yet the status reads 3 afterwards.
        assertEquals(List.of("{\"status\":1}"), call("logout", "{}"));
        assertEquals(List.of("{\"status\":3}"), call("getCurConnectionStatus", "{}"));

        // With no connection the stub's startCall only raises NOT_CONNECTED through onError and
        // returns null; the module still replies state 1, and the error arrives as the listener's
        // first event, state 18 with an empty callId.
        List<String> events = call("setcallListener", "{}");
        assertEquals(List.of("{\"state\":1,\"callId\":\"bob\"}"), call("startCall", "{\"callId\":\"bob\"}"));
        assertEquals("{\"state\":18,\"callId\":\"\",\"msg\":\"通话过程中，发生异常\",\"error\":\"NOT_CONNECTED\"}", events.get(0));
    }

    @Test
    public void outgoingCallPlacesTheVideosAndTakesThemAwayAtItsEnd() throws Exception {
        call("connect", "{\"token\":\"alice@key\"}");
        List<String> events = call("setcallListener", "{\"showLocalVideo\":true}");
        // Zero width and height make the remote view fill the page, as the MATCH_PARENT check
        // below shows.
        call("setVideoRect", "{\"x\":0,\"y\":0,\"w\":0,\"h\":0}");
        call("setLocalVideoRect", "{\"x\":20,\"y\":40,\"w\":120,\"h\":160}");
        assertEquals(List.of("{\"state\":1,\"callId\":\"bob\"}"), call("startCall", "{\"callId\":\"bob\",\"type\":1}"));
        // Ring and join play the called user's side; join hands the module its local and remote
        // views, and the remote one ends up at child 0, below the local one.
        RongCallClient.remoteRing();
        RongCallClient.remoteJoin();
        assertEquals(2, page.getChildCount());
        RelativeLayout.LayoutParams remote = (RelativeLayout.LayoutParams) page.getChildAt(0).getLayoutParams();
        RelativeLayout.LayoutParams local = (RelativeLayout.LayoutParams) page.getChildAt(1).getLayoutParams();
        assertEquals(List.of(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT), List.of(remote.width, remote.height));
        assertEquals(List.of(20, 40, 120, 160), List.of(local.leftMargin, local.topMargin, local.width, local.height));
        RongCallClient.remoteCamera(true);
        RongCallClient.remoteMediaType(CallMediaType.VIDEO);
        RongCallClient.remoteHangUp();
        assertEquals(0, page.getChildCount());
        // Each stub callback yields one event, in firing order: outgoing 10, invited 15, ringing
        // 13, connected 11, joined 14, camera disabled 19, media type changed 17, remote left 16,
        // disconnected 12. Left comes only because the call was active when the other side hung
        // up.
        assertEquals(List.of(10, 15, 13, 11, 14, 19, 17, 16, 12), values(events, "state"));
        // res carries the disconnect reason's value: 2 for REMOTE_HANGUP.
        assertEquals(2, new JSONObject(events.get(8)).getInt("res"));
    }

    @Test
    public void incomingCallRingsUntilAcceptedAndEndsOnHangUp() throws Exception {
        call("connect", "{\"token\":\"alice@key\"}");
        List<String> messages = call("setMsgListener", "{}");
        List<String> events = call("setcallListener", "{}");
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the module creates, so the ring tone's player can be checked
        // after the call is accepted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RongIMClient.receiveText("bob", "hello");
        // A text message arrives as the fourth reply, type 1, with the message as JSON in msg and
        // its text in content.
        assertEquals("{\"type\":1,\"usrId\":\"bob\",\"msg\":\"{\\\"content\\\":\\\"hello\\\"}\",\"content\":\"hello\"}", messages.get(3));
        // With both permissions granted the stub calls onReceivedCall; the module reports type 2
        // with the media type and extra, starts its own app's activity and vibrates.
        RongCallClient.remoteCall("bob", CallMediaType.AUDIO, "hi");
        JSONObject incoming = new JSONObject(messages.get(4));
        assertEquals(List.of(2, "bob", "AUDIO", "hi"), List.of(incoming.getInt("type"), incoming.getString("usrId"),
                incoming.getString("mediaType"), incoming.getString("extra")));
        assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getPackage());
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Accepting joins the ringing call: vibration stops, the ring player is released to END
        // and one video view is placed, against two in the test that asked for showLocalVideo.
        assertEquals(List.of("{\"state\":1,\"callId\":\"bob\"}"), call("acceptCall", "{\"callId\":\"bob\"}"));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(1, page.getChildCount());
        call("hangUpCall", "{\"callId\":\"bob\"}");
        assertEquals(0, page.getChildCount());
        // A local hang-up has reason HANGUP, so the stub skips onRemoteUserLeft and only
        // connected, joined and disconnected appear; res 1 is HANGUP's value.
        assertEquals(List.of(11, 14, 12), values(events, "state"));
        assertEquals(1, new JSONObject(events.get(2)).getInt("res"));

        // Closing system dialogs with reason homekey makes the module finish the activity; idling
        // the main looper delivers the broadcast before the check.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingCallWithoutCameraOrMicrophoneAsksForThem() throws Exception {
        // Without the camera permission the stub calls onCheckPermission instead of
        // onReceivedCall, which the module reports as type 3.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call("connect", "{\"token\":\"alice@key\"}");
        List<String> messages = call("setMsgListener", "{}");
        RongCallClient.remoteCall("bob", CallMediaType.VIDEO, "");
        assertEquals("{\"type\":3,\"usrId\":\"bob\"}", messages.get(3));
        // Hanging up clears the stub's static session; while it is set, the stub ignores any
        // further remoteCall.
        call("hangUpCall", "{\"callId\":\"bob\"}");
    }

    @Test
    public void speakerphoneAndCameraFollowTheirCalls() throws Exception {
        assertEquals(List.of("{\"state\":1}"), call("setEnableSpeakerphonet", "{\"enabled\":true}"));
        // The stub's setEnableSpeakerphone sets this on the AudioManager, which the check reads
        // back.
        assertTrue(activity.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals(List.of("{\"state\":1}"), call("switchCamera", "{}"));
    }

    @Test
    public void showActivityBringsTheAppUpAndHideActivityOnlyWhenLocked() throws Exception {
        call("showActivity", "{}");
        call("showActivity", "{}");
        assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getPackage());
        // Two showActivity calls leave only one registered receiver, so the second call adds none;
        // the started activity is the app's own package.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        // hideActivity leaves the task in front while the keyguard is not in restricted input
        // mode, and moves it back once it is.
        call("hideActivity", "{}");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        call("hideActivity", "{}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
