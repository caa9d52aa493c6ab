/*
 * Symmetric encode and decode pair: any round trip returns the input, and secretkey is never read.
 */
package cn.dornetec.framework.core.util.algorithm;

public class CORESM4Util {
    // 目前直接返回原文，不做处理
    public  static String encode(String body,String secretkey){
        return  body;
    }

    // 目前直接返回原文，不做处理
    public  static String decode(String body,String secretkey){
        return  body;
    }
}
