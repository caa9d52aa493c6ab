/*
 * Shared string constants used as document field names, parameter keys and node role lists across
 * the ETL code.
 */
package cn.dornetec.etl.common;

public class ETLConstantUtil {
    public static String CRUDTAG="P_TAG_IUD";
    public static String DATAKEY="data";
    public static String P_ENDFLAG="P_ENDFLAG";
    public static String P_FILTERSFLAG="P_FILTERSFLAG";
    //模型对应的数据源ID
    public static String P_MODEL_DATASRCID="P_MODEL_DATASRCID";
    //运行单节点标识
    public static String P_RUN_SINGLENODEFLAG="P_RUN_SINGNGLEODEFLAG";

    /**
     * Source keys mix a prefixed tag ID with plain field names such as dataSourceId, tableName and
     * nodeId.
     */
    public static String SOURCE_TAG_ID="P_TAG_ID";

    public static String SOURCE_DATASOURCEID="dataSourceId";
    public static String SOURCE_TABLENAME="tableName";
    public static String SOURCE_NODEID="nodeId";

    public static String SOURCE_TOTALCOUNT="total";
    public static String SOURCE_PREV_NODEID="P_PREV_NODEID";//来源前置节点
    /**
     * Role lists are comma-separated, and "api" appears in both the source list and the target
     * list.
     */
    public static String NODEROLE_SOURCE="source,api";
    public static String NODEROLE_TARGET="target,api";
    //个性化参数
    //读取文件节点参数
    public static String NODE_READ_FIELLIST="ReadFileList";
    //测试读取数据接口参数
    public static String RESULT_INDOC="result_indoc";

    public static String RESULT_DATA="result_data";
}
