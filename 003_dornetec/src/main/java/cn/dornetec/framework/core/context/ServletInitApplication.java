/*
 * Boots the server at startup. It first derives the source, compile and init-data paths, then
 * initialises the MongoDB data source and loads platform data from MongoDB, local JSON files or
 * relational tables, depending on AppContext flags. After that it scans beans, builds the
 * application cache and bean container, scans REST services, starts the class file monitor,
 * connects data sources and the scheduler, and starts a cluster heartbeat. Steps run in a fixed
 * order because later ones read what earlier ones loaded. Any exception is logged and not
 * rethrown, and the finally block clears the bean container when the context map marks serial
 * validation as "0".
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.designer.install.service.InitSystemSqlDataUtil;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.config.service.DiscoveryLocalCacheMgr;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.datasource.DataSourceConnector;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.scan.ScanBeanConfig;
import cn.dornetec.framework.core.scan.ScanRestConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoIndexsUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.springboot.SpringbootApplication;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Scheduler;
import org.springframework.boot.system.ApplicationHome;

/**
 * rest-cloud系统启动初始化 MongoDB 数据库连接,加载所有的配置数据,加载所有的对象,注册所有的REST服务
 */
public class ServletInitApplication {

	/**
	 * Set to true only as the last step of a fully completed init and never reset, so a failed or
	 * early-returned init leaves it false for getInitSuccessFlag.
	 */
	private static boolean initSuccessFlag = false;

	/**
	 * mongoClient is used only when platform data lives in MongoDB; logMonogClient may be null,
	 * and then the main client also serves as the log client.
	 */
	public static void init(MongoClient mongoClient,MongoClient logMonogClient,Scheduler scheduler) {

		try{
			LogUtil.info("提示:系统初始化开始...");
			// Both switches default to "true" and are compared case-insensitively, so any other
			// value skips the matching scan.
			String autoScanAndRegJavaBean=ConfigUtil.getLocalConfig("AutoScanAndRegJavaBean","true");
			String autoScanAndRegService=ConfigUtil.getLocalConfig("AutoScanAndRegService","true");
			initSystemClassPath();
			/**
			 * 1. 初始化MongoDB数据源
			 * */
			MongoDataSource.init();
			/**
			 * 2. 根据系统数据存放位置加载平台数据
			 * */
			if(AppContext.getDataInMongo()){
				LogUtil.info("提示:系统数据在MongoDB中...");
				connectPlatformMongoDb(mongoClient,logMonogClient);
				MongoIndexsUtil.startAndCheckSystemDbIndexs();
				InitSystemDataUtil.initInstallTableData();
				// Without install data the method returns here, skipping scans, caches, scheduler
				// and heartbeat; the finally block still runs and initSuccessFlag stays false.
				if(!CommonUtil.getSystemInitDataFlag()) {
					System.out.println("提示:系统还没有初始化安装!");
					return;
				}
			}else if(AppContext.getDataInLocalJsonFile()){
				LogUtil.info("提示:系统数据在Json文件中...");
				LoadPlatformDataFromFile.load();
			}else if(AppContext.getDataInRdb()){
				LogUtil.info("提示:系统数据在关系数据库表中...");
				// Transactions are turned off before the install tables are initialised and
				// platform data is read from the relational tables.
				AppContext.setTransaction(false);
				InitSystemSqlDataUtil.initInstallTableData();
				LoadPlatformDataFromRdb.load();
			}
			/**
			 * 3. 扫描所有的实体对象元数据模型
			 */
			if(autoScanAndRegJavaBean.equalsIgnoreCase("true")){
				String msg=ScanBeanConfig.scanJavaBean("");
				LogUtil.info(msg);
			}
			/**
			 * 初始化应用级别缓存对象
			 */
			CacheFactory.initApplicationCache();
			/**
			 * 5. 初始化JVM缓存容器
			 */
			BeanContainer.init();
			/**
			 * 7. 扫描所有的rest服务
			 */
			if(autoScanAndRegService.equalsIgnoreCase("true")){
				String msg=ScanRestConfig.scanService("");
				LogUtil.info(msg);
			}
			/**
			 * 11. 启动后台JavaClass文件变化监控，以便动态编译加载
			 */
			ClassFileMonitor.startClassFileMonitor(2500);
			/**
			 * 12. 连接初始化的数据源
			 */
			DataSourceConnector.connectInitDataSource();
			/**
			 * 13. 初始化定时任务调度
			 */
			SchedulerContext.init(scheduler);
			/**
			 * 每30秒更新本服务器在集群中的运行状态
			 */
			Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
				try {
					ClusterServerServiceUtil.updateToClusterServerStatus();
				} catch (Exception e) {
					ExceptionUtil.log(e);
				}
			}, 0, 30, TimeUnit.SECONDS);
			/**
			 * 14. 更新初始缓存数据
			 */
			DiscoveryLocalCacheMgr.updateInitCacheData();
			// Reads the map filled during the data-load steps; if the entry is absent, map.get
			// throws, the catch logs it, and initSuccessFlag stays false.
			HashMap<String, String> map = (HashMap<String, String>)CacheFactory.get(CacheFactory.SystemCoreInfoCache,"LogMapInfo");
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			LogUtil.info("::仅授权给:" + map.get("copyRight")+"使用!,禁止在其它未授权范围使用!:::::::::::");
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			LogUtil.info("::::::::::::::::::::::::::::::::::::::::::::::::::");
			LogUtil.info("Info:System initialization end...");
			initSuccessFlag = true;
		}catch (Exception e) {
		    ExceptionUtil.log(e);
		}finally {
		    //如果序列号验证失败,清空所有数据
		    if(AppContext.getContextMap().get("Validate.SN.ERROR") != null &&
		    		AppContext.getContextMap().get("Validate.SN.ERROR").equals("0")){
		    	try{
			    	BeanContainer.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	LogUtil.info("提示:系统序列号已失效请联系开发人员重新生成或获取...");
		    }
		}
	}
	/**
	 * The main client is always stored; the log slot gets the dedicated client when one is given,
	 * otherwise the same main client.
	 */
	private static void connectPlatformMongoDb(MongoClient mongoClient,MongoClient logMonogClient) {
		//保存主数据源
		MongoDataSource.setMongoClient(mongoClient);
		//保存日志数据源
		if(logMonogClient != null) {
			MongoDataSource.setMongoClient(MongoDataSource.LOGCLIENT, logMonogClient);
			LogUtil.info("注入指定LOG日志数据源"+logMonogClient);
		}else {
			MongoDataSource.setMongoClient(MongoDataSource.LOGCLIENT, mongoClient);
			LogUtil.info("使用平台数据源作为日志数据源");
		}
		List<ServerAddress> serverAddress=mongoClient.getAllAddress();
		for(ServerAddress serverAddres:serverAddress) {
			LogUtil.info("链接  MongoDB ServerAddress:"+serverAddres.getHost());
		}
	}

	public static boolean getInitSuccessFlag(){
		return ServletInitApplication.initSuccessFlag;
	}

	/**
	 * Example: a source of /work/proj/target/classes gives homePath /work/proj/target, source path
	 * /work/proj/src/main/java and compile path /work/proj/target/classes/, unless ProjectSrcPath
	 * or CompileClassPath override them.
	 */
	private static void initSystemClassPath() {
		/**
         * 设置Java Class文件编译路径配置
         */
        //拿到系统classes编译根路径
		ApplicationHome home = new ApplicationHome(SpringbootApplication.class);
		// Backslashes become slashes so Windows paths match the "/target" search and the "/" joins
		// below.
		String homePath=home.getSource().getParentFile().toString().replace("\\", "/");
		//获取配置文件中的源文件路径定义
		String projectSrcPath = ConfigUtil.getLocalConfig("ProjectSrcPath");
		// substringBefore returns the whole path when "/target" is absent, so the default source
		// path is then built under homePath itself.
		String srcJavaFile = StringUtils.substringBefore(homePath, "/target");
		if(StringUtils.isBlank(projectSrcPath)){
			projectSrcPath=srcJavaFile+"/src/main/java";
		}
		System.out.println("项目源文件路径="+projectSrcPath);
		
		ClassFileMonitor.setProjectSrcPath(projectSrcPath);
 
        //获取配置文件中的编译后的class路径定义
		String clsPath = ConfigUtil.getLocalConfig("CompileClassPath");
        String realCompilePath = homePath+"/classes/";
        
        if(StringUtils.isBlank(clsPath)) {
        	// A Windows path such as C:/proj/target/classes/ gains a leading slash and becomes
        	// /C:/proj/target/classes/.
        	if(!realCompilePath.startsWith("/")){
            	realCompilePath="/"+realCompilePath;
            }
        }else {
        	realCompilePath=clsPath;
        }
        System.out.println("Class存放路径="+realCompilePath);
		ClassLoaderUtil.setCompilePath(realCompilePath);
        
        //获取项目启动方式是jar启动还是war启动
        boolean isJarFile=false;
        boolean isWarFile=true;
		// The class resource URL starts with "jar:file" when ConfigUtil is loaded from inside a
		// jar archive.
		String path = ConfigUtil.class.getResource("ConfigUtil.class").toString();
		if (path.indexOf("jar:file") != -1) {
			isJarFile=true;
			System.out.println("项目将以jar包方式启动...");
		}else{
			isWarFile=true;
			System.out.println("项目将以war包方式启动...");
		}
        
        //定义初始化配置文件目录路径，以便后期导出导入数据用
        String initDataPath="";
        if(isWarFile){
        	// With the example compile path this gives /work/proj/target/classes/initdata.
        	initDataPath=realCompilePath+"initdata";
        }else if(isJarFile){
        	initDataPath=srcJavaFile+"/initdata";
        }else{
        	initDataPath=srcJavaFile+"/src/main/resources/initdata";
        }
        
        System.out.println("应用包数据存放路径="+initDataPath);
        // Import and export use the same directory, so exported data lands where the next import
        // reads it.
        InitSystemDataUtil.setInitDataImportFilePath(initDataPath);
        InitSystemDataUtil.setInitDataExportFilePath(initDataPath);
	} 
}
