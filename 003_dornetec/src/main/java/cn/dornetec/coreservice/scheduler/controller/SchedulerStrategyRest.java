/*
 * Exposes REST endpoints over stored scheduling strategies; each one delegates to the dao field
 * and wraps the result in a DocAndView built by ViewUtil. The endpoints cover lookup by id, a
 * text/value option list, paged listing, save with a ruleId uniqueness check, bulk delete by
 * comma-separated ids, and export of chosen entries as a downloadable stream. No state is kept
 * between calls apart from the dao field.
 */
package cn.dornetec.coreservice.scheduler.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestModelId;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/***
 * 调度策略管理服务类
 *
 */
@BeanConfig(appId="core",beanId="SchedulerStrategyRest" , beanName="调度策略管理服务类" , beanType="Controller" , autowired=true, singleton=true, hotMode=true)
@RestConfig(url="/rest/core/scheduler/strategy")
public class SchedulerStrategyRest {
	//注入schedulerStrategyDao类
	private ISchedulerStrategyDao dao;
	
	/***
	 * 根据id获取定时规则配置信息
	 * @param id
	 * @return DocAndView
	 * @throws Exception
	 */		
	@RestModelId("SchedulerRuleConfig")
	@RestConfig(configName="根据id获取定时策略信息", method="GET", url="/detail/{id}")
	@Params(@Param(id="id", name="唯一id",required=true))
	public DocAndView getById(String id) throws Exception {
		// Whatever the DAO returns, including null, is passed straight to the JSON view.
		P_SchedulerStrategyEntry obj =dao.getById(id);
		return ViewUtil.getJsonView(obj);
	}
	
	/***
	 * 定时策略选择
	 * @return DocAndView
	 * @throws Exception
	 */		
	@RestConfig(configName="定时策略选择", method="GET", url="/select")
	public DocAndView schedulerStrategySelect() throws Exception {
		List<P_SchedulerStrategyEntry> schedulerStrategyEntrys = dao.listAll();
		// Each strategy becomes one option pair, in the order the DAO lists them: text holds the
		// rule name and value holds the rule id, for example {text: "Daily", value: "R1"}.
		List<Document> docs = new ArrayList<Document>();
		for(P_SchedulerStrategyEntry schedulerStrategyEntry:schedulerStrategyEntrys){
			Document doc = new Document();
			doc.put("text", schedulerStrategyEntry.getRuleName());
			doc.put("value",  schedulerStrategyEntry.getRuleId());
			docs.add(doc);						
		}		
		return ViewUtil.getJsonView(docs);
	}
	
	/***
	 * 分页查询调度策略
	 * 
	 * @return DocAndView
	 * @throws Exception
	 */
	@RestConfig(configName="分页查询调度策略",method="GET",url="/list/page")
	@Params({
		@Param(id="PageNo",name="当前页兼容page"),
		@Param(id="pageSize",name="每页显示数兼容rows"),
		@Param(id="sort",name="动态排序字段"),
		@Param(id="order",name="排序方向ASC|DESC"),
		@Param(id="filters",name="动态过滤条件",sampleValue="{\"fieldName\":\"value\"}"),
		@Param(id="searchFilters",name="动态搜索条件",sampleValue="{\"title\":\"test\",\"content\":\"test\"}")
	})
	public DocAndView listByPage() throws Exception {	
		// The DAO call receives no arguments here, and the whole page bean is serialized as the
		// response.
		IBasePageBean<P_SchedulerStrategyEntry> pageBean =dao.listByPage();				
		return ViewUtil.getJsonView(pageBean);
	}
	
	/***
	 * 保存或更新调度策略
	 * @throws Exception
	 * @return DocAndView
	 */
	@RestConfig(configName="保存或更新调度策略",method="POST",url="/save")
	public DocAndView save(P_SchedulerStrategyEntry obj) throws Exception {		
		String id=obj.getId();		
		// Looks up any stored strategy that already uses the submitted ruleId, so that ruleId
		// stays unique across entries.
		P_SchedulerStrategyEntry cfgobj1=dao.getByRuleId(obj.getRuleId());
		// Rejects only a clash with a different record. If "R1" is stored under id "a", a
		// submission with a blank id or with id "b" is refused, while a submission with id "a" is
		// an update of itself and passes.
		if(cfgobj1!=null && (StringUtils.isBlank(id) || !id.equals(cfgobj1.getId()))){
			return ViewUtil.getErrorView( obj.getRuleId()+"已经存在，请更换其他id");
		}
		// The DAO's integer result is sent back as the success message text.
		int i=dao.save(obj);				
		return ViewUtil.getSuccessView(String.valueOf(i));
	}
	
	/***
	 * 删除定时策略
	 * 
	 * @param ids
	 * @return DocAndView
	 * @throws Exception
	 */
	@RestConfig(configName="删除定时策略",method="POST", url="/delete")
	@Params(@Param(id="ids", name="唯一ids", required=true, tip="ids不能为空",remark="多个用逗号分隔"))
	public DocAndView deleteById(String ids) throws Exception {
		// The number of rows the DAO reports as deleted is returned under the key "number".
		int r = dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	/***
	 * 导出定时策略配置
	 * 
	 * @param ids
	 * @return DocAndView
	 * @throws Exception
	 */		
	@RestConfig(configName = "导出定时策略配置", method = "GET",url = "/export")
	@Params(@Param(id = "ids", name="根据id导出定时策略配置多个用逗号分隔",required = true))
	public DocAndView exportById(String ids) throws Exception {	
		// Stays empty if the id list matches nothing, which makes the download name just ".bson".
		String fileName="";
		//获取定时器配置对象
		List<P_SchedulerStrategyEntry> configList = dao.listByIds(ids);
		List<Document> outdocs = new ArrayList<Document>();
		for(P_SchedulerStrategyEntry cfgObj:configList){
			Document outdoc=new Document();			
			// Takes the first non-blank rule name in list order as the download name; later
			// entries do not change it.
			if(StringUtils.isBlank(fileName)){
				fileName=cfgObj.getRuleName();
			}
			// Each exported item is wrapped in a document keyed by the entity's @Table name, so
			// the export records which table every entry belongs to.
			outdoc.put(P_SchedulerStrategyEntry.class.getAnnotation(Table.class).name(),  DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);			
		}
		// The output is the JSON text of all wrapped documents, encoded as UTF-8 bytes and
		// streamed from memory.
		InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes("utf-8"));
		DocAndView dv = ViewUtil.getFileStreamView(fileName + ".bson", is);
		return dv;
	}

}
