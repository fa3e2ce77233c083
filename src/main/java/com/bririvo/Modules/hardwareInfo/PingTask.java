/*
 * Runs a four-packet ping to the caller's host on a background thread and streams its progress
 * through the module context. It first sends the command text as a non-final reply, then one
 * non-final reply per output line. It ends with a final result of success or fail taken from the
 * exit status, or with an error reply carrying a message. The finally block destroys the process
 * and closes the reader on every path.
 */
package com.bririvo.Modules.hardwareInfo;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

final class PingTask implements Runnable {
    private UZModuleContext moduleContext;

    PingTask(HardwareInfoModule module, UZModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }

    @Override
    public void run() {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            String line;
            String host = this.moduleContext.optString("host", "").trim();
            JSONObject returnObj = new JSONObject();
            // A host starting with a dash would be read by ping as an option, so it is rejected
            // before any reply is sent.
            if (host.startsWith("-")) {
                throw new Exception("ping fail:invalid host.");
            }


            String cmdStr = "ping -c 4 " + host;
            JSONObject infoObj = new JSONObject();
            infoObj.put("info", cmdStr);
            this.moduleContext.success(infoObj, false);
            // The array form passes the host to ping as a single argument with no shell involved.
            process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "4", host});

            if (process == null) {
                throw new Exception("ping fail:process is null.");
            }
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = bufferedReader.readLine()) != null) {
                JSONObject infoMsgObj = new JSONObject();
                infoMsgObj.put("info", line);
                this.moduleContext.success(infoMsgObj, false);
            }
            // Waits only after standard output reaches its end, so every line has been forwarded
            // before the exit status is read. Zero gives success, 2 is turned into an error reply,
            // and any other code gives fail.
            int status = process.waitFor();
            if (status == 0) {
                returnObj.put("result", "success");
            } else if (status == 2) {
                throw new Exception("没有找到ping命令");
            }else {
                returnObj.put("result", "fail");
            }
            this.moduleContext.success(returnObj, true);
        } catch (Exception e) {
            JSONObject msgObj = new JSONObject();
            try {
                msgObj.put("msg", e.getMessage());
            } catch (JSONException ex) {
            }
            this.moduleContext.error(null, msgObj, true);
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {}
            }
        }
    }
}
