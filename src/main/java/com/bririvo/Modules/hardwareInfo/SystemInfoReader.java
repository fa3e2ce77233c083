package com.bririvo.Modules.hardwareInfo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Reads the device's figures from /proc and /sys, clears the app's cache and runs commands. */
final class SystemInfoReader {
    private static final String CPU_DIR = "/sys/devices/system/cpu/";
    private static final long SAMPLE_MILLIS = 500;
    private final int pid;

    /** pid: the process whose share of the CPU getCpuUsage measures; -1 for the whole device. */
    SystemInfoReader(int pid) {
        this.pid = pid;
    }

    /**
     * Each byte becomes two upper-case hex digits, with colons between them. For example {0x0a,
     * (byte) 0xff} gives "0A:FF", and an empty array gives "".
     */
    static String formatMacAddress(byte[] mac) {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) {
            if (text.length() > 0) {
                text.append(':');
            }
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /** Empties the folder; the app's cache folder where it is null. */
    static void clearAppCache(Context context, File folder) {
        deleteContents(folder != null ? folder : context.getCacheDir());
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // there.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A symbolic link is deleted itself but never followed, so the files it points to
            // stay.
            if (!Files.isSymbolicLink(file.toPath())) {
                deleteContents(file);
            }
            // This runs after the recursion, so a folder is already empty when it is deleted.
            // Failed deletes are ignored.
            file.delete();
        }
    }

    /** Runs the command and gives its output, or null where it could not be run or failed. */
    static String execCommand(String command) {
        try {
            // The command is split on whitespace and run without a shell, so quotes and pipes
            // reach the program as plain arguments. Error output is merged into the output so that
            // one stream is read to its end.
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            // waitFor comes after the output is fully read. A nonzero exit status gives null.
            return process.waitFor() == 0 ? output.toString() : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** CPU use in percent over a short interval, from /proc. */
    double getCpuUsage() throws IOException, InterruptedException {
        long[] before = cpuTimes();
        Thread.sleep(SAMPLE_MILLIS);
        long[] after = cpuTimes();
        long total = after[0] - before[0];
        // For example, 37 busy ticks of 400 give round(92.5) = 93, which gives 9.3 percent. An
        // interval with no ticks gives 0.
        return total <= 0 ? 0 : Math.round(1000.0 * (after[1] - before[1]) / total) / 10.0;
    }

    /** The device's CPU time and the busy part of it (the process's part, where a pid is given), in ticks. */
    private long[] cpuTimes() throws IOException {
        String[] cpu = firstLine("/proc/stat").trim().split("\\s+");
        long total = 0;
        // Sums at most the first eight counters of the "cpu" line, so later counters are left out.
        for (int i = 1; i <= 8 && i < cpu.length; i++) {
            total += Long.parseLong(cpu[i]);
        }
        // Counters 4 and 5 are idle and iowait.
        long busy = total - Long.parseLong(cpu[4]) - Long.parseLong(cpu[5]);
        if (pid >= 0) {
            String stat = firstLine("/proc/" + pid + "/stat");
            // The command name in parentheses may hold spaces or ')', so the text is cut after the
            // last ')'. The +2 skips ") ". fields[0] is then the state, so fields[11] and
            // fields[12] are utime and stime.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            busy = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        }
        return new long[] {total, busy};
    }

    static int getCpuCoreCount() {
        // Only "cpu" followed by digits counts as a core, so folders such as cpufreq are not
        // counted.
        File[] cores = new File(CPU_DIR).listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        return cores == null ? 0 : cores.length;
    }

    int getMaxCpuFreq() {
        return cpuFreqMhz("cpuinfo_max_freq", true);
    }

    int getMinCpuFreq() {
        return cpuFreqMhz("cpuinfo_min_freq", false);
    }

    /** The highest or lowest of the cores' cpufreq figures in MHz; 0 where the device has no cpufreq files. */
    private static int cpuFreqMhz(String file, boolean highest) {
        int result = 0;
        int cores = getCpuCoreCount();
        for (int i = 0; i < cores; i++) {
            try {
                int mhz = Integer.parseInt(firstLine(CPU_DIR + "cpu" + i + "/cpufreq/" + file).trim()) / 1000;
                // 0 means no figure yet, so the first readable core sets the start value.
                result = result == 0 ? mhz : highest ? Math.max(result, mhz) : Math.min(result, mhz);
            } catch (IOException e) {
                // this core has no cpufreq files
            }
        }
        return result;
    }

    /** The app's resident memory in KB, from /proc. */
    static long getAppMemory(Context context) throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("VmRSS:")) {
                return Long.parseLong(line.split("\\s+")[1]);
            }
        }
        throw new IOException("no VmRSS in /proc/self/status");
    }

    private static String firstLine(String path) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(path));
        // An empty file gives "", which makes the callers' parsing throw.
        return lines.isEmpty() ? "" : lines.get(0);
    }
}
