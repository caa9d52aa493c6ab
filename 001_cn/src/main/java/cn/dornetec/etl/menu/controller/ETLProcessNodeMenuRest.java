/*
 * Serves the ETL process designer's node templates over REST. It can save a custom node template
 * (asking before it overwrites one with the same name), fetch, delete, list and export templates,
 * and build the node menu for the designer's left panel. The menu endpoint joins built-in node
 * groups, parsed from fixed JSON strings, with custom templates. It finds those templates by
 * walking the category tree recursively in getChildrenNode. Every handler uses the two DAO fields,
 * which the shown code never assigns. They therefore have to be set on this singleton before any
 * request reaches it.
 */
package cn.dornetec.etl.menu.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeTemplateDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 流程节点左侧菜单rest
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessNodeMenuRest", beanName = "流程设计左则菜单管理服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/node/template")
public class ETLProcessNodeMenuRest{

	/**
	 * Category tree access, used only by getChildrenNode to list sub-categories and test for
	 * leaves under a given category id.
	 */
	private  IAppServiceCategoryDao  appServiceCategoryDao;
	/**
	 * Template storage shared by every endpoint: lookup by name or id, save, delete, list by
	 * category, and the table name used to label exported records.
	 */
	private  IETLProcessNodeTemplateDao  processNodeTempalateDao;

	/**
	 * 保存节点模板
	 */
	@Params({
		// The template name is the uniqueness key for save: it is looked up before writing, and
		// the result picks between insert, overwrite and reject.
		@Param(id="templateName",name="模板名称",required=true)
	})
	@RestConfig(configName = "保存节点模板", url = "/save",method="POST")
	public  DocAndView save(String templateName)throws Exception  {
		// Message for the success view, set by whichever branch actually writes.
		String msg  = "";
 		// Overwrite flag sent by the client. Only the exact string "1" allows replacing an
 		// existing template of the same name.
 		String overData  = RequestUtil.getString("overData");
		// Non-null means a template with this name already exists, so the request is either
		// rejected or merged into it.
		Document oldDoc  = processNodeTempalateDao.getByTemplateName(templateName);
		if(oldDoc!=null){
			// Example: "A" exists and overData is "0" or any other value, so an error view is
			// returned and nothing is written.
			if(!overData.equals("1")) {
				return ViewUtil.getErrorView("模板名称(" + templateName + ")已存在!");
			}else {
				// Merges every request field over the stored document. Fields the request sends
				// replace stored ones, and stored fields the request lacks are kept. Saving this
				// merged document, not the raw request, keeps the stored identity fields unless
				// the request overrides them.
				oldDoc.putAll(RequestUtil.getContextDocument());
				processNodeTempalateDao.save(oldDoc);
				msg = "成功覆盖已存在的自定义节点!";
			}
		}else{
			msg = "成功保存为自定义节点,下次打开流程设计时可使用!";
			// No template has this name, so the whole request context document is saved unchanged
			// as a new template.
			processNodeTempalateDao.save(RequestUtil.getContextDocument());
		}
		return  ViewUtil.getSuccessView(msg);
	}

	/**
	 * 根据模板id获取配置
	 */
	@Params({
		@Param(id="id",name="节点模板id",required=true)
	})
	@RestConfig(configName = "根据模板id获取配置", url = "/getById",method="GET")
	public  DocAndView  getById(String id)throws Exception  {
		// The DAO result is passed straight to the JSON view with no null check, so an unknown id
		// reaches the view as whatever the DAO returns.
		Document nodeDoc   = processNodeTempalateDao.getById(id);
		return ViewUtil.getJsonView(nodeDoc);
	}

	/**
	 * 删除模板
	 */
	@Params({
		@Param(id="ids",name="模板ids多个用逗号分隔",required=true)
	})
	@RestConfig(configName = "删除模板", url = "/delete",method="POST")
	public  DocAndView  deleteById(String ids)throws Exception  {
		// The comma-separated id string is handed to the DAO whole. This method does no splitting,
		// so the DAO decides how empty or repeated ids behave.
		processNodeTempalateDao.deleteByIds(ids);
		return ViewUtil.getSuccessView("ok");
	}

	/**
	 * 根据分类列出模板
	 */
	@Params({
		// Optional filter. The value, possibly null or empty, goes to the DAO unchanged, and the
		// DAO decides what an empty filter returns.
		@Param(id="categoryId",name="根据分类id列出节点(空表示所有)",required=false)
	})
	@RestConfig(configName = "根据分类列出模板", url = "/list",method="GET")
	public DocAndView listByCategoryId(String categoryId)throws Exception  {
		List<Document> docs  =  processNodeTempalateDao.listByCatetoryId(categoryId);
		// Wraps the list in a rows/total envelope. Total is just the size of the returned list, so
		// there is no paging and total always equals rows length.
		Document dataDoc = new Document();
		dataDoc.put("rows",docs);
		dataDoc.put("total",docs.size());
		return ViewUtil.getJsonView(dataDoc);
	}

	/**
	 * 导出自定义节点配置
	 */
	@Params({
		@Param(id="ids",name="唯一id多个逗号分隔",required=true)
	})
	@RestConfig(configName = "导出自定义节点配置", url = "/export",method="POST")
	public DocAndView exportNodeById(String ids)throws Exception  {
		// Export file name. It stays empty until a record with a non-blank templateName is seen,
		// and it stays empty if there is none.
		String fileName = "";
		List<Document>  outdocs = new ArrayList<Document>();
		List<Document> configList = processNodeTempalateDao.listByIds(ids);
		for (Document cfgObj : configList) {
			Document outdoc = new Document();
			// Only the first non-blank name wins. Example: ids "a,b", where a has a blank
			// templateName and b has "X", gives fileName "X". Later names are ignored.
			if(StringUtils.isBlank(fileName)) {
				fileName = DocumentUtil.getString(cfgObj, "templateName");
			}
			// Each record is wrapped in a one-key document keyed by the template table name, so
			// the exported data says which table every record belongs to.
			outdoc.put(processNodeTempalateDao.getTableName(), cfgObj);
			outdocs.add(outdoc);
		}
		// The export service writes the file, and its returned path is sent back to the client as
		// the success message.
		String filePath  =  ExportDataService.exportDesingerData(fileName,outdocs);
		return  ViewUtil.getSuccessView(filePath);
	}


	/**
	 * 根据分类列出节点(流程设计时选择用)
	 */
	@Params({
		@Param(id="categoryId",name="根据分类id列出节点模板",required=false)
	})
	@RestConfig(configName = "根据分类列出节点(流程设计时选择用)", url = "/list/select",method="GET")
	public  DocAndView  listByCategoryIdForSelect(String categoryId)throws Exception  {
		// Top-level menu. Each group is a document with parentNodeId "root", a key, a display
		// nodeName, a one-letter mark and a children list of node entries. Groups are appended in
		// the order A to J, and custom template groups follow them.
		List<Document> menuDocs   = new ArrayList<Document>();
		List<Document> inNodeDocs = new ArrayList<Document>();
		// Built-in input nodes. Entry keys are unquoted, a relaxed JSON form that jsonArray2docs
		// must accept for this to parse. Each entry's mark is the group letter plus a two-digit
		// position, for example A03 for Kafka input.
		String baseNodeJson  ="[{key:\"sqlReadNode\",nodeType:\"sqlReadNode\",nodeName:\"库表输入\",nodeText:\"库表输入\",tip:\"通过SQL语句读取数据\",mark:\"A01\"}," +
				"{key:\"txtFileReadNode\",nodeType:\"txtFileReadNode\",nodeName:\"文件数据输入\",nodeText:\"文件数据输入\",tip:\"从csv,txt,json,xml等文本文件中读取数据\",mark:\"A02\"}," +
				"{key:\"kafkaReadNode\",nodeType:\"kafkaReadNode\",nodeName:\"Kafka输入\",nodeText:\"Kafka输入\",tip:\"从Kafka队列中接收消息\",mark:\"A03\"}," +
				"{key:\"excelReadNode\",nodeType:\"excelReadNode\",nodeName:\"Excel输入\",nodeText:\"Excel输入\",tip:\"从Excel中读取数据\",mark:\"A04\"}," +
				"{key:\"mongoDbReadNode\",nodeType:\"mongoDbReadNode\",nodeName:\"Mongo输入\",nodeText:\"Mongo输入\",tip:\"读取MongoDB数据中的数据\",mark:\"A05\"}," +
				"{key:\"procedureNode\",nodeType:\"procedureNode\",nodeName:\"存储过程输入\",nodeText:\"存储过程输入\",tip:\"执行存储过程\",mark:\"A06\"}," +
				"{key:\"dataGenerationNode\",nodeType:\"dataGenerationNode\",nodeName:\"生成记录\",nodeText:\"生成记录\",tip:\"根据规则自动批量生成数据\",mark:\"A07\"}," +
				"{key:\"elasticReadNode\",nodeType:\"elasticReadNode\",nodeName:\"ElasticSearch输入\",nodeText:\"ElasticSearch输入\",tip:\"读取ElasticSearch数据中的数据\",mark:\"A08\"}," +
				"{key:\"redisReadNode\",nodeType:\"redisReadNode\",nodeName:\"Redis数据输入\",nodeText:\"Redis输入\",tip:\"从Redis中读取数据作为输入\",mark:\"A09\"}]";
		// The parsed documents become the children of the input group built next.
		inNodeDocs = JsonUtil.jsonArray2docs(baseNodeJson);
		Document inNodeMenu = new Document();
		// "root" is the parentNodeId shared by every built-in group, placing them all at the top
		// level of the menu tree.
		inNodeMenu.put("parentNodeId","root");
		inNodeMenu.put("key", "dataReadMenu");
		inNodeMenu.put("nodeName", "输入组件");
		inNodeMenu.put("mark", "A");
		inNodeMenu.put("children", inNodeDocs);
		menuDocs.add(inNodeMenu);

		List<Document> outNodeDocs = new ArrayList<Document>();
		// Built-in output nodes, marks B01 to B11. Parsed and wrapped the same way as the input
		// group.
		String outNodeJson  ="[{key:\"jdbcWriteNode\",nodeType:\"jdbcWriteNode\",nodeName:\"库表输出\",tip:\"通过JDBC写入数据库表\",mark:\"B01\"}," +
				"{key:\"dataOutputNode\",nodeType:\"dataOutputNode\",nodeName:\"日志输出\",nodeText:\"日志输出\",tip:\"把流数据流输出到控制台或者文件中方便调试\",mark:\"B02\"}," +
				"{key:\"kafkaWriteNode\",nodeType:\"kafkaWriteNode\",nodeName:\"Kafka输出\",nodeText:\"kafka输出\",tip:\"写入数据到Kafka队列\",mark:\"B03\"}," +
				"{key:\"txtFileWriteNode\",nodeType:\"txtFileWriteNode\",nodeName:\"输出到文件\",nodeText:\"输出到文件\",tip:\"数据流输出到普通文本文件\",mark:\"B04\"}," +
				"{key:\"excelWriteNode\",nodeType:\"excelWriteNode\",nodeName:\"Excel输出\",nodeText:\"Excel输出\",tip:\"把数据流输出到Excel文件中\",mark:\"B05\"}," +
				"{key:\"mongoDbWriteNode\",nodeType:\"mongoDbWriteNode\",nodeName:\"Mongo输出\",nodeText:\"Mongo输出\",tip:\"写入数据到MongoDB中\",mark:\"B06\"}," +
				"{key:\"RocketMqOutputNode\",nodeType:\"RocketMqOutputNode\",nodeName:\"RocketMq输出\",nodeText:\"RocketMq输出\",tip:\"发送消息到队列里\",mark:\"B07\"}," +
				"{key:\"elasticWriteNode\",nodeType:\"elasticWriteNode\",nodeName:\"ElasticSearch输出\",nodeText:\"ElasticSearch输出\",tip:\"写入数据到ElasticSearch中\",mark:\"B08\"}," +
				"{key:\"rabbitMQWriteNode\",nodeType:\"rabbitMQWriteNode\",nodeName:\"RabbitMQ输出\",nodeText:\"RabbitMQ输出\",tip:\"写入数据到RabbitMQ中\",mark:\"B09\"}," +
				"{key:\"redisWriteNode\",nodeType:\"redisWriteNode\",nodeName:\"Redis输出\",nodeText:\"Redis输出\",tip:\"写入数据到Redis数据库中\",mark:\"B10\"}," +
				"{key:\"jmsWriteNode\",nodeType:\"jmsWriteNode\",nodeName:\"ActiveMQ输出\",nodeText:\"ActiveMQ输出\",tip:\"通过元数据定义读取数据\",mark:\"B11\"}]";
		// Parsed output entries become the children of the "B" group.
		outNodeDocs = JsonUtil.jsonArray2docs(outNodeJson);
		Document outNodeMenu = new Document();
		outNodeMenu.put("parentNodeId","root");
		outNodeMenu.put("key", "writeDataMenu");
		outNodeMenu.put("nodeName", "输出组件");
		outNodeMenu.put("mark", "B");
		outNodeMenu.put("children", outNodeDocs);
		menuDocs.add(outNodeMenu);


		List<Document> transferNodeDocs = new ArrayList<Document>();
		// Table synchronisation nodes, marks C01 to C06, placed under the "C" group.
		String transferNodeJson  ="[{key:\"tableBatchReadNode\",nodeType:\"tableBatchReadNode\",nodeName:\"库表批量输入\",nodeText:\"库表批量输入\",tip:\"批量读取多张表中的数据\",mark:\"C01\"}," +
				"{key:\"tableBatchWriteNode\",nodeType:\"tableBatchWriteNode\",nodeName:\"库表批量输出\",nodeText:\"库表批量输出\",tip:\"批量输出多张表中的数据\",mark:\"C02\"}," +
				"{key:\"sgingleTableUpdateNode\",nodeType:\"sgingleTableUpdateNode\",nodeName:\"库表Update\",nodeText:\"库表Update\",tip:\"快速实现源目标表的数据更新和插入\",mark:\"C03\"}," +
				"{key:\"sgingleTableCopyNode\",nodeType:\"sgingleTableCopyNode\",nodeName:\"库表Insert\",nodeText:\"库表Insert\",tip:\"快速从源表批量插入数据到目标表中\",mark:\"C04\"}," +
				"{key:\"deleteTableDataNode\",nodeType:\"deleteTableDataNode\",nodeName:\"库表Delete\",nodeText:\"库表Delete\",tip:\"源表和目标表进行对比并删除不存在的数据\",mark:\"C05\"}," +
				"{key:\"createTableNode\",nodeType:\"createTableNode\",nodeName:\"创建数据库表\",nodeText:\"创建数据库表\",tip:\"在指定的数据源中创建一个表\",mark:\"C06\"}]";
		transferNodeDocs = JsonUtil.jsonArray2docs(transferNodeJson);
		Document transferNodeMenu = new Document();
		transferNodeMenu.put("parentNodeId","root");
		transferNodeMenu.put("key", "datatransferMenu");
		transferNodeMenu.put("nodeName", "库表同步组件");
		transferNodeMenu.put("mark", "C");
		transferNodeMenu.put("children", transferNodeDocs);
		menuDocs.add(transferNodeMenu);


		List<Document> mapNodeDocs = new ArrayList<Document>();
		// Stream computation nodes such as increment, union, join, sort, group-by and compare,
		// listed under the "D" group.
		String mapNodeJson  ="[{key:\"incrementPageDataNode\",nodeType:\"incrementPageDataNode\",nodeName:\"分批增量运算\",nodeText:\"分批增量\",tip:\"对所有分批传入的数据进行增量计算比较\",mark:\"D01\"}," +
				"{key:\"incrementDataNode\",nodeType:\"incrementDataNode\",nodeName:\"多流增量运算\",nodeText:\"多流增量运算\",tip:\"对所有输入数据流进行增量计算比较\",mark:\"D02\"}," +
				"{key:\"dataUnionAllNode\",nodeType:\"dataUnionAllNode\",nodeName:\"多流Union合并\",nodeText:\"多流Union合并\",tip:\"对多个节点的数据流进行Union All合并\",mark:\"D03\"}," +
				"{key:\"dataJoinNode\",nodeType:\"dataJoinNode\",nodeName:\"多流Join合并\",nodeText:\"多流Join合并\",tip:\"对多个节点的数据流进行Join合并\",mark:\"D04\"}," +
				"{key:\"dataMergeNode\",nodeType:\"dataMergeNode\",nodeName:\"多流自定义合并\",nodeText:\"多流自定义合并\",tip:\"等待多个流数据进行自定义合并\",mark:\"D05\"}," +
				"{key:\"dataSortNode\",nodeType:\"dataSortNode\",nodeName:\"数据排序\",nodeText:\"数据排序\",tip:\"对数据进行排序运算\",mark:\"D06\"}," +
				"{key:\"dataGroupbyNode\",nodeType:\"dataGroupbyNode\",nodeName:\"Groupby分组\",nodeText:\"Groupby分组\",tip:\"对数据进行分组Groupby运算\",mark:\"D07\"}," +
				"{key:\"duplicateValueNode\",nodeType:\"duplicateValueNode\",nodeName:\"数据去重合并\",nodeText:\"数据去重\",tip:\"对重复数据记录进行去重或者合并运算\",mark:\"D08\"}," +
				"{key:\"dataSplitNode\",nodeType:\"dataSplitNode\",nodeName:\"逐行拆分输出\",nodeText:\"逐行拆分\",tip:\"数据逐行拆分并输出给后续节点\",mark:\"D09\"}," +
				"{key:\"dataSummaryNode\",nodeType:\"dataSummaryNode\",nodeName:\"数据汇总计算\",nodeText:\"数据汇总计算\",tip:\"对数据进行汇总运算\",mark:\"D10\"}," +
				"{key:\"dataRecordTotalNode\",nodeType:\"dataRecordTotalNode\",nodeName:\"双流数据量对比\",nodeText:\"双流数据量对比\",tip:\"两个数据流的总数量进行对比\",mark:\"D11\"}," +
				"{key:\"dataValueCompareNode\",nodeType:\"dataValueCompareNode\",nodeName:\"双流数据值对比\",nodeText:\"双流数据值对比\",tip:\"两个数据流的数据值进行对比\",mark:\"D12\"}]";
		mapNodeDocs = JsonUtil.jsonArray2docs(mapNodeJson);
		Document mapNodeMenu = new Document();
		mapNodeMenu.put("parentNodeId","root");
		mapNodeMenu.put("key", "valueMappingMenu");
		mapNodeMenu.put("nodeName", "数据运算组件");
		mapNodeMenu.put("mark", "D");
		mapNodeMenu.put("children", mapNodeDocs);
		menuDocs.add(mapNodeMenu);


		List<Document> transformNodeDocs = new ArrayList<Document>();
		// Field and value transformation nodes listed under the "E" group. Marks follow their own
		// sequence and are not recomputed from list position.
		String transformNodeJson  ="[{key:\"fieldMappingNode\",nodeType:\"fieldMappingNode\",nodeName:\"字段名映射\",nodeText:\"表字段名映射\",tip:\"对字段名进行关系映射配置\",mark:\"E01\"}," +
				"{key:\"valueMappingNode\",nodeType:\"valueMappingNode\",nodeName:\"字段值映射\",nodeText:\"字段值映射\",tip:\"把数据值进行映射配置\",mark:\"E02\"}," +
				"{key:\"valueComputeNode\",nodeType:\"valueComputeNode\",nodeName:\"字段值计算\",nodeText:\"字段值计算\",tip:\"对字段值进行计算\",mark:\"E03\"}," +
				"{key:\"dataFilterNode\",nodeType:\"dataFilterNode\",nodeName:\"数据过滤器\",nodeText:\"数据过滤器\",tip:\"根据字段值对数据进行过滤\",mark:\"E04\"}," +
				"{key:\"dataTransformNode\",nodeType:\"dataTransformNode\",nodeName:\"数据清洗转换\",nodeText:\"数据清洗\",tip:\"对数据值进行清洗、转换、脱敏\",mark:\"E06\"}," +
				"{key:\"dataCryptNode\",nodeType:\"dataCryptNode\",nodeName:\"数据加解密\",nodeText:\"数据加解密\",tip:\"对数据进行加密或解密运算\",mark:\"E07\"}," +
				"{key:\"sequenceNode\",nodeType:\"sequenceNode\",nodeName:\"生成序列\",nodeText:\"生成序列\",tip:\"对数据行生成或者增加序列\",mark:\"E08\"}," +
				"{key:\"jsonMapNode\",nodeType:\"jsonMapNode\",nodeName:\"JSON转换器\",nodeText:\"JSON转换器\",tip:\"对输入输出的JSON进行映射转换\",mark:\"E09\"}," +
				"{key:\"xml2jsonNode\",nodeType:\"xml2jsonNode\",nodeName:\"XML转JSON\",nodeText:\"XML转JSON\",tip:\"XML数据转为JSON\",mark:\"E10\"}," +
				"{key:\"json2xmlNode\",nodeType:\"json2xmlNode\",nodeName:\"JSON转XML\",nodeText:\"JSON转XML\",tip:\"JSON数据转为XML\",mark:\"E11\"}," +
				"{key:\"fieldToRowsNode\",nodeType:\"fieldToRowsNode\",nodeName:\"单列拆分为多行\",nodeText:\"单列拆分为多行\",tip:\"根据分隔符对单个字段的值进行拆分为多行\",mark:\"E12\"}," +
				"{key:\"fieldToColumnsNode\",nodeType:\"fieldToColumnsNode\",nodeName:\"单列拆分为多列\",nodeText:\"单列拆分为多列\",tip:\"根据分隔符对单个列字段的值进行拆分为多个字段列\",mark:\"E13\"}," +
				"{key:\"columnToRowsNode\",nodeType:\"columnToRowsNode\",nodeName:\"多列转换为多行\",nodeText:\"多列转换为多行\",tip:\"根据多个字段每个字段转换为一行\",mark:\"E14\"}," +
				"{key:\"rowsToColumnsNode\",nodeType:\"rowsToColumnsNode\",nodeName:\"多行转换为多列\",nodeText:\"多行转换为多列\",tip:\"根据分组和关键字段的值多行合并为一行的多列\",mark:\"E15\"}," +
				"{key:\"mulRowsToOneRowNode\",nodeType:\"mulRowsToOneRowNode\",nodeName:\"多行合并为一行\",nodeText:\"多行合并为一行\",tip:\"多行数据合并为一行并去除重复字段\",mark:\"E16\"}," +
				"{key:\"oneRowToMulRowsNode\",nodeType:\"oneRowToMulRowsNode\",nodeName:\"一行拆分为多行\",nodeText:\"一行拆分为多行\",tip:\"根据字段一行拆分为多行\",mark:\"E17\"}," +
				"{key:\"dataTagNode\",nodeType:\"dataTagNode\",nodeName:\"字段值标注\",nodeText:\"字段值标注\",tip:\"逐行对数据中的字段进行固定值的设置\",mark:\"E18\"}]";
		transformNodeDocs = JsonUtil.jsonArray2docs(transformNodeJson);
		Document transformNodeMenu = new Document();
		transformNodeMenu.put("parentNodeId","root");
		transformNodeMenu.put("key", "transformMenu");
		transformNodeMenu.put("nodeName", "数据转换组件");
		transformNodeMenu.put("mark", "E");
		transformNodeMenu.put("children", transformNodeDocs);
		menuDocs.add(transformNodeMenu);



		// API call nodes for the "F" group. This list is assigned directly from the parser result,
		// with no empty list created first.
		String apiNodeJson = "[{key:\"apiNode\",nodeType:\"apiNode\",nodeName:\"Restful API输入\",nodeText:\"API输入\",tip:\"调用Restful的API接口读取数据\",mark:\"F01\"},"+
				"{key:\"apiWriteNode\",nodeType:\"apiWriteNode\",nodeName:\"Restful API输出\",nodeText:\"API输出\",tip:\"调用Restful的API接口输出数据\",mark:\"F02\"},"+
				"{key:\"apiDownloadNode\",nodeType:\"apiDownloadNode\",nodeName:\"API文件下载\",nodeText:\"API文件下载\",tip:\"通过Http API下载文件\",mark:\"F03\"}," +
				"{key:\"apiUploadNode\",nodeType:\"apiUploadNode\",nodeName:\"API文件上传\",nodeText:\"API文件上传\",tip:\"通过Http API上传文件\",mark:\"F04\"}," +
				"{key:\"webServiceNode\",nodeType:\"webServiceNode\",nodeName:\"WebService调用\",nodeText:\"WebService调用\",tip:\"调用WebService接口并返回数据\",mark:\"F05\"}]";
		List<Document> apiNodeDocs = JsonUtil.jsonArray2docs(apiNodeJson);
		Document apiNodeMenu = new Document();
		apiNodeMenu.put("parentNodeId","root");
		apiNodeMenu.put("key", "apiMenu");
		apiNodeMenu.put("nodeName", "API调用组件");
		apiNodeMenu.put("mark", "F");
		apiNodeMenu.put("children", apiNodeDocs);
		menuDocs.add(apiNodeMenu);

		List<Document> scriptNodeDocs = new ArrayList<Document>();
		// Script execution nodes for the "G" group. Some entries carry an empty templateId. Custom
		// template entries built in getChildrenNode instead carry their stored id there.
		String  scriptNodeJson  ="[{key:\"sqlExecuterNode\",nodeType:\"sqlExecuterNode\",nodeName:\"执行SQL脚本\",nodeText:\"执行SQL语句\",tip:\"执行SQL语句对数据进行处理\",mark:\"G01\"}," +
				"{key:\"javaCodeNode\",nodeType:\"javaCodeNode\",nodeName:\"执行Java脚本\",templateId:\"\",tip:\"执行自定义的Java脚本\",mark:\"G02\"}," +
				"{key:\"eventNode\",nodeType:\"eventNode\",nodeName:\"执行Java规则\",templateId:\"\",tip:\"执行规则中的脚本\",mark:\"G03\"}," +
				"{key:\"javaBeanNode\",nodeType:\"javaBeanNode\",nodeName:\"调用JavaBean\",nodeText:\"执行JavaBean\",tip:\"调用本地Jar包中的Class类对像的方法\",mark:\"G04\"}," +
				"{key:\"javaScriptCodeNode\",nodeType:\"javaScriptCodeNode\",nodeName:\"执行JS脚本\",templateId:\"\",tip:\"执行自定义的JS脚本\",mark:\"G05\"}," +
				"{key:\"pythonNode\",nodeType:\"pythonNode\",nodeName:\"执行Python脚本\",nodeText:\"执行Python脚本\",tip:\"执行Python对数据进行处理\",mark:\"G06\"}," +
				"{key:\"shellCmdNode\",nodeType:\"shellCmdNode\",nodeName:\"执行Shell脚本\",nodeText:\"执行Shell脚本\",templateId:\"\",tip:\"执行Shell脚本\",mark:\"G07\"}," +
				"{key:\"runKettleNode\",nodeType:\"runKettleNode\",nodeName:\"执行Kettle任务\",nodeText:\"执行Kettle任务\",templateId:\"\",tip:\"执行Kettle任务\",mark:\"G08\"}," +
				"{key:\"dataXSchedulerNode\",nodeType:\"dataXSchedulerNode\",nodeName:\"DataX调度器\",nodeText:\"DataX调度器\",templateId:\"\",tip:\"DataX调度器\",mark:\"G09\"}]";
		scriptNodeDocs = JsonUtil.jsonArray2docs(scriptNodeJson);
		Document scriptNodeMenu = new Document();
		scriptNodeMenu.put("parentNodeId","root");
		scriptNodeMenu.put("key", "processScrpitMenu");
		scriptNodeMenu.put("nodeName", "脚本执行组件");
		scriptNodeMenu.put("mark", "G");
		scriptNodeMenu.put("children", scriptNodeDocs);
		menuDocs.add(scriptNodeMenu);


		List<Document> fileNodeDocs = new ArrayList<Document>();
		// File handling nodes for the "H" group. For the last three entries, key and nodeType
		// differ (for example key "zipFile" and nodeType "zipFileNode"), so the two fields are not
		// interchangeable.
		String  fileJson ="[" +
				"{key:\"sftpReadNode\",nodeType:\"sftpReadNode\",nodeName:\"FTP文件下载\",nodeText:\"FTP下载\",tip:\"从FTP中读取文件\",mark:\"H01\"}," +
				"{key:\"sftpUploadNode\",nodeType:\"sftpUploadNode\",nodeName:\"FTP文件上传\",nodeText:\"FTP上传\",tip:\"上传文件到FTP服务器\",mark:\"H02\"}," +
				"{key:\"dbfFileReadNode\",nodeType:\"dbfFileReadNode\",nodeName:\"读取DBF文件\",nodeText:\"DBF文件输入\",tip:\"从DBF文件中读取数据\",mark:\"H03\"}," +
				"{key:\"readFilePathNode\",nodeType:\"readFilePathNode\",nodeName:\"文件信息读取\",nodeText:\"文件信息读取\",tip:\"读取文件信息作为变量和数据传送给后继节点处理\",mark:\"H04\"}," +
				"{key:\"moveFileNode\",nodeType:\"moveFileNode\",nodeName:\"移动或删除文件\",nodeText:\"移动或删除文件\",tip:\"移动文件到指定文件夹中或删除\",mark:\"H05\"}," +
				"{key:\"monitorFile\",nodeType:\"monitorFileNode\",nodeName:\"文件监听器\",nodeText:\"文件监听器\",tip:\"对文件目录中的文件进行监听\",mark:\"H06\"}," +
				"{key:\"zipFile\",nodeType:\"zipFileNode\",nodeName:\"文件压缩\",nodeText:\"文件压缩\",tip:\"对文件目录进行zip压缩\",mark:\"H07\"}," +
				"{key:\"unZipFile\",nodeType:\"unZipFileNode\",nodeName:\"文件解压缩\",nodeText:\"文件解压缩\",tip:\"对文件进行解压缩\",mark:\"H08\"}" +
				"]";
		fileNodeDocs = JsonUtil.jsonArray2docs(fileJson);
		Document fileNodeMenu = new Document();
		fileNodeMenu.put("parentNodeId","root");
		fileNodeMenu.put("key", "processFilesMenu");
		fileNodeMenu.put("nodeName", "文件处理组件");
		fileNodeMenu.put("mark", "H");
		fileNodeMenu.put("children", fileNodeDocs);
		menuDocs.add(fileNodeMenu);

		List<Document> eventNodeDocs = new ArrayList<Document>();
		// General flow nodes for the "I" group: start, end, sub-process, timer, gateway,
		// messaging, notes and variable setting. The tip on start states that a flow may have only
		// one start node.
		String  eventNodeJson  ="[{key:\"start\",nodeType:\"start\",nodeName:\"开始\",nodeText:\"开始\",templateId:\"\",tip:\"只能有一个开始节点\",mark:\"I01\"}," +
				"{key:\"end\",nodeType:\"end\",nodeName:\"结束\",nodeText:\"结束\",templateId:\"\",tip:\"结束流程运行\",mark:\"I02\"}," +
				"{key:\"subProcessNode\",nodeType:\"subProcessNode\",nodeName:\"子流程\",nodeText:\"子流程\",templateId:\"\",tip:\"调用一个子流程完成任务\",mark:\"I03\"}," +
				"{key:\"timeNode\",nodeType:\"timeNode\",nodeName:\"定时器\",templateId:\"\",tip:\"睡眠或定时执行后继节点\",mark:\"I04\"}," +
				"{key:\"gateWay\",nodeType:\"gateWay\",nodeName:\"网关节点\",templateId:\"\",tip:\"通过网关实现多线程的并行路由\",mark:\"I05\"}," +
				"{key:\"weixinNode\",nodeType:\"weixinNode\",nodeName:\"微信消息\",templateId:\"\",tip:\"发送微信消息\",mark:\"I06\"}," +
				"{key:\"dingNode\",nodeType:\"dingNode\",nodeName:\"钉钉消息\",templateId:\"\",tip:\"发送钉钉消息\",mark:\"I07\"}," +
				"{key:\"msgNode\",nodeType:\"msgNode\",nodeName:\"发送邮件\",templateId:\"\",tip:\"发送邮件或内部消息\",mark:\"I08\"}," +
				"{key:\"textNode\",nodeType:\"textNode\",nodeName:\"备注说明\",templateId:\"\",tip:\"给节点添加文字说明\",mark:\"I09\"},"+
				"{key:\"variableRuleNode\",nodeType:\"variableRuleNode\",nodeName:\"变量设置\",nodeText:\"变量设置\",tip:\"设置一个变量传递到后继节点中\",mark:\"I10\"}," +
				"{key:\"variableNode\",nodeType:\"variableNode\",nodeName:\"自增量设置\",nodeText:\"自增量设置\",tip:\"设置一个自增量变量值循环执行并递增变量\",mark:\"I11\"},"+
				"{key:\"platformConfigNode\",nodeType:\"platformConfigNode\",nodeName:\"公共变量设置\",nodeText:\"公共变量设置\",tip:\"设置应用下的公共变量值\",mark:\"I12\"}]";
		eventNodeDocs = JsonUtil.jsonArray2docs(eventNodeJson);
		Document eventNodeMenu = new Document();
		eventNodeMenu.put("parentNodeId","root");
		eventNodeMenu.put("key", "processEventMenu");
		eventNodeMenu.put("nodeName", "通用组件");
		eventNodeMenu.put("mark", "I");
		eventNodeMenu.put("children", eventNodeDocs);
		menuDocs.add(eventNodeMenu);


		List<Document> laboratoryNodeDocs = new ArrayList<Document>();
		// A one-entry "J" group.
		String  laboratoryNodeJson  ="[" +
				"{key:\"greenplumCopyWriteNode\",nodeType:\"greenplumCopyWriteNode\",nodeName:\"Greenplum快速输出\",nodeText:\"Greenplum快速输出\",tip:\"通过Greenplum批量写入数据库表\",mark:\"J01\"}" +
				"]";
		laboratoryNodeDocs = JsonUtil.jsonArray2docs(laboratoryNodeJson);
		Document laboratoryNodeMenu = new Document();
		laboratoryNodeMenu.put("parentNodeId","root");
		laboratoryNodeMenu.put("key", "processLaboratoryMenu");
		laboratoryNodeMenu.put("nodeName", "实验室");
		laboratoryNodeMenu.put("mark", "J");
		laboratoryNodeMenu.put("children", laboratoryNodeDocs);
		menuDocs.add(laboratoryNodeMenu);

		//加上自定义模板
		List<Document> templateNodeDocs = getChildrenNode("etl.nodeTemplateCategory", "root");
		menuDocs.addAll(templateNodeDocs);

		// The whole list, built-in and custom, is returned as a JSON array. It is rebuilt on every
		// call, so new custom templates appear without a restart.
		return ViewUtil.getJsonView(menuDocs);
	}

	/**
	 * 获取子节点
	 */
	private  List<Document> getChildrenNode(String categoryId,String nodeId)throws Exception   {
		// Builds the menu subtree under nodeId in the category tree categoryId. If there are no
		// sub-nodes it returns an empty list, so a category with no children gives an empty
		// children array higher up.
		List<Document>  docColl  = new ArrayList<Document>();
		// Direct sub-categories only. Depth comes from the recursion below, one call per non-leaf
		// level.
		List<AppServiceCategoryEntry> objList = appServiceCategoryDao.listSubNodesByNodeId(categoryId, nodeId);
		for(AppServiceCategoryEntry objItem  : objList){
			String   nodeName     = objItem.getNodeText();
			String   nodeItemId   = objItem.getNodeId();
			// isLeafNode decides which of the two branches below fills children.
			boolean  isLeaf       = appServiceCategoryDao.isLeafNode(categoryId,nodeItemId);
			// One menu document per sub-category, in the same shape as the built-in groups, using
			// the category node id as key and the node text as nodeName.
			Document doc = new Document();
			doc.put("parentNodeId",objItem.getParentNodeId());
			doc.put("key", nodeItemId);
			doc.put("nodeName", nodeName);
			// Non-leaf categories recurse and hold only sub-categories. Templates are listed only
			// under leaf categories, so a template filed under a non-leaf category never appears
			// in the menu.
			if(!isLeaf){
				doc.put("children", getChildrenNode(categoryId,nodeItemId));
			}else{
				// A leaf's node id is used as the template category id. Example: leaf "c1" with
				// two stored templates gives a children list of two entries, each keyed by its
				// template id.
				List<Document> templateDocs =  processNodeTempalateDao.listByCatetoryId(objItem.getNodeId());
				for(Document tmpDoc : templateDocs){
					// These four values are read before clear() below, because clearing would
					// erase them.
					String  templateName = tmpDoc.getString("templateName");
					String  id = tmpDoc.getString("id");
					String  pNodeType = tmpDoc.getString("pNodeType");
					String  tip = tmpDoc.getString("templateTip");
					// Strips the stored document down to menu fields, dropping the rest of its
					// configuration. This mutates the documents the DAO returned, and those same
					// objects become the children.
					tmpDoc.clear();
					tmpDoc.put("nodeName",templateName);
					tmpDoc.put("nodeType",pNodeType);
					// Both key and templateId take the stored id. key identifies the menu entry,
					// and templateId marks it as a custom template, unlike built-ins whose
					// templateId is empty or absent.
					tmpDoc.put("key", id);
					tmpDoc.put("templateId", id);
					tmpDoc.put("tip", tip);
				}
				// A leaf with no templates still gets an empty children list, so it shows as an
				// empty group.
				doc.put("children", templateDocs);
			}
			docColl.add(doc);
		}
		// Sub-categories are returned in the order the category DAO listed them.
		return docColl;
	}
}
