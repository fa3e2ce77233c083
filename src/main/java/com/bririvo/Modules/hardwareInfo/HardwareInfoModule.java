/*
 * Exposes device and app utilities to the web layer through methods named jsmethod_ that each take
 * a UZModuleContext; those that answer do so through its success or error callbacks. The interface
 * address list, GUID, cache and data clearing and keyboard hiding run on the calling thread. Ping,
 * the delayed test reply and performance sampling are handed to new threads running PingTask,
 * DelayedReplyTask and PerformanceTask. PerformanceTask fills the static CPU fields once and reads
 * them afterwards, and staticContext is set in the constructor and used when hiding the keyboard.
 */
package com.bririvo.Modules.hardwareInfo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareInfoModule extends UZModule {

    /**
     * Zero means the CPU details have not been read yet; PerformanceTask checks this before
     * filling all three CPU fields.
     */
    static int cpuCount = 0;
    static int maxCpuFreq = 0;
    static int minCpuFreq = 0;
    /**
     * Static and overwritten by every constructor call, so it holds the context of the most
     * recently created module's web view.
     */
    public static Context staticContext;

    public HardwareInfoModule(UZWebView webView) {
        super(webView);
        staticContext = webView.getContext();
    }

    /**
     * Builds one JSON object per interface that has a non-loopback IPv4 or IPv6 address, with
     * name, an optional macAddr and v4Addr or v6Addr; a later address of the same family
     * overwrites the earlier one.
     */
    public void jsmethod_getIpMacAddrList(UZModuleContext moduleContext) {
        try {
            JSONArray netArr = new JSONArray();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                JSONObject jsonObject = new JSONObject();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address || inetAddress instanceof Inet6Address)) {
                        // Runs while no macAddr is stored, so an interface whose MAC is missing or
                        // too short repeats this for each address and rewrites the same name.
                        if (jsonObject.isNull("macAddr")) {
                            byte[] macByte = networkInterface.getHardwareAddress();
                            String macAddrStr = macByte !=  null ? SystemInfoReader.formatMacAddress(macByte) : null;
                            if (macAddrStr != null && macAddrStr.length() > 2) {
                                jsonObject.put("macAddr", macAddrStr);
                            }
                            jsonObject.put("name", networkInterface.getName());
                        }
                        try {
                            // Removes the %interface scope suffix that link-local IPv6 host
                            // addresses carry, e.g. fe80::1%wlan0 becomes fe80::1.
                            jsonObject.put(inetAddress instanceof Inet4Address ? "v4Addr" : "v6Addr", inetAddress.getHostAddress().replace("%" + networkInterface.getName(), ""));
                        } catch (JSONException ex) {ex.printStackTrace();}
                    }
                }
                // An interface with only loopback addresses leaves its object empty, so it is left
                // out of the list.
                if (jsonObject.length() > 0) {
                    netArr.put(jsonObject);
                }

            }
            // Sends the whole list as one JSON-array string in a single final reply.
            moduleContext.success(netArr.toString(), true, true);
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", e.getMessage());
            } catch (JSONException ex) {
            }
            // Any failure while enumerating interfaces becomes an error reply carrying the
            // exception message.
            moduleContext.error(null, jsonObject, true);
        }
    }
    public void jsmethod_test(final UZModuleContext moduleContext) {
        // The delayed reply runs on its own thread, so this call returns at once and the answer
        // arrives five seconds later.
        Runnable task = new DelayedReplyTask(this,moduleContext);
        new Thread(task).start();
    }


    /*
    * 执行ping 命令
    * */
    public void jsmethod_doPingTest(final UZModuleContext moduleContext) {
        // Ping blocks until the process ends and streams several replies, so it runs on its own
        // thread.
        Runnable task = new PingTask(this,moduleContext);
        new Thread(task).start();
    }

    public void jsmethod_clearAppCache(UZModuleContext moduleContext) {
        // Passes null as the second argument and sends no reply to the caller.
        SystemInfoReader.clearAppCache(getContext(), null);
    }

    public void jsmethod_clearAppData(UZModuleContext moduleContext) {
        String packageName = getContext().getPackageName();
        // Runs the package manager clear command on this app's own package; a null result from
        // execCommand is logged as failure, and no reply is sent either way.
        String cmd = "pm clear " + packageName;
        String res = SystemInfoReader.execCommand(cmd);
        if (res == null) {
            Log.i("clearAppUserData", "Clear app data packageName:" + packageName + ", FAILED !");
        } else {
            Log.i("clearAppUserData", "Clear app data packageName:" + packageName + ", SUCCESS !");
        }
    }

    /*
    * 生成GUID
    * */
    public void jsmethod_generateGuid(final UZModuleContext moduleContext) {
        try {
            // Both options default to true, so with no parameters the result is a lowercase
            // 36-character UUID with hyphens; line set to false gives 32 characters.
            boolean lower = moduleContext.optBoolean("lower", true);
            boolean withLine = moduleContext.optBoolean("line", true);
            String result = UUID.randomUUID().toString();
            result = lower ? result.toLowerCase() : result.toUpperCase();
            if (!withLine) {
                result = result.replace("-", "");
            }
            moduleContext.success(result, false, true);
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", e.getMessage());
            } catch (JSONException ex) {
            }
            moduleContext.error(null, jsonObject, true);
        }
    }

    /*
    * 获取系统性能
    * */
    public void jsmethod_getPerformanceInfo(UZModuleContext moduleContext) {
        // The task gets the request's Android context because it reads app memory from it.
        Context context = moduleContext.getContext();
        Runnable task = new PerformanceTask(this,context, moduleContext);
        new Thread(task).start();
    }

    /*
    * 隐藏软键盘
    * */
    public void jsmethod_hideKeyboard(UZModuleContext moduleContext) {
        try {
            // Casts staticContext to Activity and uses the focused view's window token; any
            // failure, such as no focused view, is swallowed and no reply is sent.
            InputMethodManager imm = (InputMethodManager) HardwareInfoModule.staticContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity)HardwareInfoModule.staticContext).getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

}
