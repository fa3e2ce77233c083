package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon.CallMediaType;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does the APICloud engine's part on the device under Robolectric. It builds the host activity with its
 * page, makes each module that module.json names, and runs the calls of the file named by -Dcalls, one a line:
 * "module.method {json}" calls jsmethod_method; "service.action {json}" is the other RongCloud user's doing and
 * "device.action" the device user's. It prints the replies and what each line did to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    /** The host activity with its page, and the modules that module.json names, by their JavaScript names. */
    public static Map<String, UZModule> host() throws Exception {
        // setup() takes the activity through create, start and resume.
        UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        UZWebView page = new UZWebView(activity);
        shadowOf(activity).setCurrentFocus(page); // Robolectric keeps the window's focus apart from the views'
        Map<String, UZModule> modules = new LinkedHashMap<>();
        try (InputStream in = HostStart.class.getResourceAsStream("/module.json")) {
            // module.json must be at the root of the test class path. The "\A" delimiter reads the
            // whole stream as one token.
            JSONArray list = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("modules");
            for (int i = 0; i < list.length(); i++) {
                JSONObject module = list.getJSONObject(i);
                // Each module class needs a public constructor taking the page. All modules share
                // one page and one activity, and the LinkedHashMap keeps the file's order.
                modules.put(module.getString("name"), (UZModule) Class.forName(module.getString("class"))
                        .getConstructor(UZWebView.class).newInstance(page));
            }
        }
        return modules;
    }

    /** Calls the module's jsmethod_<method>, waits for the replies that threads it started give, and runs the main looper. */
    public static Replies call(UZModule module, String method, String json, String printAs) throws Exception {
        Replies replies = new Replies(printAs);
        // A snapshot of the threads before the call, so that only threads the call starts cause a
        // wait.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, new UZModuleContext(new JSONObject(json), module.getContext(), replies));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits at most 10 seconds for each new thread while no reply has ended the call. A
            // timeout does not fail the call; it returns whatever came. A call that starts no
            // thread returns at once.
            if (!before.contains(thread) && replies.ended.getCount() > 0) {
                replies.ended.await(10, TimeUnit.SECONDS);
            }
        }
        // Runs the tasks the call posted to the main thread, such as runOnUiThread actions.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /** The replies to one call in their order, errors marked; ended once a reply ends the call. */
    public static class Replies implements UZModuleContext.Caller {
        /**
         * The module's threads add replies while the tests read them.
         */
        public final List<String> all = new CopyOnWriteArrayList<>();
        /**
         * Only the first ending reply counts; later ones leave the latch at zero.
         */
        public final CountDownLatch ended = new CountDownLatch(1);
        private final String printAs;

        Replies(String printAs) {
            this.printAs = printAs;
        }

        @Override
        public void reply(boolean success, Object value, boolean end) {
            // Errors get the "error: " prefix so that tests can compare plain text.
            all.add((success ? "" : "error: ") + value);
            // A null printAs keeps the tests quiet.
            if (printAs != null) {
                System.out.println("  [" + printAs + "] " + (success ? "success: " : "error: ") + value + (end ? "  (ends the call)" : ""));
            }
            if (end) {
                ended.countDown();
            }
        }
    }

    @Test
    public void run() throws Exception {
        Map<String, UZModule> modules = host();
        // All modules share one activity, so the first module's activity serves. module.json must
        // name at least one module.
        UZAppActivity activity = modules.values().iterator().next().getContext();
        ((ViewGroup) activity.getCurrentFocus()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Assumes every child has RelativeLayout params, which is what
                // insertViewToCurWindow passes.
                RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) child.getLayoutParams();
                System.out.println("  host: " + child.getClass().getSimpleName() + " put into the window at x=" + place.leftMargin
                        + " y=" + place.topMargin + " w=" + size(place.width) + " h=" + size(place.height));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                System.out.println("  host: " + child.getClass().getSimpleName() + " taken out of the window");
            }
        });
        prepareDevice(activity);
        Map<String, Object> shown = state(activity);
        // Logs written before the first line are never printed.
        int logsShown = ShadowLog.getLogs().size();
        // -Dcalls must name a UTF-8 file. Blank lines and lines starting with "#" are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String name = line.split(" ", 2)[0];
            // Whatever follows the name is the JSON; a name alone gives "{}".
            JSONObject params = new JSONObject(line.length() > name.length() ? line.substring(name.length()) : "{}");
            // A name without '.' makes indexOf give -1, and substring throws.
            String target = name.substring(0, name.indexOf('.'));
            String method = name.substring(name.indexOf('.') + 1);
            if (target.equals("service")) {
                service(method, params);
            } else if (target.equals("device")) {
                device(method, params, activity);
            } else {
                // An unknown module name gives null, and the call fails on it.
                call(modules.get(target), method, params.toString(), name);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every started intent, so that the next line prints only its own.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  host: activity started: " + started);
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size())) {
                System.out.println("  log: " + log.tag + ": " + log.msg);
            }
            logsShown = logs.size();
            Map<String, Object> now = state(activity);
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                // Only what changed since the previous line is printed.
                if (!Objects.equals(entry.getValue(), shown.get(entry.getKey()))) {
                    System.out.println("  host: " + entry.getKey() + ": " + entry.getValue());
                }
            }
            shown = now;
        }
    }

    /** The device's part: its ringtone known to its MediaPlayer, and the user's grant of the camera and the microphone. */
    public static void prepareDevice(UZAppActivity activity) {
        // Robolectric's MediaPlayer needs media info for a data source before it can use it, so
        // the default ringtone is registered here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** What the other RongCloud user does, through RongCloud's service. */
    private static void service(String action, JSONObject params) {
        // Type 1 is audio; any other value, including a missing one, is video.
        CallMediaType mediaType = params.optInt("type") == 1 ? CallMediaType.AUDIO : CallMediaType.VIDEO;
        switch (action) {
            case "message": RongIMClient.receiveText(params.optString("from"), params.optString("text")); break;
            case "call": RongCallClient.remoteCall(params.optString("from"), mediaType, params.optString("extra")); break;
            case "ring": RongCallClient.remoteRing(); break;
            case "join": RongCallClient.remoteJoin(); break;
            // A missing "disabled" counts as false.
            case "camera": RongCallClient.remoteCamera(params.optBoolean("disabled")); break;
            case "mediaType": RongCallClient.remoteMediaType(mediaType); break;
            case "hangUp": RongCallClient.remoteHangUp(); break;
            default: throw new IllegalArgumentException("no such service action: " + action);
        }
    }

    /** What the device's user does. */
    private static void device(String action, JSONObject params, UZAppActivity activity) throws Exception {
        switch (action) {
            // Writes a one-byte file.
            case "cacheFile": Files.write(new File(activity.getCacheDir(), params.optString("name")).toPath(), new byte[1]); break;
            case "keyboard": activity.getSystemService(InputMethodManager.class).showSoftInput(activity.getCurrentFocus(), 0); break;
            case "screenOff": shadowOf(activity.getSystemService(PowerManager.class)).setIsScreenOn(false); break;
            // The shadow's restricted input mode stands for a locked screen, as the tests use it.
            case "lock": shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true); break;
            case "home": activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey")); break;
            default: throw new IllegalArgumentException("no such device action: " + action);
        }
    }

    /** What a person sees of the host. */
    private static Map<String, Object> state(UZAppActivity activity) {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        Map<String, Object> state = new LinkedHashMap<>();
        // Counts only the folder's top-level entries.
        state.put("files in the cache folder", activity.getCacheDir().list().length);
        state.put("soft keyboard shown", shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        state.put("vibrating", shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        state.put("screen woken by a wake lock", ShadowPowerManager.getLatestWakeLock() != null);
        state.put("window flags", "0x" + Integer.toHexString(activity.getWindow().getAttributes().flags));
        state.put("speakerphone on", audio.isSpeakerphoneOn());
        state.put("microphone muted", audio.isMicrophoneMute());
        state.put("task moved to the back", shadowOf(activity).isTaskMovedToBack());
        state.put("activity finishing", activity.isFinishing());
        return state;
    }

    private static String size(int size) {
        return size == RelativeLayout.LayoutParams.MATCH_PARENT ? "full" : String.valueOf(size);
    }
}
