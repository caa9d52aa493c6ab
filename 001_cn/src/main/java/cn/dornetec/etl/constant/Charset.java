/*
 * Holds the UTF-8 charset name as a shared constant.
 */
package cn.dornetec.etl.constant;

/**
 *
 * 字符集常量定义
 */
public class Charset {
        public static final String CHARSET = "utf-8";
}
