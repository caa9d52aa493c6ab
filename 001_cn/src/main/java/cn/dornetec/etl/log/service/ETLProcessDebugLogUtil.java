/*
 * Writes an engine's debug message to the info log only in debug mode, and shortens messages that
 * are too long.
 */
package cn.dornetec.etl.log.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.LogUtil;

public class ETLProcessDebugLogUtil {

    private static String maxLogBodyLength = ConfigUtil.getConfig("etl.debuglog.maxlength", "10000");
    public static void log(IETLBaseProcessEngine engine, String logType, String msg) {
        if(engine.getDebug() == false) {
            return;
        }

        // With the default limit of 10000, a 10005-character message keeps its first 10000
        // characters, followed by "......".
        if(msg.length() > Integer.parseInt(maxLogBodyLength)) { //消息体太长，则截该内容
            msg = msg.substring(0, Integer.parseInt(maxLogBodyLength)) + "......";
        }
        LogUtil.info("调试信息=>"+msg);
    }
}
