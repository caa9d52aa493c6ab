/*
 * Runs one asynchronous router branch of a process on a worker thread, against an engine shared
 * with the caller. The thread registers itself as a branch under the router's pNodeId and opens an
 * application thread context for the engine's user. It then fetches the node driver bean named
 * after the router's node type and starts that node. Any failure sets the engine's result code to
 * 0, and the finally block always unregisters the thread and closes the context, even when the
 * node fails.
 */
package cn.dornetec.etl.process.engine.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLThreadUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseNodeDrive;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.ExceptionUtil;

import org.bson.Document;

/**
 * 异步路由节点线程处理
 *
 */
public class ETLAsynchronousNodeDriveEngine implements Runnable {

	private IETLBaseProcessEngine engine;
	private Document indoc = new Document();
	private Document routerDoc;
	private String userId = "";
	private int assertFlag;

	public ETLAsynchronousNodeDriveEngine(IETLBaseProcessEngine engine, String userId, Document indoc, Document routerDoc, int assertFlag) {
		this.engine = engine;
		// Shallow copy of the caller's input, so keys later added to or removed from the caller's
		// document do not reach this branch.
		this.indoc.putAll(indoc);
		this.routerDoc = routerDoc;
		this.userId = engine.getUserId();
		this.assertFlag = assertFlag;
	}

	@Override
	public void run() {
		// The same key is used to register the branch here and to remove it in the finally block.
		String threadKey = String.valueOf(Thread.currentThread().getId());
		IETLBaseNodeDrive nodeDrive;
		String result;
		try {
			ETLThreadUtil.setCurrentThreadName("ETL_" + engine.getTransactionId() + "_" + Thread.currentThread().getId() + "_SUB");
			engine.addThreadBranch(threadKey, routerDoc.getString("pNodeId"));
			AppThreadManager.open(AppContext.getRequest(), AppContext.getResponse(), userId);
			AppContext.setThreadLogFileName(engine.getProcessId() + ".log");
			int debugLevel = engine.getProcessNodeConfig().getDebug();
			if (debugLevel == 2) {
				AppContext.setDebug(true); //开启调试日志
			}
			// The driver bean id is built from the node type, so a pNodeType of "X" looks up
			// "etl.drive.X".
			nodeDrive = (IETLBaseNodeDrive) BeanFactory.getBean("etl.drive." + routerDoc.getString("pNodeType"));
			result = nodeDrive.startNode(engine, routerDoc, indoc, null, assertFlag, false);
			// Only "0" counts as failure. A thrown exception is logged and also sets the result
			// code to failure.
			if (result.equals("0")) {
				ETLProcessDebugLogUtil.log(engine, "错误", "异步路由运行失败(" + routerDoc.getString("pNodeId") + ")");
				engine.setResultCode(0);
			} else {
				ETLProcessDebugLogUtil.log(engine, "成功", "异步路由执行成功(" + routerDoc.getString("pNodeId") + ")");
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
			engine.setResultCode(0);
		} finally {
			try {
				engine.getThreadBranch().remove(threadKey);
				engine.getAllRunThreadIds().remove(String.valueOf(Thread.currentThread().getId()));
				ETLThreadUtil.setCurrentThreadName("ETL_END");
				AppThreadManager.close();
			} catch (Exception ex) {
				ExceptionUtil.log(ex);
			}
		}
	}
}
