/*
 * Writes the node's data rows to Redis under one key, stored as a JSON string, hash, list or set
 * according to dataType. The data source configuration for dbConnId chooses the call style.
 * Cluster connections use RedisUtil calls that take no database index; other connections use
 * JRedisUtil with dbindex. Variables in key and dbindex are resolved before the write. Success
 * records the row count on the instance record. A failure replaces indoc with a failure document
 * and goes to executeAssertion, which may halt the flow before endNode saves and routes.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.ArrayList;

import org.bson.Document;

/**
 * 
 * ETL批量传输控制器类(Redis节点)
 * 
 * 	 输入数据示例:{
 * 					"TABLE_NAME":"testTable",
 * 					"DATA":[{m1:"aa",m2:21},{m1:"bb",m2:22},{m1:"cc",m2:23},{m1:"dd",m2:24}]
 * 	 			  }
 */
@BeanConfig(appId="etl",beanId="etl.drive.redisWriteNode",beanName="Redis数据输出节点",beanType="Service",autowired=true,singleton=true,hotMode=true)
public class ETLRedisWriteNode extends AbsETLBaseNodeDrive {


	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnResultFlag);
		String dbConnId = modelNodeDoc.getString("dbConnId");
		String nodeId = modelNodeDoc.getString("pNodeId");
		String dataType = modelNodeDoc.getString("dataType");
		String key = modelNodeDoc.getString("key");
		String assertAction = modelNodeDoc.getString("assertAction");
		String dbindex = DocumentUtil.getString(modelNodeDoc, "dbindex");
		// Only the clusterFlag of this configuration is used; it decides between the two client
		// utilities below.
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dbConnId);
		boolean clusterFlag = dataSourceConfig.getClusterFlag();
		//相关变量转换
		Document varDoc = getParamsVariantDoc(engine, indoc,false);
		// Placeholders in key and dbindex are replaced from the variable document. This lets one
		// node write to a different key or database index on each run, and it must happen before
		// any write uses them.
		key = ETLSystemVarintUtil. replaceStringParams(engine, modelNodeDoc, indoc, key, varDoc);
		dbindex = ETLSystemVarintUtil. replaceStringParams(engine, modelNodeDoc, indoc, dbindex, varDoc);
		
		//------修改节点状态
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if(insNode==null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		boolean exceptionFlag = false;
		try {
			// Exact, case-sensitive match on the four type names. Any other value writes nothing
			// but still reaches the success steps below.
			if(dataType.equals("string")) {
				//进行字符型数据写入
				String jsonStr = JsonUtil.docs2Json(engine.getData(indoc));
				if(clusterFlag) {
					RedisUtil.set(dbConnId, key, jsonStr);
				}else {
					JRedisUtil.set(dbConnId, dbindex, key, jsonStr);
				}
			}else if(dataType.equals("hash")) {
				if(clusterFlag) {
					RedisUtil.setHash(dbConnId, key, engine.getData(indoc));
				}else {
					JRedisUtil.setHashByDbindex(dbConnId, dbindex, key, engine.getData(indoc));
				}
			}else if(dataType.equals("list")) {
				if(clusterFlag) {
					RedisUtil.newSetList(dbConnId, key, engine.getData(indoc));
				}else {
					JRedisUtil.newSetListByDbindex(dbConnId, dbindex, key, engine.getData(indoc));
				}
			}else if(dataType.equals("set")) {
				if(clusterFlag) {
					RedisUtil.setSet(dbConnId, key, engine.getData(indoc));
				}else {
					JRedisUtil.setSetByDbindex(dbConnId, dbindex, key, engine.getData(indoc));
				}
			}
			// The same total row count fills both the cumulative and the last update-success
			// counters; the failure counters are left untouched.
			insNode.setUpdateSuccessCount(engine.getDataTotalCount(indoc));
			insNode.setLastUpdateSuccessCount(engine.getDataTotalCount(indoc));
			insNode.setResultCode(1);
		}catch(Exception e) {
			ExceptionUtil.log(e);
			exceptionFlag = true;
			// Downstream nodes get state=false, the node id, the error text and an empty data list
			// instead of the rows that failed to write.
			indoc = new Document();
			indoc.put("state",false);
			indoc.put("nodeId",nodeId);
			indoc.put("msg",e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
			insNode.setResultCode(0);
			ETLProcessDebugLogUtil.log(engine, "调试", "数据写入失败:"+indoc.toJson());
		}finally {
			//执行断言逻辑
			assertFlag = executeAssertion(engine,modelNodeDoc,indoc,exceptionFlag);
			insNode.setAssertResult(assertFlag);
			engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
			//判断断言失败后是否需要继续运行
			if(assertFlag==0 && "1".equals(assertAction)) {
				saveInsNodes(engine, insNode);
				engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
				return "0";
			}
		}

		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,true);
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);
		//将该节点写入到数据引擎中
		saveInsNodes(engine, insNode);
		// startNode always passes true, so its own path always routes to the next node.
		if(gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}else {
			return "1";
		}
		
	}
	
	/**
	 * 0 only when exceptionAssert is "0" and the write threw; otherwise 1.
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc, Document indoc,boolean exceptionFlag) throws Exception {
		//首先处理异常错误的方案
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
		if(exceptionAssert.equals("0") && exceptionFlag) {
			return 0;
		}
		return 1;
	}

	/**
	 * Looked up by connection id in startNode to read whether the Redis source is a cluster.
	 */
	private IDataSourceConfigDao dataSourceConfigDao;
}
