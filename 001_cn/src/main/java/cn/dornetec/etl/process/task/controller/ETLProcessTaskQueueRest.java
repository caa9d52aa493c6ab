/*
 * Exposes REST endpoints under /rest/etl/task for the ETL task queue. Each endpoint passes request
 * parameters to the task queue DAO and wraps the result in a JSON or success view. Listing,
 * lookup, deletion, bulk reset, clearing and saving all go through the single dao field, which is
 * the only state the class keeps.
 */
package cn.dornetec.etl.process.task.controller;

import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "etl",beanId = "ETLProcessTaskQueueRest", beanName = "ETL任务管理", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/task")
public class ETLProcessTaskQueueRest {

	@RestConfig(configName = "分页列出任务", method = "GET", url = "/list")
	@Params({ @Param(id = "applicationId", name = "应用id", required = false),
			@Param(id = "processId", name = "流程id", required = false),
			@Param(id = "status", name = "任务状态(0表示还没有被领取，1表示执行中，2表示执行失败，3表示已执行结束)", required = false), })
	public DocAndView listByPage(String applicationId, String processId, String status) throws Exception {
		// A blank or "*" value for any of the three filters drops that condition, so a call with
		// no parameters pages through all tasks.
		IBasePageBean<ETLProcessTaskQueueEntry> pageBean = dao.listByPage(applicationId, processId, status);
		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "清空所有任务", method = "POST", url = "/clear")
	public DocAndView clear() throws Exception {
		// This is read straight from the request rather than declared as a parameter. When it is
		// blank, the DAO deletes every task whose status is not the empty string, not just one
		// application's tasks.
		String applicationId = RequestUtil.getString("applicationId");

		int r = dao.clear(applicationId);
		return ViewUtil.getSuccessView(r);
	}

	@RestConfig(configName = "根据id删除任务", method = "POST", url = "/delete")
	@Params(@Param(id = "ids", name = "唯一ids", required = true))
	public DocAndView deleteById(String ids) throws Exception {
		int r = dao.deleteByIds(ids);
		return ViewUtil.getSuccessView(r);
	}

	@RestConfig(configName = "重置任务", method = "POST", url = "/changestatus")
	@Params(@Param(id = "ids", name = "唯一ids", required = true))
	public DocAndView changeStatus(String ids) throws Exception {
		// Puts each listed task back to status "0" with an empty serverId so it can be picked up
		// again. The view carries the number of ids that were found and reset.
		int r = dao.changeStatus(ids);
		return ViewUtil.getSuccessView(r);
	}

	@RestConfig(configName = "根据id获取任务信息", method = "GET", url = "/getById")
	@Params(@Param(id = "id", name = "任务的唯一id", required = true))
	public DocAndView getById(String id) throws Exception {
		ETLProcessTaskQueueEntry obj = dao.getById(id);
		return ViewUtil.getJsonView(obj);
	}

	@RestConfig(configName = "保存或更新任务", method = "POST", url = "/save")
	public DocAndView save() throws Exception {
		// RequestUtil fills the entry from the request fields, and the whole entry is handed to
		// the DAO's save.
		ETLProcessTaskQueueEntry obj = RequestUtil
				.getBean(ETLProcessTaskQueueEntry.class);

		dao.save(obj);
		return ViewUtil.getSuccessView("保存成功!");
	}

	private IETLProcessTaskQueueDao dao;
}
