/*
 * Exposes REST endpoints under /rest/core/datasource for reading, saving, copying, deleting,
 * exporting, listing and connection-testing stored data source configurations. Every endpoint
 * reads or writes P_DataSourceConfig records through the config DAO. The save and test paths also
 * touch the per-type connection caches held by the RDB, Redis, MongoDB, Kafka and RabbitMQ
 * helpers, so settings saved here no longer sit behind an entry built from the old ones. The
 * listing endpoints blank credential and connection fields before returning records, and paged
 * listing also marks records whose configId is present in any connection cache. Two tree endpoints
 * walk a category tree recursively through the category DAO to build nested selection documents.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.datasource.DataSourceConnector;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.core.datasource.RedisDataSource;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.db.elasticsearch.ElasticSearchUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisUtil;
import cn.dornetec.framework.core.util.db.sap.SAPConnUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.mqbus.util.kafka.KafkaConsumerUtils;
import cn.dornetec.mqbus.util.kafka.KafkaProducerUtils;
import cn.dornetec.mqbus.util.mqtt.MQTTUtil;
import cn.dornetec.mqbus.util.rabbitmq.RabbitmqUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import com.mongodb.MongoClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;

/**
 *
 * DataSourceConfigRest.java
 *
 * 描述: 平台数据源管理服务
 *
 * @ClassName DataSourceConfigRest
 */ 
@BeanConfig(appId="core",beanId="DataSourceConfigRest",beanName="平台数据源管理服务",beanType="Controller",singleton=true,autowired=true,hotMode=true)
@RestConfig(url="/rest/core/datasource")
public class DataSourceConfigRest
{
	/**
	 * Category tree DAO, read only by getProcessCategory and getChildrenNodeJson to list sub-nodes
	 * and to test whether a node is a leaf.
	 */
	private IAppServiceCategoryDao categoryDao;
	/**
	 * DAO for P_DataSourceConfig records; every endpoint reads or writes configurations through
	 * it.
	 */
	private IDataSourceConfigDao dao;//系统数据源配置数据库操作对象
	
	/**
	 * 重新链接并更新数据源
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="重新链接并更新数据源",method="GET",url="/connect")
	@Params({ @Param(id = "id", name = "唯一id",required=true)})
	public DocAndView connect(String id) throws Exception
	{
		// Looks up by record id, while the registry call below is keyed by the record's configId.
		P_DataSourceConfig dataSource=dao.getById(id);
		DataSource newDataSource=DataSourceConnector.connectDataSource(dataSource);
		// A new DataSource is registered under configId only when the connector returns one, so a
		// null result leaves any earlier registration for that configId in place.
		if(newDataSource!=null) {
			RdbDataSource.regDataSource(dataSource.getConfigId(), newDataSource);
		}
		return ViewUtil.getSuccessView("数据链接成功");
	}
	
	/**
	 * 测试数据源链接
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="测试数据源链接",method="GET",url="/test/connect")
	@Params({ @Param(id = "id", name = "唯一id",required=true)})
	public DocAndView testConnect(String id) throws Exception
	{
		// The record id resolves the config, and every helper in the branches below is keyed by
		// its configId.
		P_DataSourceConfig dataSource=dao.getById(id);
		String configId=dataSource.getConfigId();
		// configType is compared case-insensitively, so "rdb" and "RDB" both take this branch; any
		// type not matched by a branch falls through to the unsupported-test error at the end.
		if(dataSource.getConfigType().equalsIgnoreCase("RDB"))
		{
			Connection conn=null;
			try
			{
				// Obtaining a connection is the test itself; the finally block closes it on every
				// path, so a passing test does not keep the connection open.
				conn=RdbUtil.getConnection(configId);
				if(conn!=null)
				{
					return ViewUtil.getSuccessView("链接成功");
				}
				else
				{
					// On failure, the data source for this configId is removed from dsMap, so it
					// is no longer registered there after a failed test.
					RdbDataSource.dsMap.remove(configId);
					return ViewUtil.getErrorView("链接失败");
				}
			}
			catch(Throwable e)
			{
				// Catching Throwable turns any failure during the attempt into the error view
				// instead of propagating it; dsMap is cleared here as well.
				e.printStackTrace();
				RdbDataSource.dsMap.remove(configId);
				return ViewUtil.getErrorView("链接失败");
			}
			finally
			{
				if(conn!=null) {conn.close();}
			}
		}
		else if(dataSource.getConfigType().equalsIgnoreCase("Driver"))
		{
			// Same connection test as the RDB branch, but neither failure path removes anything
			// from RdbDataSource.dsMap.
			Connection conn=null;
			try
			{
				conn=RdbUtil.getConnection(configId);
				if(conn!=null)
				{
					return ViewUtil.getSuccessView("链接成功");
				}
				else
				{
					return ViewUtil.getErrorView("链接失败");
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				return ViewUtil.getErrorView("链接失败");
			}
			finally
			{
				if(conn!=null) {conn.close();}
			}
		}
		else if(dataSource.getConfigType().equalsIgnoreCase("Redis"))
		{
			String msg="";
			// clusterFlag chooses between a sharded client and a single-node client. The client's
			// toString is echoed in the success message, and the client is released through the
			// close helper that matches its kind.
			if(dataSource.getClusterFlag())
			{
				ShardedJedis redisConn=RedisUtil.getShardedJedis(configId);
				msg=redisConn.toString();
				RedisUtil.close(redisConn);
			}
			else
			{
				Jedis redisConn=JRedisUtil.getJedis(configId);
				msg=redisConn.toString();
				JRedisUtil.close(redisConn);
			}
			return ViewUtil.getSuccessView("链接成功("+msg+")");
		}
		else if(dataSource.getConfigType().equalsIgnoreCase("MongoDB"))
		{
			try {
				// Listing the database names needs a round trip to the server, so a failure shows
				// up here; on success the names are joined into the message, e.g.
				// "链接成功(admin,local)".
				MongoClient client=MongoUtil.getMongoClient(configId);
				List<String> dbs=client.getDatabaseNames();
				return ViewUtil.getSuccessView("链接成功("+StringUtils.join(dbs,",")+")");
			}catch(Exception e) {
				e.printStackTrace();
				return ViewUtil.getErrorView("链接失败");
			}
		}
		else if(dataSource.getConfigType().equalsIgnoreCase("Elasticsearch"))
		{
			// The Elasticsearch, RabbitMQ and SAP branches pass only on whether their helper
			// returns a non-null object.
			Object client=ElasticSearchUtil.getInstance(configId).getRestClient();
			if(client==null) {
				return ViewUtil.getErrorView("链接失败");
			}else {
				return ViewUtil.getSuccessView("链接成功");
			}
		}
		else if(dataSource.getConfigType().equalsIgnoreCase("RabbitMQ"))
		{
			Object client=RabbitmqUtil.getConnection(configId);
			if(client==null) {
				return ViewUtil.getErrorView("链接失败");
			}else {
				return ViewUtil.getSuccessView("链接成功");
			}
		}
		else if(dataSource.getConfigType().equalsIgnoreCase("SAP"))
		{
			Object obj=SAPConnUtil.connect(configId);
			if(obj==null) {
				return ViewUtil.getErrorView("链接失败");
			}else {
				return ViewUtil.getSuccessView("链接成功");
			}
		}
		// Reached for every type without a branch above, for example Kafka or MQTT.
		return ViewUtil.getErrorView("本数据源不支持链接测试");
	}
	
	/**
	 * 保存数据配置
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="保存数据源配置",method="POST",url="/save")
	@Params({ @Param(id = "configId", name = "唯一配置id",required=true),
			  @Param(id = "testConn", name = "是否是测试连通性(不为空表示是)",required=false)})
	public DocAndView save(String configId,String testConn) throws Exception
	{
		// Trimming first makes " DS1 " and "DS1" the same configId for the duplicate lookup and
		// for the RDB cache eviction.
		configId=configId.trim();
		P_DataSourceConfig oldobj=dao.getByConfigId(configId);
		// The record to save is bound from the request parameters, not from the configId argument.
		P_DataSourceConfig newobj=(P_DataSourceConfig)RequestUtil.getBean(P_DataSourceConfig.class);
		// An existing configId is accepted only when the request carries that same record's id,
		// which is an edit. A request with a blank id, or with another record's id reusing the
		// configId, returns the "already exists" error and saves nothing.
		if(oldobj!=null) {
			if(!StringUtils.isBlank(newobj.getId())&&oldobj.getId().equals(newobj.getId())) {
				//同一个对象无需判断是否存在
				newobj.setId(oldobj.getId());
			}else {
				return ViewUtil.getErrorView("数据源("+configId+")已经存在!");
			}
		}
		//测试重新链接数据库
		RdbDataSource.getDataSourceCacheMap().remove(configId);
		// The password is encrypted only when changePassword is true; otherwise it is saved
		// exactly as sent. getById resets the flag to false, so a record loaded and sent back
		// unchanged keeps its stored password as is.
		if(newobj.getChangePassword()) {
			newobj.setPassword(DesUtil.encrypt(newobj.getPassword()));
		}
		// The returned document supplies the id used for the optional connection test below.
		Document doc=dao.save(newobj);
		// Cached clients are evicted per type, keyed by the bound record's configId; a null
		// configType skips every eviction.
		if(newobj.getConfigType()!=null&&newobj.getConfigType().equalsIgnoreCase("Kafka")) {
			KafkaProducerUtils.removeInstance(newobj.getConfigId());	//清理掉旧Kafka生产者
		}
		if(newobj.getConfigType()!=null&&newobj.getConfigType().equalsIgnoreCase("RabbitMQ")) {
			RabbitmqUtil.removeInstance(newobj.getConfigId());	//清理掉RabbitMQ
		}
		if(newobj.getConfigType()!=null&&newobj.getConfigType().equalsIgnoreCase("Redis")) {
			RedisDataSource.removeRedisConnect(newobj.getConfigId());
		}
		if(newobj.getConfigType()!=null&&newobj.getConfigType().equalsIgnoreCase("MongoDB")) {
			MongoDataSource.getClientMap().remove(newobj.getConfigId());
		}
		// Any non-blank testConn value triggers a test of the record just saved, looked up by its
		// document id. The debug flag is switched on before the test and is not reset in this
		// method.
		if(StringUtils.isNotBlank(testConn)) {
			AppContext.setDebug(true);
			return testConnect(DocumentUtil.getDocumentId(doc));
		}else {
			return ViewUtil.getSuccessView("成功保存");
		}
	}
	
	/**
	 * 复制一个数据源
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="复制一个数据源",method="POST",url="/copy")
	@Params({ @Param(id = "ids", name = "服务的唯一Id多个用逗号分隔",required=true)})
	public DocAndView copyDataSourceById(String ids) throws Exception
	{
		// Each listed record is saved as a new document with a fresh document id, a name ending in
		// "(复制)", and a new configId generated from the prefix "DS" and the upper-cased type.
		// These copies do not pass through save's duplicate check.
		List<P_DataSourceConfig> dataSourceConfigs=dao.listByIds(ids);
		int i=0;
		for(P_DataSourceConfig dataSourceConfig:dataSourceConfigs)
		{
			dataSourceConfig.setId(DocumentUtil.getNewDocumentId());
			dataSourceConfig.setConfigName(dataSourceConfig.getConfigName()+"(复制)");
			dataSourceConfig.setConfigId(SerialNumberUtil.getNewSerialNumber("DS", dataSourceConfig.getConfigType().toUpperCase()));
			dao.save(dataSourceConfig);
			i++;
		}
		// The response carries the number of records copied, e.g. 3 when three ids are found.
		return ViewUtil.getSuccessView(i);
	}
	
	/**
	 * 根据id获取数据源配置
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="根据id获取数据源配置",method="GET",url="/{id}")
	@Params({ @Param(id = "id", name = "唯一id",required=true)})
	public DocAndView getById() throws Exception
	{
		String id=RequestUtil.getString("id");
		P_DataSourceConfig obj=dao.getById(id);
		// Clearing changePassword keeps a client that saves this record back unchanged from
		// re-encrypting the already stored password in save.
		obj.setChangePassword(false);
		return ViewUtil.getJsonView(obj);
	}
	
	/**
	 * 删除数据源配置
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="删除数据源配置",method="POST",url="/delete")
	@Params({ @Param(id = "ids", name = "唯一ids",required=true,tip="ids不能为空")})
	public DocAndView deleteById() throws Exception
	{
		String ids=RequestUtil.getString("ids");
		// ids is a comma-separated string passed to the DAO as is; the count it returns is
		// reported under "number".
		int r=dao.deleteByIds(ids);
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	/**
	 * 列出所有配置的数据源
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="列出所有配置的数据源",method="GET",url="/listall")
	@Params({ @Param(id = "configType", name = "数据库类型(空表示所有多个用逗号分隔)",required=false)})
	public DocAndView listAll(String configType) throws Exception
	{
		// configType may be blank or comma-separated, and the DAO does the filtering. Each
		// returned entry has its password, props and driverClass cleared, and its name extended
		// with the configId, e.g. "Main(DS001)". The changes are made only to the returned
		// objects; nothing is saved here.
		List<P_DataSourceConfig> objs=dao.listByConfigType(configType);
		for(P_DataSourceConfig obj:objs)
		{
			obj.setPassword(null);
			obj.setProps(null);
			obj.setDriverClass(null);
			obj.setConfigName(obj.getConfigName()+"("+obj.getConfigId()+")");
		}
		// The built-in "default" MongoDB entry is appended only when configType equals "mongodb"
		// ignoring case, not when mongodb is one of several comma-separated types.
		if("mongodb".equalsIgnoreCase(configType))
		{
			P_DataSourceConfig obj=new P_DataSourceConfig();
			obj.setConfigId("default");
			obj.setConfigName("系统MongoDB数据源(default)");
			objs.add(obj);
		}
		return ViewUtil.getJsonView(objs);
	}
	
	/**
	 * 分页列出数据源配置
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="分页列出数据源配置",method="GET",url="/list")
	@Params({
		@Param(id = "PageNo", name = "当前页兼容page"),
		@Param(id = "pageSize", name = "每页显示数兼容rows"),
		@Param(id = "sort", name = "动态排序字段"),
        @Param(id = "order", name = "排序方向ASC|DESC"),
        @Param(id = "filters", name = "动态过滤条件",sampleValue="{\"fieldName\":\"value\"}"),
        @Param(id = "searchFilters", name = "动态搜索条件",sampleValue="{\"title\":\"test\",\"content\":\"test\"}")
	})
	public DocAndView listByPage() throws Exception
	{
		// Paging, sorting and filter parameters are not read in this method; the DAO call builds
		// the page.
		IBasePageBean<P_DataSourceConfig> pageBean=dao.listByPage();
		//读取所有的key
		Set<String> allKeys=new HashSet<>();
		//关系型
		Set<String> rdbDsKeys=RdbDataSource.getDataSourceConfigIds();
		//MongoDB
		Set<String> mogoDsKeys=MongoDataSource.getMongoClientConfigIds();
		//Redis
		Set<String> redisDsKeys=RedisDataSource.getRedisConfigIds();
		//Elasticsearch
		Set<String> esDsKeys=getElasticsearchKeys();
		//MQTT
		Set<String> mqttDsKeys=new HashSet<>();
		//RabbitMQ
		Set<String> rabbitmqDsKeys=RabbitmqUtil.getConnectionMap().keySet();
		// The MQTT and Kafka producer lookups swallow any Throwable, which leaves their sets
		// empty; the other lookups are not wrapped.
		try
		{
			mqttDsKeys=MQTTUtil.getConfigIds();
		}catch(Throwable e) {}
		//Kafka
		Set<String> kafkaDsKeys=KafkaConsumerUtils.getConfigIds();
		Set<String> kafkaDsKeysPro=new HashSet<>();
		try
		{
			kafkaDsKeysPro=KafkaProducerUtils.getConfigIds();
		}catch(Throwable e) {}
		// Each helper's id set is null-checked before being merged into allKeys, so one null set
		// does not stop the others from being added.
		if(rabbitmqDsKeys!=null)
		{
			allKeys.addAll(rabbitmqDsKeys);
		}
		if(rdbDsKeys!=null)
		{
			allKeys.addAll(rdbDsKeys);
		}
		if(mogoDsKeys!=null)
		{
			allKeys.addAll(mogoDsKeys);
		}
		if(redisDsKeys!=null)
		{
			allKeys.addAll(redisDsKeys);
		}
		if(esDsKeys!=null)
		{
			allKeys.addAll(esDsKeys);
		}
		if(kafkaDsKeys!=null)
		{
			allKeys.addAll(kafkaDsKeys);
		}
		if(kafkaDsKeysPro!=null)
		{
			allKeys.addAll(kafkaDsKeysPro);
		}
		if(mqttDsKeys!=null)
		{
			allKeys.addAll(mqttDsKeys);
		}
		List<P_DataSourceConfig> dsList=pageBean.getPageBeans();
		for(P_DataSourceConfig ds:dsList)
		{
			String configId=ds.getConfigId();
			// The state is set to "2" only for configIds found in one of the connection caches;
			// the other rows keep their stored state.
			if(allKeys.contains(configId))
			{
				ds.setState("2");
			}
			// Every row on the page has its connection and credential fields cleared before being
			// serialised.
			ds.setJdbcUrl(null);
			ds.setPassword(null);
			ds.setDriverClass(null);
			ds.setProps(null);
			ds.setSysnr(null);
			ds.setUserId(null);
			ds.setDriverJarPath(null);
			ds.setClient(null);
			ds.setHost(null);
			ds.setSchemaUserId(null);
		}
		return ViewUtil.getJsonView(pageBean);
	}
	
	private Set<String> getElasticsearchKeys()
	{
		try
		{
			Set<String> keySet=new HashSet<>();
			return keySet;
		}
		catch(Throwable e)
		{
			return new HashSet<>();
		}
	}
	
	/**
	 * 导出数据源配置
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="导出数据源配置",method="GET",url="/export")
	@Params({@Param(id="ids",name="根据id导出数据源配置多个用逗号分隔",required=true)})
	public DocAndView exportById(String ids) throws Exception
	{
		// The file name comes from the first non-blank config name; when the list is empty or
		// every name is blank, the file is named ".bson".
		String fileName="";
		List<P_DataSourceConfig> configList=dao.listByIds(ids);
		List<Document> outdocs=new ArrayList<>();
		for(P_DataSourceConfig cfgObj:configList)
		{
			Document outdoc=new Document();
			if(StringUtils.isBlank(fileName))
			{
				fileName=cfgObj.getConfigName();
			}
			// Each config is wrapped in its own document under the table name from
			// P_DataSourceConfig's @Table annotation.
			outdoc.put(P_DataSourceConfig.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		// The download body is the JSON text from docs2Json, encoded as UTF-8 and served under a
		// .bson file name.
		InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes("utf-8")); 
		DocAndView dv=ViewUtil.getFileStreamView(fileName+".bson", is);
		return dv;
	}
	
	/**
	 * 根据分类列出所有树型数据源供选择
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="根据分类列出所有树型数据源供选择",method="GET",url="/category/menu")
	public DocAndView listByCategoryMenu() throws Exception
	{
		// The tree is built from the "root" node of the fixed data source category.
		return ViewUtil.getJsonView(getProcessCategory("root"));
	}
	
	/**
	 * 递归返回树型json
	 * @param nodeId
	 * @return
	 */
	private List<Document> getProcessCategory(String nodeId) throws Exception
	{
		// The category id is fixed here, whereas dataSourceSelect takes it as a parameter.
		String categoryId="core.dataSourceCategory";
		List<Document> docColl = new ArrayList<Document>();
    	Document doc=null;
		// The synthetic "all" entry is added only at the top level, ahead of the real category
		// nodes.
		if(nodeId.equals("root"))
		{
			//如果是根节点需要作出全部选项
			doc = new Document();
			doc.put("label", "所有数据源");
			doc.put("nodeId", "all#所有数据源");
			doc.put("isLeaf", true);
			doc.put("id", "all");
			docColl.add(doc);
		}
    	List<AppServiceCategoryEntry> objList=categoryDao.listSubNodesByNodeId(categoryId, nodeId);
    	for(AppServiceCategoryEntry objItem:objList)
		{
       	 	String nodeName=objItem.getNodeText();
       	 	String nodeItemId=objItem.getNodeId();
       	 	// Each child costs one leaf query, and non-leaf children recurse, so the recursion is
       	 	// as deep as the category tree. nodeId is built as id#name, e.g. "db#Databases", and
       	 	// "id" holds the entry's record id.
       	 	boolean isLeaf=categoryDao.isLeafNode(categoryId,nodeItemId);
       	 	doc = new Document();
       	 	doc.put("label", nodeName);
            doc.put("nodeId",nodeItemId+"#"+nodeName);
            doc.put("isLeaf", isLeaf);
            doc.put("id", objItem.getId());
            if(!isLeaf)
            {
            	List<Document> subList=getProcessCategory(nodeItemId);
            	doc.put("children", subList);
            }
            docColl.add(doc);
        }
		return docColl;
	}
	
	/**
	 * 新增时列出所有可用的数据源类型
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="新增时列出所有可用的数据源类型",method="GET",url="/newtypes")
	public DocAndView newDataSourceTypes() throws Exception
	{
		// Returns a fixed list of twelve type cards, each with an icon path prefixed by the
		// webapps project name. These ids, such as "jdbcpool", are not the configType strings
		// matched in testConnect, such as "RDB".
		List<Document> docs=new ArrayList<>();
		Document doc=new Document();
		doc.put("id", "jdbcpool");
		doc.put("title", "Rdbs关系数据库(链接池)");
		doc.put("description", "通过数据库链接池进行链接并保持一定的可用链接数，适用于高频访问的数据源");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/db.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "jdbcdriver");
		doc.put("title", "Rdbs关系数据库(短链接)");
		doc.put("description", "通过数据库JDBC驱动进行链接使用完成后立即关闭，适用于低频访问的数据源");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/rdbs.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "mongodb");
		doc.put("title", "MongoDB");
		doc.put("description", "可以链接多个单机或集群的MongoDB数据源");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/mongodb.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "redis");
		doc.put("title", "Redis");
		doc.put("description", "可以同时链接多个单机或分片模式的Redis数据源");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/redis.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "elasticsearch");
		doc.put("title", "Elasticsearch");
		doc.put("description", "可以同时链接多个Elasticsearch数据源");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/esdb.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "hbase");
		doc.put("title", "HBase");
		doc.put("description", "可以同时链接多个HBase数据源");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/hbase.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "sap");
		doc.put("title", "SAP");
		doc.put("description", "链接SAP服务器");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/sap.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "mqtt");
		doc.put("title", "MQTT");
		doc.put("description", "可以同时链接多个MQTT Broker服务器");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/mqtt.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "jms");
		doc.put("title", "JMS");
		doc.put("description", "通过JMS链接MQ消息队列服务");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/jms.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "kafka");
		doc.put("title", "Kafka");
		doc.put("description", "可以同时链接多个Kafka消息队列数据源");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/kafka.png");
		docs.add(doc);
		
		doc=new Document();
		doc.put("id", "rabbitmq");
		doc.put("title", "RabbitMQ");
		doc.put("description", "RabbitMQ连接器");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/rabbitmq.png");
		docs.add(doc);
		
		
		doc=new Document();
		doc.put("id", "rocketmq");
		doc.put("title", "阿里云RocketMQ");
		doc.put("description", "阿里云RocketMQ连接器");
		doc.put("src",SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/rocketmq.png");
		docs.add(doc);
		
		return ViewUtil.getJsonView(docs);
	}

	/**
	 * 数数据源选择
	 * @param categoryId
	 * @return
	 * @throws Exception
	 */
    @RestConfig(configName = "数数据源选择", method = "GET", url = "/select")
	@Params({ @Param(id = "categoryId", name = "分类Id",required=true,defaultValue="core.dataSourceCategory"),
		@Param(id = "configType", name = "数据源类型(rdb,mongo...)",required=false)})
    public DocAndView dataSourceSelect(String categoryId,String configType) throws Exception
	{
       // Starts at the "root" node of the given category, and configType is passed down to filter
       // the data sources found at leaf categories.
       List<Document> docs=getChildrenNodeJson(categoryId,"root",configType);
       return ViewUtil.getJsonView(docs);
    }
    
    /**
     * 根据分类ID返回子节点json
     * @param categoryId
     * @param nodeId
     * @return
     * @throws Exception
     */
    private List<Document> getChildrenNodeJson(String categoryId,String nodeId,String configType) throws Exception
	{
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList=categoryDao.listSubNodesByNodeId(categoryId, nodeId);
		for(AppServiceCategoryEntry objItem:objList)
		{
        	 String nodeName=objItem.getNodeText();
        	 String nodeItemId=objItem.getNodeId();
        	 boolean isLeaf=categoryDao.isLeafNode(categoryId, nodeItemId);
        	 Document doc = new Document();
        	 doc.put("label", nodeName);
        	 doc.put("text", nodeName);
        	 doc.put("value", nodeItemId);
        	 doc.put("key", nodeItemId);
        	 // A leaf category becomes a branch: its children are the data sources in that
        	 // category, and it is marked isLeaf false.
        	 if(isLeaf)
        	 {//如果是叶子节点生成数据源
        		 List<P_DataSourceConfig> dataSourceObjs=dao.listByCategoryId(nodeItemId, configType);
        		 List<Document> docs=DocumentUtil.beans2Docs(dataSourceObjs);
        		 Iterator<Document> it=docs.iterator();
        		 while(it.hasNext())
        		 {
        			 Document docItem=it.next();
        			 // Each data source is labelled "name(configId)" and uses its configId as the
        			 // value; credential, connection and audit fields are removed before it is
        			 // returned.
        			 docItem.put("label",docItem.getString("configName")+"("+docItem.getString("configId")+")");
        			 docItem.put("value",docItem.getString("configId"));
        			 docItem.remove("props");
        			 docItem.remove("jdbcUrl");
        			 docItem.remove("password");
        			 docItem.remove("userId");
        			 docItem.remove("driverClass");
        			 docItem.remove("dataSource");
        			 docItem.remove("editTime");
        			 docItem.remove("createTime");
        			 docItem.remove("changePassword");
        			 docItem.remove("creatorName");
        			 docItem.remove("editorName");
        		 }
        		 doc.put("children", docs);
        		 doc.put("isLeaf", false);
        	 }
        	 else
        	 {
        		 List<Document> children=getChildrenNodeJson(categoryId,nodeItemId,configType);
        		 doc.put("children", children);
        	 }
        	 // Only nodes that end up with at least one child are kept. A leaf category with no
        	 // matching data source is dropped, and a branch whose whole subtree is empty is
        	 // dropped too, so empty branches vanish from the bottom up.
        	 if(doc.containsKey("children")&&doc.getList("children", Document.class).size()>0)
        	 {//只有含有的子节点才显示
        		 docColl.add(doc);
        	 }
		}
		return docColl;
    }

}
