/*
 * Runs the hardwareInfo module's methods under Robolectric and checks the shape of their replies
 * rather than fixed values. Network interfaces, CPU figures and memory are read from the machine
 * running the test, so only formats and ranges can be asserted.
 */
package com.bririvo.Modules.hardwareInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.InputMethodManager;

import com.uzmap.pkg.uzcore.HostStart;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HardwareInfoModuleTest {
    private UZModule module;

    @Before
    public void setUp() throws Exception {
        module = HostStart.host().get("hardwareInfo");
    }

    private List<String> call(String method, String json) throws Exception {
        return HostStart.call(module, method, json, null).all;
    }

    @Test
    public void getIpMacAddrListGivesEachInterfaceButLoopback() throws Exception {
        JSONArray interfaces = new JSONArray(call("getIpMacAddrList", "{}").get(0));
        for (int i = 0; i < interfaces.length(); i++) {
            JSONObject nif = interfaces.getJSONObject(i);
            assertFalse(nif.getString("name").equals("lo"));
            assertTrue(nif.has("v4Addr") || nif.has("v6Addr"));
            assertFalse(nif.optString("v6Addr").contains("%"));
            // MACs are upper-case hex pairs joined by colons, as formatMacAddress writes them; an
            // interface with no MAC passes through the fallback.
            assertTrue(nif.optString("macAddr", "00:00:00:00:00:00").matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        }
    }

    @Test
    public void testRepliesAfterItsDelay() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(List.of(""), call("test", "{}"));
        // The reply comes only after at least five seconds.
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }

    @Test
    public void doPingTestReportsEachLineAndRefusesAnOption() throws Exception {
        List<String> replies = call("doPingTest", "{\"host\":\"localhost\"}");
        // The first reply names the command run and the output lines follow, so the third reply
        // holds the first echo and the last reply reports success.
        assertEquals("{\"info\":\"ping -c 4 localhost\"}", replies.get(0));
        assertTrue(replies.get(2).contains("icmp_seq=1"));
        assertEquals("{\"result\":\"success\"}", replies.get(replies.size() - 1));

        // A host that would read as a ping option is refused with a single error reply.
        assertEquals(List.of("error: {\"msg\":\"ping fail:invalid host.\"}"), call("doPingTest", "{\"host\":\" -c\"}"));
    }

    @Test
    public void clearAppCacheEmptiesTheCacheFolder() throws Exception {
        File cache = module.getContext().getCacheDir();
        // A nested folder holding a file checks that clearing recurses into subfolders and then
        // removes them too.
        new File(cache, "pages").mkdir();
        assertTrue(new File(cache, "pages/page.tmp").createNewFile());
        call("clearAppCache", "{}");
        assertEquals(0, cache.list().length);
    }

    @Test
    public void clearAppDataRunsPmClear() throws Exception {
        call("clearAppData", "{}");
        assertTrue(ShadowLog.getLogsForTag("clearAppUserData").get(0).msg.endsWith("SUCCESS !"));
        // execCommand gives null both for a nonzero exit status and, through the IOException from
        // starting it, for a command that does not exist.
        assertNull(SystemInfoReader.execCommand("false"));
        assertNull(SystemInfoReader.execCommand("no-such-command"));
    }

    @Test
    public void generateGuidFollowsLowerAndLine() throws Exception {
        assertTrue(call("generateGuid", "{}").get(0).matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        // By default the GUID is lower case with dashes; with lower and line false it is 32
        // upper-case hex digits.
        assertTrue(call("generateGuid", "{\"lower\":false,\"line\":false}").get(0).matches("[0-9A-F]{32}"));
    }

    @Test
    public void getPerformanceInfoReadsTheDevice() throws Exception {
        JSONObject info = new JSONObject(call("getPerformanceInfo", "{}").get(0));
        // cpu has at most one decimal because getCpuUsage rounds to tenths: 37 busy of 300 ticks
        // gives round(123.3) = 123, shown as 12.3.
        assertTrue(info.getString("cpu").matches("\\d+(\\.\\d)?%"));
        assertTrue(info.getString("cpuCount").matches("[1-9]\\d*"));
        // Frequencies may read 0M where the machine has no cpufreq files, which the pattern
        // allows; the app's memory must be nonzero.
        assertTrue(info.getString("maxCpuFreq").matches("\\d+M"));
        assertTrue(info.getString("minCpuFreq").matches("\\d+M"));
        assertTrue(info.getString("curAppMemory").matches("[1-9]\\d*M"));
    }

    @Test
    public void hideKeyboardHidesTheSoftKeyboard() throws Exception {
        InputMethodManager keyboard = module.getContext().getSystemService(InputMethodManager.class);
        // The soft keyboard is shown on the focused page view first, so the check sees
        // hideKeyboard take it away.
        keyboard.showSoftInput(module.getContext().getCurrentFocus(), 0);
        call("hideKeyboard", "{}");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
