package com.gardazo.xpos;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to pos_log.txt in the files folder of the context given to SdkUtils.init; before
 * that, nothing is written.
 */
public class LogFileConfig {
    private static LogFileConfig instance;

    public static synchronized LogFileConfig getInstance() {
        if (instance == null) {
            instance = new LogFileConfig();
        }
        return instance;
    }

    public synchronized void writeLog(String line) {
        File dir = SdkUtils.getLogDir();
        if (dir == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(dir, "pos_log.txt"), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            AppLog.warn("writeLog: " + e);
        }
    }
}
