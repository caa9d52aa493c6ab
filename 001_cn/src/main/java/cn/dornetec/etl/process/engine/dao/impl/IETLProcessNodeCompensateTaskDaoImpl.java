/*
 * Keeps rerun (compensation) task records for process transactions in a MongoDB collection. The
 * two engine-based update overloads read config and runtime values from the engine and pass them
 * to the full-parameter update, which refreshes or builds the record for a transactionId and
 * writes it back. get and delete match on both processId and transactionId.
 * listAllCompensateProcess returns the records with runStatus 0 whose wait time after the last
 * update has passed.
 */
package cn.dornetec.etl.process.engine.dao.impl;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeCompensateTaskDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeCompensateTaskEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.tomcat.util.buf.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessNodeCompensateTaskDao", beanName="流程重跑任务列表Dao", beanType = "Dao",autowired = false,singleton = true,hotMode = true)
public class IETLProcessNodeCompensateTaskDaoImpl extends MongoBaseDao<ETLProcessNodeCompensateTaskEntry> implements
		IETLProcessNodeCompensateTaskDao {
	@Override
	public void update(IETLBaseProcessEngine engine) throws Exception {
		// The rerun limit and compensate flag come from the node config here; the other overload
		// lets callers supply them directly.
		int maxReRunCount=engine.getProcessNodeConfig().getMaxReRunCount();
		int compensateFlag=engine.getProcessNodeConfig().getCompensateFlag();
		update(engine,maxReRunCount,compensateFlag);
	}

	@Override
	public void update(IETLBaseProcessEngine engine, int maxReRunCount, int compensateFlag) throws Exception {
		String compensateTime = engine.getProcessNodeConfig().getCompensateRule();
		String processName = engine.getProcessNodeConfig().getConfigName();
		String processId = engine.getProcessId();
		String transactionId = engine.getTransactionId();
		// The engine's running node ids are joined into one string, so the record stores which
		// nodes were running at that moment.
		String compensateNodeIds = StringUtils.join(engine.getRuningNodeIdQueue());
		String applicationId = engine.getProcessNodeConfig().getApplicationId();
		Document indoc=engine.getCompensateIndoc();
		String msg=engine.getResultMsg();
		update(processId,transactionId,maxReRunCount,compensateFlag,compensateTime,processName,applicationId,compensateNodeIds,
				indoc,msg);
	}

	@Override
	public void update(String processId, String transactionId, int maxReRunCount, int compensateFlag,
			String compensateTime, String processName, String applicationId, String compensateNodeIds, Document indoc, String msg) throws Exception {
		// Lookup and write match on transactionId only, unlike get and delete, which also require
		// processId.
		Bson filters = Filters.eq("transactionId", transactionId);
		Document doc = MongoUtil.getDoc(this.getCollection(), filters);
		if (doc != null) {
			// An existing record keeps its id, transactionId and processId. Only its rule, name
			// and status are reset, and _id is dropped from the copy before it is written back.
			doc.remove("_id");
			doc.put("compensateRule", compensateTime);
			doc.put("processName", processName);
			doc.put("status", "0");
		} else {
			doc = new Document();
			doc.put("processName", processName);
			doc.put("transactionId", transactionId);
			doc.put("processId", processId);
			doc.put("status", "0");
			doc.put("compensateRule", compensateTime);
			// Only a new record gets a freshly generated id.
			doc.put("id", DocumentUtil.getNewDocumentId());
		}
		doc.put("compensateFlag", compensateFlag);
		doc.put("maxReRunCount", maxReRunCount);
		doc.put("msg",msg);
		// createTime is set only when the record does not already carry one.
		doc.putIfAbsent("createTime", DateTimeUtil.getNow());
		doc.put("updateTime", DateTimeUtil.getNow());
		// Setting runStatus to 0 on every update makes the record eligible for
		// listAllCompensateProcess again.
		doc.put("runStatus", 0);
		doc.put("applicationId", applicationId);
		doc.put("compensateNodeIds",compensateNodeIds);
		doc.put("compensateIndoc",indoc);
		LogUtil.info(this.getClass(),msg,new Object[]{processName});
		// Writes the document under the same transactionId filter that was used for the lookup.
		MongoUtil.updateByFilters(this.getCollection(), filters, doc, true);
	}

	@Override
	public ETLProcessNodeCompensateTaskEntry get(String processId, String transactionId) throws Exception {
		Bson filters = Filters.and(Filters.eq("processId", processId), Filters.eq("transactionId", transactionId));
		Document doc = MongoUtil.getDoc(this.getCollection(), filters);
		if (doc == null) {
			// A missing record gives an empty entry rather than null, so callers must inspect its
			// fields.
			return new ETLProcessNodeCompensateTaskEntry();
		}
		return DocumentUtil.doc2Bean(doc, ETLProcessNodeCompensateTaskEntry.class);
	}

	@Override
	public void delete(String processId, String transactionId) throws Exception {
		Bson filters = Filters.and(Filters.eq("processId", processId), Filters.eq("transactionId", transactionId));
		MongoUtil.deleteByFilters(this.getCollection(), filters);
	}

	@Override
	public IBasePageBean<ETLProcessNodeCompensateTaskEntry> listByPage(
			String applicationId, Bson filters) throws Exception {
		// Narrows the caller's filters to the given application before paging.
		filters=ETLApplicationUtil.getApplicationFilters(filters, applicationId);
		return MongoPageUtil.listByPage(this, filters);
	}

	@Override
	public void update(ETLProcessNodeCompensateTaskEntry obj) throws Exception {
		// Saves the whole entry object, unlike the field-by-field updates above.
		MongoUtil.save(this.getCollection(), obj);
	}

	@Override
	public List<ETLProcessNodeCompensateTaskEntry> listAllCompensateProcess(String applicationId) throws Exception {
		List<ETLProcessNodeCompensateTaskEntry> runProcessNodeCompensateTaskEntrys=new ArrayList<>();
		//只查询可以进行重复执行的数据
		Bson filters = ETLApplicationUtil.getApplicationFilters(Filters.eq("runStatus",0),applicationId);
		List<ETLProcessNodeCompensateTaskEntry> processNodeCompensateTaskEntrys = MongoUtil.listBeans(this.getCollection(),
				filters, ETLProcessNodeCompensateTaskEntry.class);
		for(ETLProcessNodeCompensateTaskEntry obj:processNodeCompensateTaskEntrys){
			// compensateRule must parse as an integer. A non-numeric rule makes Integer.parseInt
			// throw, which aborts the whole listing. For example, a rule of "30" adds 30 to
			// updateTime in the unit chosen by field code 13. The entry is returned only if that
			// instant is strictly before now, so a time exactly equal to now is still excluded.
			String updateTime=obj.getUpdateTime();
			//计算重跑时间
			Date canRunTime= DateTimeUtil.addDateTime(updateTime,13,Integer.parseInt(obj.getCompensateRule()));
			//在上一次更新时间加上compensateRule的值之后才可以重跑
			if(canRunTime.getTime()<DateTimeUtil.getNowDate().getTime()){
				runProcessNodeCompensateTaskEntrys.add(obj);
			}
		}
		// Holds only the runStatus 0 entries whose wait has passed; the list may be empty.
		return runProcessNodeCompensateTaskEntrys;
	}
}
