/*
 * String result codes for a node run: failure "0", continue "1", waiting "2" and normal end "end".
 */
package cn.dornetec.etl.process.engine.base;

public class ETLProcessNodeRunResult {

    /**
     * 失败
     */
    public static final String FAILD = "0";

    /**
     * 正常结束
     */
    public static final String END = "end";

    /**
     * 等待
     */
    public static final String WAITING = "2";

    /**
     * 继续执行
     */
    public static final String CONTINUE = "1";
}
