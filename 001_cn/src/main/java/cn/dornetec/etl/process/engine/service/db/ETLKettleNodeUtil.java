/*
 * Runs Pentaho Kettle transformations and jobs for one ETL process node, loading them from a .ktr
 * or .kjb file, from a database-backed Kettle repository, or from a file-system repository. Each
 * public entry point initialises the Kettle environment and builds the transformation or job
 * metadata. Transformations go through exccuteTransfer, which sets variables, sends Kettle logging
 * to the current thread's log file, runs and waits, then writes per-step line counts and a result
 * code onto the node instance. Jobs are run and judged only by their error count. The
 * database-repository variants disconnect in a finally block whether loading or running succeeds
 * or throws.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.log.DorneTecLogChannelFileWriter;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.bson.Document;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.logging.KettleLoggingEvent;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingRegistry;
import org.pentaho.di.core.util.EnvUtil;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.repository.filerep.KettleFileRepository;
import org.pentaho.di.repository.filerep.KettleFileRepositoryMeta;
import org.pentaho.di.repository.kdr.KettleDatabaseRepository;
import org.pentaho.di.repository.kdr.KettleDatabaseRepositoryMeta;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepStatus;

public class ETLKettleNodeUtil {

    /**
     * Expects a Trans that has been built but not started. Returns true only when the finished
     * transformation reports zero errors, and it fills insNode's message, counters and result code
     * as a side effect.
     */
    private static boolean exccuteTransfer(IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry insNode,Trans trans,TransMeta transMeta,Map<String, String> initKettleParam) throws Exception{

        // Variables are copied before execute so that steps resolving ${name} see the caller's
        // values. A null map throws a NullPointerException here, before anything runs.
        for (String variableName : initKettleParam.keySet()) {
            trans.setVariable(variableName, initKettleParam.get(variableName));
        }
        // Kettle output for this transformation's log channel is pointed at the same file the
        // current thread already logs to, so engine and Kettle lines end up in one place.
        String logFile = LogUtil.getCurrentThreadLogFile().getPath();
        FileObject sharedObjectsFile = KettleVFS.getFileObject(logFile);
        DorneTecLogChannelFileWriter writer = new DorneTecLogChannelFileWriter(trans.getLogChannelId(),  sharedObjectsFile, true);
        // A header event is queued in the channel's buffer before logging starts, so it is among
        // the first lines written for this run.
        LoggingRegistry.getInstance().getLogChannelFileWriterBuffer(trans.getLogChannelId())
                .addEvent(new KettleLoggingEvent("Kettle执行日志",System.currentTimeMillis(), LogLevel.DEBUG));

        // Logging must start before execute to capture the run. The finally block below stops the
        // writer even if execute or the wait throws.
        writer.startLogging();

        try {
            // No command-line arguments are passed. waitUntilFinished blocks until every step
            // thread ends, so the step statistics read afterwards are final.
            trans.execute(null);
            trans.waitUntilFinished();
        } finally {
            writer.stopLogging();
        }

        StringBuilder resultMsg = new StringBuilder();
        int read = 0,update = 0,write = 0,input = 0,output = 0;
        // Builds one status text per step and sums the counts. Example: an input step with read=0,
        // written=10 and an output step with read=10, written=10 give read=10 and write=20 in
        // total.
        for (int i = 0; i < trans.nrSteps(); i++) {
            StepInterface baseStep = trans.getRunThread(i);
            StepStatus stepStatus = new StepStatus(baseStep);
            String msg = "节点名称=" +stepStatus.getStepname()+",errors="+stepStatus.getErrors()+",read=" +stepStatus.getLinesRead()+",write="+stepStatus.getLinesWritten()
                    +",update="+stepStatus.getLinesUpdated()+",步骤描述="+stepStatus.getStatusDescription()+" ";
            resultMsg.append(msg);
            ETLProcessDebugLogUtil.log(engine,"调试",msg);
            read +=stepStatus.getLinesRead();
            update +=stepStatus.getLinesUpdated();
            write +=stepStatus.getLinesWritten();
            input +=stepStatus.getLinesInput();
            output +=stepStatus.getLinesOutput();

            // Step line counts are cast to int, so a count beyond Integer.MAX_VALUE wraps to a
            // negative number in the per-step details.
            insNode.addReadCountDetails((int) stepStatus.getLinesRead());
            insNode.addWriteCountDetails((int) stepStatus.getLinesWritten());

        }

        insNode.setExecuteMsg(resultMsg.toString());
        // The written total is stored as the update-success count, and the output total as the
        // total out count.
        insNode.setTotalReadCount(read);
        insNode.setUpdateSuccessCount(write);
        insNode.setTotalOutCount(output);

        // The result code is 0 when the transformation reports any error and 1 otherwise, matching
        // the boolean returned.
        if(trans.getErrors()>0){
            insNode.setResultCode(0);
            return false;
        }else{
            insNode.setResultCode(1);
            return true;
        }
    }
    /**
     * 运行ktr结构化文件
     * @param initKettleParam   kettle参数,替换参数
     * @param ktrFilePath ktr文件地址，绝对路径
     */
    public static boolean runKettleTransfer(IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry insNode,Map<String, String> initKettleParam,String ktrFilePath) throws Exception {
        // Runs a transformation straight from an absolute .ktr path. Only this entry point also
        // calls EnvUtil.environmentInit after KettleEnvironment.init.
        ETLProcessDebugLogUtil.log(engine,"调试","准备执行kettle job:"+ktrFilePath);
        KettleEnvironment.init();
        EnvUtil.environmentInit();
        // Parsing happens here, so a missing or malformed .ktr file throws before any logging or
        // execution starts.
        TransMeta transMeta = new TransMeta(ktrFilePath);
        Trans trans = new Trans(transMeta);
        boolean r = ETLKettleNodeUtil.exccuteTransfer(engine,insNode,trans,transMeta,initKettleParam);
        ETLProcessDebugLogUtil.log(engine,"调试","kettle任务执行结果:"+r);
        return r;
    }



    /**
     * 加载数据库资源库kettle资源
     */
    public static boolean runDatabaseRepositoryKtr(IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry insNode,Document modelNodeDoc, Map<String, String> initKettleParam)
            throws Exception {
        // Reads the repository database connection and the login settings from the node document.
        // Defaults: connectUserId "admin", access "Native", directory "/".
        String pNodeId = DocumentUtil.getString(modelNodeDoc, "pNodeId"); //kettle repository id
        String transname = modelNodeDoc.getString("transname");
        String connectUserId = DocumentUtil.getString(modelNodeDoc, "connectUserId","admin");
        String dbType = DocumentUtil.getString(modelNodeDoc, "dbType");
        String access = DocumentUtil.getString(modelNodeDoc, "access", "Native");
        String host = DocumentUtil.getString(modelNodeDoc, "host");
        String dbName = DocumentUtil.getString(modelNodeDoc, "dbName");
        String port = DocumentUtil.getString(modelNodeDoc, "port");
        String userid = DocumentUtil.getString(modelNodeDoc, "dbuserid");
        String password = DocumentUtil.getString(modelNodeDoc, "dbpwd");
        String repositoryUserid = DocumentUtil.getString(modelNodeDoc, "repositoryUserid");//用户登录仓库没有则默认上面的用户
        String repositoryPwd = DocumentUtil.getString(modelNodeDoc, "repositoryPwd");

        String directory = DocumentUtil.getString(modelNodeDoc, "directory", "/");//仓库目录
        String id = "KettleDbRepository";
        String name = pNodeId;
        String description = modelNodeDoc.getString("pNodeName");;

        // 加载替换系统公共变量
        Document vardoc = engine.getRequestDocument();
        // Each setting may contain placeholders, which are resolved against the engine's request
        // document. One empty input document is reused for every replacement.
        Document indoc = new Document();
        transname = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,transname,vardoc);
        connectUserId = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,connectUserId,vardoc);
        connectUserId = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,connectUserId,vardoc);
        connectUserId = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,connectUserId,vardoc);
        host = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,host,vardoc);
        dbName = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,dbName,vardoc);
        port = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,port,vardoc);
        userid = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,userid,vardoc);
        password = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,password,vardoc);
        directory = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,directory,vardoc);
        dbType = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,dbType,vardoc);
        repositoryUserid = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,repositoryUserid,vardoc);
        repositoryPwd = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,repositoryPwd,vardoc);

        KettleEnvironment.init();
        KettleDatabaseRepository repository = new KettleDatabaseRepository();
        // The repository database connection is named after pNodeId and built from the resolved
        // host, port, database and credentials.
        DatabaseMeta databaseMeta = new DatabaseMeta(pNodeId, dbType, access, host, dbName, port, userid, password);
        KettleDatabaseRepositoryMeta kettleDatabaseMeta = new KettleDatabaseRepositoryMeta(id, name, description, databaseMeta);
        repository.init(kettleDatabaseMeta);
        // Login uses repositoryUserid if it is non-blank, otherwise connectUserId, and
        // repositoryPwd if it is non-blank, otherwise the database password. Example: a blank
        // repositoryUserid with connectUserId "admin" logs in as "admin".
        repository.connect(StringUtils.isBlank(repositoryUserid)?connectUserId:repositoryUserid, StringUtils.isBlank(repositoryPwd)?password:repositoryPwd);
        try {
            RepositoryDirectoryInterface directory1 = repository.findDirectory(directory);
            // The transformation is loaded by name from the resolved directory, with internal
            // variables set and no progress monitor or revision.
            TransMeta transformationMeta = ((Repository) repository).loadTransformation(transname, directory1, null, true, null);
            Trans trans = new Trans(transformationMeta);
            boolean r = ETLKettleNodeUtil.exccuteTransfer(engine,insNode,trans,transformationMeta,initKettleParam);
            ETLProcessDebugLogUtil.log(engine,"调试","kettle任务执行结果:"+r);
            return r;
        } finally {
            repository.disconnect();
        }
    }


    /**
     * Uses the same repository settings as runDatabaseRepositoryKtr but without placeholder
     * replacement, and treats transname as a job name. It reports only success or failure: the
     * node instance is not updated.
     */
    public static boolean runDatabaseRepositoryJob(IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry insNode,Document modelNodeDoc, Map<String, String> initKettleParam)
            throws Exception {
        String pNodeId = DocumentUtil.getString(modelNodeDoc, "pNodeId"); //kettle repository id
        String transname = modelNodeDoc.getString("transname");
        String connectUserId = DocumentUtil.getString(modelNodeDoc, "connectUserId","admin");
        String dbType = DocumentUtil.getString(modelNodeDoc, "dbType");
        String access = DocumentUtil.getString(modelNodeDoc, "access", "Native");
        String host = DocumentUtil.getString(modelNodeDoc, "host");
        String dbName = DocumentUtil.getString(modelNodeDoc, "dbName");
        String port = DocumentUtil.getString(modelNodeDoc, "port");
        String userid = DocumentUtil.getString(modelNodeDoc, "dbuserid");
        String password = DocumentUtil.getString(modelNodeDoc, "dbpwd");
        String repositoryPwd = DocumentUtil.getString(modelNodeDoc, "repositoryPwd");
        String directory = DocumentUtil.getString(modelNodeDoc, "directory", "/");//仓库目录
        String id = "KettleDbRepository";
        String name = pNodeId;
        String description = modelNodeDoc.getString("pNodeName");;

        KettleEnvironment.init();
        KettleDatabaseRepository repository = new KettleDatabaseRepository();
        DatabaseMeta databaseMeta = new DatabaseMeta(pNodeId, dbType, access, host, dbName, port, userid, password);
        KettleDatabaseRepositoryMeta kettleDatabaseMeta = new KettleDatabaseRepositoryMeta(id, name, description, databaseMeta);
        repository.init(kettleDatabaseMeta);
        // The configured repository password is used; if it is blank, the user id is the password.
        repository.connect(connectUserId, StringUtils.isBlank(repositoryPwd)?connectUserId:repositoryPwd);
        try {
            RepositoryDirectoryInterface directory1 = repository.findDirectory(directory);

            // The job is looked up by name within the found directory. loadJob with a null
            // revision label loads it by that id.
            ObjectId jobid = repository.getJobId(transname, directory1);
            JobMeta jobMeta = repository.loadJob(jobid, null);

            Job job = new Job(repository, jobMeta);
            // Variables must be set before run so that job entries see them when they run.
            for (String variableName : initKettleParam.keySet()) {
                job.setVariable(variableName, initKettleParam.get(variableName));
            }

            // run() executes the job in the calling thread, so the following wait returns once it
            // has already finished.
            job.run();
            job.waitUntilFinished();

            // Success depends only on the job's error count. No per-entry statistics are gathered.
            if(job.getErrors()>0){
                ETLProcessDebugLogUtil.log(engine,"调试","准备执行kettle job:执行失败");
                return false;
            }else{
                ETLProcessDebugLogUtil.log(engine,"调试","准备执行kettle job:执行成功");
                return true;
            }
        } finally {
            repository.disconnect();
        }
    }

    /**
     * 执行文件目录下的kettle资源库文件
     */
    public static boolean runFileRepositoryKtr(IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry insNode,Document modelNodeDoc, Map<String, String> initKettleParam)
            throws Exception {
        // baseDirectory is the root folder of the file repository. The repository name is fixed
        // and the description comes from pNodeName.
        String baseDirectory = DocumentUtil.getString(modelNodeDoc, "baseDirectory");//仓库路径
        String id = "KettleFileRepository";
        String name = "wokspace";
        String description = modelNodeDoc.getString("pNodeName");
        String transname = modelNodeDoc.getString("transname");//转换名称
        String connectUserId = DocumentUtil.getString(modelNodeDoc, "connectUserId","admin");

        KettleEnvironment.init();
        KettleFileRepository repository = new KettleFileRepository();
        KettleFileRepositoryMeta kettlefileMeta = new KettleFileRepositoryMeta(id, name, description, baseDirectory);
        repository.init(kettlefileMeta);
        // The same value serves as both user and password for the file repository login.
        repository.connect(connectUserId, connectUserId);
        // The root of the loaded directory tree is used, so transname is looked up at the
        // repository root.
        RepositoryDirectoryInterface directory = repository.loadRepositoryDirectoryTree();
        TransMeta transformationMeta = ((Repository) repository).loadTransformation(transname, directory, null, true, null);
        Trans trans = new Trans(transformationMeta);
        boolean r = ETLKettleNodeUtil.exccuteTransfer(engine,insNode,trans,transformationMeta,initKettleParam);
        ETLProcessDebugLogUtil.log(engine,"调试","kettle任务执行结果:"+r);
        return r;
    }


    /**
     * Runs a job from a .kjb path with no repository. Like runDatabaseRepositoryJob, it returns
     * only the error-count outcome and leaves insNode untouched.
     */
    public static boolean runKettleJob(IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry insNode,Map<String, String> initKettleParam,String kjbFilePath) throws Exception{
        ETLProcessDebugLogUtil.log(engine,"调试","准备执行kettle job:"+kjbFilePath);
        KettleEnvironment.init();
        JobMeta jobMeta = new JobMeta(kjbFilePath, null);
        Job job = new Job(null, jobMeta);
        for (String variableName : initKettleParam.keySet()) {
            job.setVariable(variableName, initKettleParam.get(variableName));
        }

        // start() runs the job on its own thread. waitUntilFinished blocks the caller until that
        // thread ends, so getErrors sees the final count.
        job.start();
        job.waitUntilFinished();
        if(job.getErrors()>0){
            ETLProcessDebugLogUtil.log(engine,"调试","准备执行kettle job:"+kjbFilePath+"执行失败");
            return false;
        }else{
            ETLProcessDebugLogUtil.log(engine,"调试","准备执行kettle job:"+kjbFilePath+"执行成功");
            return true;
        }
    }



}
