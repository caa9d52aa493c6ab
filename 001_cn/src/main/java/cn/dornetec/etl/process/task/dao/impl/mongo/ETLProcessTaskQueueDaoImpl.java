/*
 * Stores ETL task queue entries in the MongoDB collection provided by MongoBaseDao, building
 * Filters queries and delegating reads, writes, counts and paging to MongoUtil and MongoPageUtil.
 * Each task has a string status and a serverId, and an empty serverId marks a task nobody has
 * taken. listWaitingTask selects such tasks. lockUpdate writes to a task only if its serverId is
 * still empty, so a claim on a listed task returns 0 when another writer set serverId first.
 * changeStatus returns tasks to that waiting state.
 */
package cn.dornetec.etl.process.task.dao.impl.mongo;

import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl",beanId = "ETLProcessTaskQueueDao", beanName = "ETL任务管理", beanType = "Dao", autowired = false, singleton = true,hotMode=true)
public class ETLProcessTaskQueueDaoImpl extends MongoBaseDao<ETLProcessTaskQueueEntry>
		implements IETLProcessTaskQueueDao {
	@Override
	public ETLProcessTaskQueueEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(this.getCollection(), id,
				ETLProcessTaskQueueEntry.class);
	}

	@Override
	public int delete(ETLProcessTaskQueueEntry processTaskQueueEntry) throws Exception {
		return MongoUtil.deleteByBean(this.getCollection(), processTaskQueueEntry);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		return MongoUtil.deleteByIds(this.getCollection(), ids);
	}

	@Override
	public int deleteByProcessId(String processId) throws Exception {
		Bson filters = Filters.eq("processId",processId);
		return MongoUtil.deleteByFilters(this.getCollection(), filters);
	}

	@Override
	public Document save(ETLProcessTaskQueueEntry processTaskQueueEntry) throws Exception {
		return MongoUtil.save(this.getCollection(), processTaskQueueEntry);
	}

	@Override
	public IBasePageBean<ETLProcessTaskQueueEntry> listByPage(String applicationId,String processId, String status) throws Exception {
		// Matches any document whose id is not the empty string, giving later conditions a base to
		// be and-ed onto. A blank or "*" argument skips its condition.
		Bson filters = Filters.ne("id","");
		if (StringUtils.isNotBlank(status) && !status.equals("*")) {
			filters=Filters.and(filters,Filters.eq("status", status));
		}
		if (StringUtils.isNotBlank(applicationId) && !applicationId.equals("*")) {
			filters=Filters.and(filters,Filters.eq("applicationId", applicationId));
		}
		if (StringUtils.isNotBlank(processId) && !processId.equals("*")) {
			filters=Filters.and(filters,Filters.eq("processId", processId));
		}
		return MongoPageUtil.listByPage(this, filters);
	}

	@Override
	public ETLProcessTaskQueueEntry getByTransactionId(String transactionId) throws Exception {
		Bson filters = Filters.eq("transactionId", transactionId);
		return MongoUtil.getBean(this.getCollection(), filters,
				ETLProcessTaskQueueEntry.class);
	}

	@Override
	public List<ETLProcessTaskQueueEntry> listWaitingTask(int topNum,int startTaskLevel,int endTaskLevel) throws Exception {
		// A sort value of -1 orders createTime newest first. Any configured value other than
		// "desc", including "asc", gives 1, which is oldest first.
		int sort=-1;
		String taksSortNumberSort=ConfigUtil.getConfig("etl.task.execute.sort", "desc");
		if(!taksSortNumberSort.equals("desc")) {
			sort=1;
		}
		// Only tasks with status "0" and an empty serverId qualify. The taskLevel bounds are
		// inclusive, so bounds 1 and 3 select levels 1, 2 and 3.
		Bson filters = Filters.and(Filters.eq("status", "0"),
				Filters.eq("serverId", ""),
				Filters.gte("taskLevel", startTaskLevel),
				Filters.lte("taskLevel", endTaskLevel));
		List<Document> docs = MongoUtil.listTopDocs(this.getCollection(), "createTime",sort, filters, topNum);
		if (docs.size() > 0) {
			return DocumentUtil.docs2Beans(docs, ETLProcessTaskQueueEntry.class);
		}
		return new ArrayList<ETLProcessTaskQueueEntry>();
	}

	@Override
	public int lockUpdate(ETLProcessTaskQueueEntry processTaskQueueEntry) throws Exception {
		// Matching on the empty serverId as well as the id makes this update a claim. If another
		// writer already set serverId, nothing matches and 0 is returned.
		Bson filters = Filters.and(Filters.eq("id", processTaskQueueEntry.getId()),
				Filters.eq("serverId", ""));
		UpdateOptions options = new UpdateOptions();
		options.upsert(false);
		BasicDBObject updateObj = new BasicDBObject();
		// The whole converted bean goes into $set. Upsert is off, so an id that is not stored adds
		// no document.
		updateObj.put("$set", DocumentUtil.bean2Doc(processTaskQueueEntry));
		UpdateResult r = this.getCollection().updateMany(filters, updateObj, options);
		return (int) r.getModifiedCount();
	}

	@Override
	public int changeStatus(String ids) throws Exception {
		// ids is a comma-separated list. Ids with no stored task are skipped and not counted, and
		// a repeated id is reset and counted again.
		String[] idsArray = ids.split(",");
		int i = 0;
		for (String id : idsArray) {
			ETLProcessTaskQueueEntry processTaskQueueEntry = this.getById(id);
			if (processTaskQueueEntry == null) {
				continue;
			}
			// Sets status to "0" and clears serverId and threadId so that listWaitingTask can
			// select the task again. resetTime is stamped with the current time.
			processTaskQueueEntry.setStatus("0");
			processTaskQueueEntry.setServerId("");
			processTaskQueueEntry.setMsg("已重置");
			processTaskQueueEntry.setEndTime("");
			processTaskQueueEntry.setResetTime(DateTimeUtil.getNow());
			processTaskQueueEntry.setThreadId("");
			this.save(processTaskQueueEntry);
			i++;
		}
		return i;
	}

	@Override
	public int deleteByTime(String timeStr) throws Exception {
		// Deletes tasks whose createTime is at or before timeStr, compared as strings.
		Bson filters = Filters.lte("createTime", timeStr);
		return MongoUtil.deleteByFilters(this.getCollection(), filters);
	}

	@Override
	public int clear(String applicationId) throws Exception {
		// With no applicationId, this matches documents whose status is not the empty string. When
		// an applicationId is given, it replaces that condition, so all of that application's
		// tasks are removed whatever their status.
		Bson filters = Filters.ne("status", "");
		if (StringUtils.isNotBlank(applicationId)) {
			filters=Filters.eq("applicationId", applicationId);
		}
		return MongoUtil.deleteByFilters(this.getCollection(), filters);
	}

	@Override
	public boolean checkProcessTaskIsExist(String processId) throws Exception {
		// Treats status "0", status "1", or any status string that sorts at or after "4" as still
		// present for the process. Statuses "2" and "3" do not count.
		Bson filters = Filters.and(Filters.eq("processId", processId),
				Filters.or(Filters.eq("status", "0"), Filters.eq("status", "1"),
						Filters.gte("status", "4")));
		Document doc = MongoUtil.getDoc(this.getCollection(), filters);
		if (doc != null) {
			return true;
		}
		return false;
	}

	@Override
	public int geteCountByStatus(String status, String createTime) throws Exception {
		// Counts only tasks created strictly after createTime.
		Bson filters = Filters.and(Filters.eq("status", status),Filters.gt("createTime", createTime));
		return MongoUtil.getCount(this.getCollection(), filters);
	}

	@Override
	public int geteCountByStatusAndApplication(String status, String createTime, String applicationId)
			throws Exception {
		Bson filters = Filters.and(Filters.eq("status", status),Filters.gt("createTime", createTime));
		filters = Filters.and(Filters.eq("applicationId", applicationId),filters);
		return MongoUtil.getCount(this.getCollection(), filters);
	}
	
	@Override
	public IBasePageBean<ETLProcessTaskQueueEntry> listByPage(Bson filters) throws Exception {
		return MongoPageUtil.listByPage(this, filters);
	}
}
