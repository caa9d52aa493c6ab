/*
 * Holds a static helper whose signature converts a fastjson JSONArray into a Map.
 */
package cn.dornetec.etl.common;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

public class ETLConverUtil {
    public static Map<String, ?> listConverMap(JSONArray arrays){
        return null;
    }
}
