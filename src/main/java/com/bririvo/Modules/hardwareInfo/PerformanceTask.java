/*
 * Samples performance on a background thread and sends one final JSON reply with CPU usage, core
 * count, frequency range and current app memory, each as a string with a unit suffix. Core count
 * and frequencies are read once into HardwareInfoModule's static fields and reused by later runs,
 * while usage and memory are sampled every time. Any exception becomes an error reply holding its
 * message.
 */
package com.bririvo.Modules.hardwareInfo;

import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

final class PerformanceTask implements Runnable {
    private UZModuleContext moduleContext;
    private Context context;

    PerformanceTask(HardwareInfoModule module, Context context, UZModuleContext moduleContext) {
        this.context = context;
        this.moduleContext = moduleContext;
    }

    @Override
    public void run() {
        try {
            SystemInfoReader systemInfoReader = new SystemInfoReader(-1);
            double cpu = systemInfoReader.getCpuUsage();
            // If the core count reads as zero, this block runs again on every call.
            if (HardwareInfoModule.cpuCount == 0) {
                HardwareInfoModule.cpuCount = SystemInfoReader.getCpuCoreCount();
                HardwareInfoModule.maxCpuFreq = systemInfoReader.getMaxCpuFreq();
                HardwareInfoModule.minCpuFreq = systemInfoReader.getMinCpuFreq();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cpu", cpu + "%");
            jsonObject.put("cpuCount", HardwareInfoModule.cpuCount+"");
            jsonObject.put("maxCpuFreq",  HardwareInfoModule.maxCpuFreq+"M");
            jsonObject.put("minCpuFreq",  HardwareInfoModule.minCpuFreq+"M");
            // Shifting right by 10 divides by 1024, e.g. 262144 becomes 256.
            jsonObject.put("curAppMemory", (SystemInfoReader.getAppMemory(this.context) >> 10 )+"M");
            this.moduleContext.success(jsonObject, true);
        } catch (Exception e) {
            JSONObject msgObj = new JSONObject();
            try {
                msgObj.put("msg", e.getMessage());
            } catch (JSONException jSONException) {
            }
            this.moduleContext.error(null, msgObj, true);
        }
    }
}
