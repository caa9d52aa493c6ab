package cn.dornetec.etl.process.engine.base;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;

import java.util.List;

import org.bson.Document;

/**
 * Reads rows for the given SQL. Node instance and params are passed along with the incoming indoc.
 */
public interface IETLBaseReadDataEngine {

    /**
     * 抽取数据
     * @param sql 待执行SQL
     * @param engine ETL流程运行引擎
     * @param indoc 数据流入集合
     * @param insNode 流程记录实例对像
     * @param params 参数变量列表
     * @return 返回执行结果
     * @throws Exception
     */
    List<Document> read(String sql, IETLBaseProcessEngine engine,Document indoc, ETLProcessNodeInstanceEntry insNode, Document params) throws Exception;

}
