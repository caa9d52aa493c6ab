/*
 * Runs a DataX job as a flow node, either as a local process or over SSH on a remote Linux host,
 * and turns DataX's printed statistics into the node instance's result. startNode reads the node
 * settings and builds the datax.py and job paths. It hands them to execLocalShell or
 * execRemoteShell, each of which parses the job's standard output into a LogStatistics and stores
 * the exit code in indoc. startNode then sets counts and the assert result, and either stops the
 * flow or calls endNode. endNode saves the instance and routes on.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.AnalysisStatistics;
import cn.dornetec.etl.process.engine.service.LogStatistics;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.PrintUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * DataX Shell脚本调度器<br/>
 * 1、调用方式：在本机直接调用Shell命令执行DataX，或通过SSH登录远程Linux机器调用Shell命令执行DataX。<br/>
 * 2、SHELL调用执行示例：<br/>
 * $ python ./bin/datax.py job/job.json<br/>
 * 3、断言：根据DataX输出的统计日志判断执行结果，并将统计数据回写到节点实例<br/>
 */
@BeanConfig(
		appId = "etl", 
		beanId = "etl.drive.dataXSchedulerNode", 
		beanName = "DataX Shell脚本调度器", 
		beanType = "Service", 
		autowired = true, 
		singleton = true, 
		hotMode = true
		)
public class ETLDataXSchedulerNode extends AbsETLBaseNodeDrive{

	/**
	 * Returns "0" when a failed assert stops the flow; otherwise it returns whatever endNode
	 * returns.
	 */
	@SuppressWarnings("resource")
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag,
			boolean returnResultFlag) throws Exception {
		//1、执行前置函数
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		//2、结果统计数据
		LogStatistics logStatistics = new LogStatistics();
		
		// Used both to load the stored node instance and to record this node's assert result on
		// the engine.
		String nodeId =  modelNodeDoc.getString("pNodeId");
		
		//是否启用异常断言
		String exceptionAssert =  DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
		//断言失败时动作,1:中断
		String assertAction =  modelNodeDoc.getString("assertAction");
		//设置DataX运行方式，1：本地执行器 2、远程linux执行器
		String runType = DocumentUtil.getString(modelNodeDoc,"runType","1");
		//远程主机IP
		String ip = modelNodeDoc.getString("ip");
		//登入 远程服务用户名
		String userName = modelNodeDoc.getString("sshuserid");
		//	登入远程服务密码
		String password = modelNodeDoc.getString("sshpwd");
		//	等待远程命令结束的超时时间
		int timeout = DocumentUtil.getInteger(modelNodeDoc,"sshtimeout");
		//	python执行命令，'/usr/bin/python' 或 'python'
		String pythonCmd = modelNodeDoc.getString("pythonCmd");
		//	job文件名,或直接输入job的路径
		String job = modelNodeDoc.getString("job");
		// 	DataX程序安装路径 如： /root/datax/
		String dataXHome = modelNodeDoc.getString("dataXHome");
		// 	作业的配置参数传入
		String jobParmas = modelNodeDoc.getString("jobParmas");
		//	是否打印日志信息，1是 2否
		String printLog = DocumentUtil.getString(modelNodeDoc,"printLog","2");
		// Passed to datax.py as a --jvm option; a blank value adds no option.
		String jvmParam = modelNodeDoc.getString("jvmParam");
		//传出参数，用于保存DataX执行结果状态返回给流程引擎
		String result = modelNodeDoc.getString("result");
		//是否发生异常,默认成功
		boolean exceptionFlag = false;
		
		//3、更新节点实例参数日志值
		ETLProcessNodeInstanceEntry insNode =  engine.getProcessInstanceDao().getInsNode( engine.getTransactionId(), nodeId );
		// When no instance is stored for this transaction and node, a fresh entry is used, so
		// counts and results still have somewhere to go.
		if( insNode == null ){
			insNode = new ETLProcessNodeInstanceEntry();
		}
		//4、记录开始节点
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		
		//5、构造环境参数
		Document varDoc = new Document(indoc);
		// Globals are put after indoc, so a global variable overrides an input value with the same
		// name when job parameters are resolved.
		varDoc.putAll(engine.getGlobalVariable());
		
		//5.1、替换作业参数中的变量
		if (StringUtils.isNotBlank(jobParmas)) {
			jobParmas = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, jobParmas, varDoc, true);
		}
		//6、执行器
		if(runType.equals("1")) { //本地执行器
			// Check Operating System
			String osName = System.getProperty("os.name");
			// The separator only decides how dataXHome and job are read. A job that contains it is
			// taken as a full path.
			String splitStr = "/";
			if (osName.toLowerCase().startsWith("windows")) {
				splitStr = "\\";
			}
			String dataxPyPath, jobPath;
			// Example: dataXHome "/root/datax/" and job "job.json" give "/root/datax/bin/datax.py"
			// and "/root/datax/job/job.json". Job "/data/a.json" is used unchanged.
			if (dataXHome.endsWith(splitStr)) {
				dataxPyPath = dataXHome.concat("bin").concat(splitStr).concat("datax.py");
				jobPath = StringUtils.contains(job, splitStr) ? job
						: dataXHome.concat("job").concat(splitStr).concat(job);
			} else {
				// Here the platform separator is added. On Linux, "/opt/datax" becomes
				// "/opt/datax/bin/datax.py".
				dataxPyPath = dataXHome.concat(File.separator)
					.concat("bin").concat(File.separator)
					.concat("datax.py");
				jobPath = StringUtils.contains(job, splitStr) ? job
						: dataXHome.concat(File.separator).concat("job").concat(File.separator).concat(job);
			}	
			logStatistics = execLocalShell(engine, pythonCmd, dataxPyPath, jvmParam, jobPath, jobParmas,printLog,indoc,result);
			
		}else if(runType.equals("2")) { //远程linux执行器

			// Paths for the remote host always use "/", whatever the local operating system is.
			String dataxPyPath, jobPath;
			if (dataXHome.endsWith("/")) {
				dataxPyPath = dataXHome.concat("bin").concat("/").concat("datax.py");
				jobPath = StringUtils.contains(job, "/") ? job : dataXHome.concat("job").concat("/").concat(job);
			} else {
				dataxPyPath = dataXHome.concat("/").concat("bin").concat("/").concat("datax.py");
				jobPath = StringUtils.contains(job, "/") ? job : dataXHome.concat("/").concat("job").concat("/").concat(job);
			}
			logStatistics = execRemoteShell(engine, dataxPyPath, jvmParam, jobParmas, jobPath, ip, 
					userName, password, timeout,printLog,indoc,result);

		}
		
		//7、统计任务执行中的数据
		if( StringUtils.isBlank(logStatistics.getTaskStartTime()) ){ //没有正常获取同步数据统计日志，则判定为异常
			exceptionFlag = true;
			insNode.setResultCode(0);
		}else{
			insNode.setExecuteMsg(logStatistics.toString());
			insNode.setResultCode(1);
			insNode.setTotalReadCount( logStatistics.getTaskRecordReaderNum());
			// Successes are reads minus write failures. For example, 1000 read and 3 failed gives
			// 997.
			insNode.setUpdateSuccessCount( logStatistics.getTaskRecordReaderNum() - logStatistics.getTaskRecordWriteFailNum() );
			insNode.setUpdateFailedCount( logStatistics.getTaskRecordWriteFailNum());
		}
		
		//8、启用异常断言且存在异常时断言失败，否则断言成功
		if( exceptionAssert.equals("0") && exceptionFlag ){
			assertFlag = 0;
		}else{
			assertFlag = 1;
		}
		insNode.setAssertResult(assertFlag);
		engine.addNodeAssertResult( nodeId, String.valueOf(assertFlag) );
		//9、断言失败且中断，则结束流程-----------
		if (assertFlag == 0 && "1".equals(assertAction)) {
			saveInsNodes(engine, insNode);
			engine.setResultMsg( nodeId+":断言失败，终止流程运行!");
			return "0";
		}
		
		//10、执行结束节点操作
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		//1、执行结束函数,必须执行
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		//2、保存节点
		saveInsNodes(engine, insNode);
		//3、设置运行路由
		if( gotoNextNodeFlag ){
			// The router's return value becomes this node's return value. Without routing, "1" is
			// returned.
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}else{
			return "1";
		}
	}
	
	/** 本地主机执行shell脚本*/
	private LogStatistics execLocalShell(IETLBaseProcessEngine engine,String pythonCmd, String dataxPyPath, String jvmParam,String jobPath,String jobParmas,String printLog,Document indoc,String result) throws Exception{
		// Stays empty if the run throws IOException, which startNode then treats as a failed run.
		LogStatistics logStatistics = new LogStatistics();
		ETLProcessDebugLogUtil.log(engine, "调试", "准备执行datax job");
		// Built in this order: python, datax.py, optional --jvm, optional -p parameters, and the
		// job path last.
		List<String> cmdArr = new ArrayList<>();
		cmdArr.add( pythonCmd );
		cmdArr.add( dataxPyPath );	
		if (StringUtils.isNotBlank(jvmParam)) {
			jvmParam = "--jvm=" + jvmParam;
			cmdArr.add(jvmParam);
		}
		if( StringUtils.isNotBlank(jobParmas) ) {
			cmdArr.add("-p");
			cmdArr.add(jobParmas);
		}
		cmdArr.add(jobPath);
		
		String[] cmdarrayFinal = cmdArr.toArray(new String[cmdArr.size()]);
		System.out.println(StringUtils.join(cmdarrayFinal, " "));
		// The array form runs without a shell, so each element reaches datax.py as one argument
		// and needs no quoting.
		final Process process = Runtime.getRuntime().exec(cmdarrayFinal);
		// The gobbler reads standard error beside standard output, so a full error pipe never blocks DataX.
		InputStream erroris = new StreamGobbler(process.getErrorStream());
		BufferedReader bufferedReader = null;
		try {
			//日志统计结果
			boolean isPrintLog = false;
			if(StringUtils.equals(printLog, "1")) {
				isPrintLog = true;
			}
			// With printLog "1" the parsed output lines are also printed.
			logStatistics = AnalysisStatistics.analysisStatisticsLog(process.getInputStream(),isPrintLog);
			ETLProcessDebugLogUtil.log(engine, "调试", "运行结果统计:"+logStatistics.toString());
			//datax任务调度执行失败
			if( StringUtils.isBlank(logStatistics.getTaskStartTime()) ){
				// Standard error is only gathered and logged when no statistics were found, as a
				// hint to why the job failed.
				String errorInfo = CommonUtil.streamToString(erroris,StandardCharsets.UTF_8.name());
				if( StringUtils.isNotBlank( errorInfo )){
					ETLProcessDebugLogUtil.log(engine, "调试", "Datax任务调度执行异常:"+errorInfo);
				}
				
			}
			
			// The exit code goes into indoc under the key named by the node's result setting, for
			// later nodes to read.
			process.waitFor();
			indoc.put(result, process.exitValue());
		} catch (IOException e) {
			// IOException is logged and swallowed. Other exceptions propagate to the engine.
			ExceptionUtil.log(e);
			PrintUtil.o("datax job本地运行失败:"+e.getMessage());
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
		}
		ETLProcessDebugLogUtil.log(engine, "调试", "DataX Job执行结束!");
		return logStatistics;
	}	
	
	/** 通过远程登入服务器 并执行shell脚本 */
	private LogStatistics execRemoteShell(IETLBaseProcessEngine engine,
			String dataxPyPath, String jvmParam, String jobParmas, String jobPath, String ip, String username,
			String password, int timeout,String printLog,Document indoc,String result) throws Exception {
		LogStatistics logStatistics = new LogStatistics();
		List<String> cmdArr = new ArrayList<>();
		// The lines are joined with newlines and run by the remote shell. The first line starts
		// with "#", so the shell treats it as a comment. Sourcing /etc/profile loads the login
		// environment before "python" is looked up.
		cmdArr.add("#!/usr/bin/env python");
		cmdArr.add("source /etc/profile");
		StringBuilder pyCmd = new StringBuilder();
		pyCmd.append("python").append(" ");
		pyCmd.append(dataxPyPath).append(" ");
		if (StringUtils.isNotBlank(jvmParam)) {
			// The remote command is one shell string, so the JVM options are wrapped in double
			// quotes to stay a single --jvm argument.
			jvmParam = "--jvm=\"" + jvmParam + "\"";
			pyCmd.append(jvmParam).append(" ");
		}
		if (StringUtils.isNotBlank(jobParmas)) {
			// Job parameters can hold spaces or shell characters, so they are single-quoted to
			// stay one argument.
			pyCmd.append("-p").append(" ").append(shellQuote(jobParmas)).append(" ");
		}
		pyCmd.append(jobPath).append(" ");
		cmdArr.add(pyCmd.toString());
		String[] cmdarrayFinal = cmdArr.toArray(new String[cmdArr.size()]);

		int ret = -1;
		/* Create a connection instance */
		Connection conn = null;
		Session session = null;
		BufferedReader bufrError = null;
		try {
			conn = new Connection(ip);
			conn.connect();
			boolean r = conn.authenticateWithPassword(username, password);
			// 登录失败则抛出异常
			if (!r) {
				// A failed login is thrown to the engine. The finally block still closes the
				// connection.
				throw new Exception("登录远程机器失败:" + ip);
			}
			
			boolean isPrintLog = false;
			if(StringUtils.equals(printLog, "1")) {
				isPrintLog = true;
			}

			session = conn.openSession();
			// 执行命令
			session.execCommand(StringUtils.join(cmdarrayFinal, "\n"));
			// Read beside standard output, so a full error channel never blocks the remote DataX.
			InputStream stderr = new StreamGobbler(session.getStderr());
			// The stdout stream ends with the remote command, so parsing follows the job's
			// progress.
			logStatistics = AnalysisStatistics.analysisStatisticsLog(session.getStdout(),isPrintLog);
			ETLProcessDebugLogUtil.log(engine, "调试", "运行结果统计:"+logStatistics.toString());
			if (StringUtils.isBlank(logStatistics.getTaskStartTime())) {
				bufrError = new BufferedReader(new InputStreamReader(stderr , StandardCharsets.UTF_8));
				String line;
				while ((line = bufrError.readLine()) != null) {
					PrintUtil.o("输出：" + line);
				}
			}
			
			/* If here no exception occurs so we should
			 * get return code for the command
			 * wait for some time since the exit status is not always immediately available.
			 */
			session.waitForCondition(ChannelCondition.EXIT_STATUS, timeout);
			ret = session.getExitStatus();
			/*  the result of the remote command */
			indoc.put(result, ret);
		} finally {
			// Closing order is reader, then session, then connection, and each step runs even when
			// an earlier step throws.
			if (bufrError != null) {
				bufrError.close();
			}
			if (session != null) {
				session.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return logStatistics;
	}	

	/** 将参数作为单个字符串传给远程shell，不做变量展开与命令替换 */
	private static String shellQuote(String value) {
		// Each single quote closes the quoted part, adds an escaped quote and reopens it. For
		// example, it's becomes 'it'\''s'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

}
