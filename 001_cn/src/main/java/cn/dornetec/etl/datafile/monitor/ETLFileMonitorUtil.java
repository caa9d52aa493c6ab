/*
 * Keeps one ETLFileMonitor per path in a static map, so monitors can be started and stopped by
 * path alone.
 */
package cn.dornetec.etl.datafile.monitor;

import java.util.HashMap;

public class ETLFileMonitorUtil {
    private static HashMap<String, ETLFileMonitor> fileMonitors = new HashMap<String, ETLFileMonitor>();

    public ETLFileMonitorUtil() {

    }

    public static boolean startMonitor(String filePath, long interval, String processId, boolean syncFlag) throws Exception {
        ETLFileMonitor monitor = fileMonitors.get(filePath);
        // A path already in the map keeps its first monitor, and the new interval, processId and
        // syncFlag are ignored.
        if (monitor == null) {
            monitor = new ETLFileMonitor(filePath, interval, processId, syncFlag);
            monitor.start();
            // The monitor is stored and true is returned even when start() found no directory.
            // Later calls for that path then do nothing until stopMonitor removes it.
            fileMonitors.put(filePath, monitor);
        }
        return true;
    }

    public static boolean stopMonitor(String filePath) throws Exception {
        ETLFileMonitor monitor = fileMonitors.get(filePath);
        if (monitor != null) {
            monitor.getMonitor().stop();
            fileMonitors.remove(filePath);
            return true;
        }
        return false;

    }

    public static HashMap<String, ETLFileMonitor> getFileMonitors() {
        return fileMonitors;
    }

    public static void setFileMonitors(HashMap<String, ETLFileMonitor> fileMonitors) {
        ETLFileMonitorUtil.fileMonitors = fileMonitors;
    }
}
