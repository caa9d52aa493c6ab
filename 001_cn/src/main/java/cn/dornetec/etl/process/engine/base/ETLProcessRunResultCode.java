package cn.dornetec.etl.process.engine.base;

/**
 * ETL流程运行状态
 */
public class ETLProcessRunResultCode {

    /**
     * 失败
     */
    public static final int FAILD = 0;

    /**
     * 成功
     */
    public static final int SUCCESS = 1;
}
