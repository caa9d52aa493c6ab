/*
 * Writes a generated sequence value into a configured field of each incoming row, then can publish
 * the values written, and routes to the next node. The seqType setting picks the source: "0"
 * counts locally from startNum by addNum and can persist the next value per process and node. "2"
 * takes each value from a Redis INCR on a key built from the process and node ids. Any other value
 * runs the configured SQL once per row and uses the first column returned. The first two sources
 * share the same clamping, zero padding and prefixing.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeLastRunTimeEntry;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;

/**
 * 编号节点
 * 
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.sequenceNode", beanName = "序列生成节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLSequenceNode extends AbsETLBaseNodeDrive {
	/**
	 * Read only by the Redis branch, to learn whether the Redis connection is clustered.
	 */
	private IDataSourceConfigDao dataSourceConfigDao;

	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnNextNode) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnNextNode);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String seqType = DocumentUtil.getString(modelNodeDoc, "seqType");
		String fieldId = DocumentUtil.getString(modelNodeDoc, "fieldId");
		long startNum = DocumentUtil.getInteger(modelNodeDoc, "startNum");
		int addNum = DocumentUtil.getInteger(modelNodeDoc, "addNum");
		int maxNum = DocumentUtil.getInteger(modelNodeDoc, "maxNum");
		String dbConnId = DocumentUtil.getString(modelNodeDoc, "dbConnId");
		String redisConnId = DocumentUtil.getString(modelNodeDoc, "redisConnId", "redis");
		String sql = DocumentUtil.getString(modelNodeDoc, "sql");
		String saveSeqFlag = DocumentUtil.getString(modelNodeDoc, "saveSeqFlag");
		// With skipExistFlag set, rows that already contain the target field keep their value,
		// take no number and do not advance the counter.
		boolean skipExistFlag = DocumentUtil.getString(modelNodeDoc, "skipExistFlag","0").equals("1");
		String seqNumStartStr = DocumentUtil.getString(modelNodeDoc, "seqNumStartStr");
		int minLength = DocumentUtil.getInteger(modelNodeDoc, "minLength");
		int exportSequenceNo = DocumentUtil.getInteger(modelNodeDoc, "exportSequenceNo");
		int saveToGlobalVariable = DocumentUtil.getInteger(modelNodeDoc, "saveToGlobalVariable");

		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if(insNode==null){
			insNode = new ETLProcessNodeInstanceEntry();
		}
		List<String> resultSeqList = new ArrayList<>();

		List<Document> dataDocs = engine.getData(indoc);
		if(seqType.equals("0")){
			IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory.getBean(IETLProcessNodeLastRunTimeDao.class);
			ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(engine.getProcessId(),nodeId);
			//保存下序列值,下次生成从上次的值开始
			if(saveSeqFlag.equals("1") && !processNodeLastRunTimeEntry.getCurrentNodeSeqNum().equals("0")){
				startNum = Long.parseLong(processNodeLastRunTimeEntry.getCurrentNodeSeqNum());
			}
			long currentNum =startNum;
			for(Document dataDoc:dataDocs){
				if(skipExistFlag && dataDoc.containsKey(fieldId)){
					continue;
				}
				// Once the counter passes a positive maxNum, every remaining row gets maxNum
				// itself; zero or less means no upper limit.
				if(maxNum > 0 && currentNum>maxNum){
					currentNum = maxNum;
				}
				String newCurrentNum = String.valueOf(currentNum);
				// Left-pads with zeros to minLength and then prefixes seqNumStartStr: startNum 1,
				// addNum 1, minLength 4 and prefix "A" give "A0001", "A0002"; values already
				// minLength characters or longer are neither padded nor cut.
				if(minLength>0){
					if(newCurrentNum.length()<minLength) {
						int tmpLength = minLength - newCurrentNum.length();
						for(int i =0 ; i < tmpLength; i++) {
							newCurrentNum = "0" + newCurrentNum;
						}
					}
				}
				newCurrentNum = seqNumStartStr + newCurrentNum;
				dataDoc.put(fieldId, newCurrentNum);
				currentNum+=addNum;
				if(exportSequenceNo==1){
					resultSeqList.add(newCurrentNum);
				}
			}
			//保存下序列值,下次生成从上次的值开始
			if(saveSeqFlag.equals("1")){
				// The value stored is the one after the last increment, so the next run continues
				// from it: after the two rows above, 3 is saved.
				processNodeLastRunTimeEntry.setCurrentNodeSeqNum(String.valueOf(currentNum));
				processNodeLastRunTimeDao.update(engine.getProcessId(), nodeId,String.valueOf(currentNum));
			}
		}else if(seqType.equals("2")){
			// startNum and addNum play no part here; Redis INCR on a missing key yields 1, so
			// numbering starts at 1 and rises by 1 per row, shared across every run of this
			// process and node.
			P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(redisConnId);
			boolean clusterFlag = dataSourceConfig.getClusterFlag();
			String key = engine.getProcessId()+"_"+nodeId;
			Jedis jedis = null;
			ShardedJedis  shardedJedis =null;
			if(clusterFlag) {
				shardedJedis = RedisUtil.getShardedJedis(redisConnId);
			}else {
				jedis = JRedisUtil.getJedis(redisConnId);
			}
			try {
				for(Document dataDoc:dataDocs){
					if(skipExistFlag && dataDoc.containsKey(fieldId)){
						continue;
					}
					long currentNum = 0;
					if(clusterFlag) {
						currentNum = shardedJedis.incr(key);
					}else {
						currentNum = jedis.incr(key);
					}
					if(maxNum > 0 && currentNum>maxNum){
						currentNum = maxNum;
					}
					String newCurrentNum = String.valueOf(currentNum);
					if(minLength>0){
						if(newCurrentNum.length()<minLength) {
							int tmpLength = minLength - newCurrentNum.length();
							for(int i =0 ; i < tmpLength; i++) {
								newCurrentNum = "0" + newCurrentNum;
							}
						}						
					}
					newCurrentNum = seqNumStartStr + newCurrentNum;
					dataDoc.put(fieldId, newCurrentNum);
					if(exportSequenceNo==1){
						resultSeqList.add(newCurrentNum);
					}
				}
			} catch (Exception e) {
				// A Redis error is logged and rethrown, so the node does not move on with
				// rows that got no number.
				ExceptionUtil.log(e);
				throw e;
			}finally{
				if(jedis!=null){
					JRedisUtil.close(jedis);
				}
				if(shardedJedis!=null){
					RedisUtil.close(shardedJedis);
				}
			}
		}else{
			// A blank sql leaves the rows untouched. The value is used as returned, with no
			// clamping, padding or prefix, and a query that returns no row leaves the field unset.
			if(StringUtils.isNotBlank(sql)){
				ResultSet rs = null;
				PreparedStatement pstmt = null;
				Connection conn = ETLRdbUtil.getConnection(dbConnId);
				try {
					for(Document dataDoc:dataDocs){
						if(skipExistFlag && dataDoc.containsKey(fieldId)){
							continue;
						}
						// A new statement is prepared, run and closed for each row, so each row
						// gets its own query result.
						pstmt = conn.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY); 
						rs = pstmt.executeQuery();
						if (rs.next()) {
							Object obj = rs.getObject(1);
							dataDoc.put(fieldId, obj);
							// Unlike the other two sources, values are collected here whether or
							// not exportSequenceNo is 1.
							resultSeqList.add(obj.toString());
						}
						//关闭结果集
						if(rs!=null){
							rs.getStatement().close();
							rs.close();
						}
					}
				} catch (Exception e) {
					throw e;
				}finally {
					if(pstmt!=null && !pstmt.isClosed()){
						pstmt.close();
					}
					if(rs!=null && !rs.isClosed()){
						rs.close();
					}
					conn.close();
				}
			}
		}
		// Values are joined with commas, for example "A0001,A0002".
		if(exportSequenceNo==1){
			engine.addApiResultData("seqList", StringUtils.join(resultSeqList,","));
		}
		// With seqType "0" or "2" the list is filled only when exportSequenceNo is 1, so otherwise
		// this global variable holds an empty string.
		if(saveToGlobalVariable==1) {
			engine.put(nodeId+"_SEQLIST", StringUtils.join(resultSeqList,","));
		}
		this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		return this.endNode(engine, modelNodeDoc, insNode, indoc,params, assertFlag, true);
	}
	
	/**
	 * Saves the node instance, then returns the router's result when gotoNextNodeFlag is true and
	 * "1" otherwise; startNode always passes true.
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine,Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode,Document indoc,Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode,indoc, params,assertFlag,gotoNextNodeFlag);
		this.saveInsNodes(engine, insNode);
		if(gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc,insNode, indoc,null,assertFlag);
		}else {
			return "1";
		}
	}
}
