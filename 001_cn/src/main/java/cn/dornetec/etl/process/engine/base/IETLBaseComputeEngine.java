/*
 * Contract for computing a node's output documents from its input documents, given the engine and
 * parameters.
 */
package cn.dornetec.etl.process.engine.base;

import cn.dornetec.etl.base.IETLBaseProcessEngine;

import java.util.List;

import org.bson.Document;

public interface IETLBaseComputeEngine {

    /**
     * 计算节点数据集合
     */
    List<Document> compute(IETLBaseProcessEngine engine, Document params, List<Document> inDocs, List<Document> outDocs) throws Exception;
}
