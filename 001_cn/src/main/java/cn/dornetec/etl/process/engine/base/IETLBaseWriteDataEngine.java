package cn.dornetec.etl.process.engine.base;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;

import org.bson.Document;

/**
 * Writes the data carried in indoc. Nothing is returned, so failures surface only as thrown
 * exceptions.
 */
public interface IETLBaseWriteDataEngine {

    /**
     * 写入数据
     * @param engine ETL流程运行引擎
     * @param indoc 数据流入集合
     * @param insNode 流程记录实例对像
     * @param params 参数变量列表
     * @throws Exception
     */
    void execute(IETLBaseProcessEngine engine, Document indoc, ETLProcessNodeInstanceEntry insNode, Document params) throws Exception;

}
