/*
 * Runs one successor branch of a process node on its own thread. The constructor captures the
 * engine, node instance, model node and a copy of the input document, and run() routes onward
 * through engine.goToNextRouter. While it runs, the thread's id sits in the per-transaction Vector
 * held by ETLProcessInsNodeUtil, so that Vector's size counts the transaction's live async
 * threads. run() opens the application context for the engine's user before routing and closes it
 * in finally. Failures are reported by setting the engine result code to 0 rather than being
 * thrown.
 */
package cn.dornetec.etl.process.engine.drive.impl.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLThreadUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.util.Vector;

import org.bson.Document;

/**
 * @descriptions: 异步线程池调用类
 * */
public class ETLAsynchronousThreadPoolNodeEngine extends Thread{
    private IETLBaseProcessEngine engine;
    /**
     * Starts empty and receives the caller's entries in the constructor; putAll copies only
     * top-level entries, so nested lists and documents are still shared with the caller.
     */
    private Document indoc=new Document();
    private Document modelNodeDoc;
    private String userId="";
    /**
     * Never reassigned in this class, so routing always receives 0 as the assert flag.
     */
    private int assertFlag = 0;
    private ETLProcessNodeInstanceEntry insNode;

    public ETLAsynchronousThreadPoolNodeEngine(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode, Document indoc, Document modelNodeDoc){
        this.engine = engine;
        this.indoc.putAll(indoc);//indoc拷贝到本地indoc副本中，否则因多线程读取同一个indoc的情况，导致线程运行时会出现传递进来的indoc被修改的情况
        this.modelNodeDoc = modelNodeDoc;
        // The user id is read once, on the creating thread, so run() can open the context for that
        // user on the new thread.
        this.userId = engine.getUserId();
        this.insNode = insNode;
    }

    @Override
    public void run() {
        try {
            //获取当前事务的异步线程id列表
            // The first async thread of a transaction creates its id list, and later threads reuse
            // it.
            Vector<Long> vector = ETLProcessInsNodeUtil.getThreadPoolExecutorCountMap().computeIfAbsent(engine.getTransactionId(), k -> new Vector<Long>());
            //当前线程加入线程池,线程池的数组长度就是线程池中所有的异步线程数量
            vector.add(Thread.currentThread().getId());

            // The context is bound per thread; it is opened here and paired with
            // AppThreadManager.close() in finally.
            AppThreadManager.open(AppContext.getRequest(), AppContext.getResponse(),userId);//设置应用上下文
            //记住是全局切换环境
            AppContext.setUserId(userId);
            // Only debug level 2 turns tracing on; other levels leave the context's debug setting
            // unchanged.
            int debugLevel = engine.getProcessNodeConfig().getDebug();
            if(debugLevel==2){
                AppContext.setDebug(true); //开启调试追踪
            }
            // Routing runs on this thread with the private indoc copy, so successors see this
            // branch's data only.
            String result=engine.goToNextRouter(modelNodeDoc,insNode,indoc,null, assertFlag);
            // A routing failure sets the engine result code to 0 but does not throw. Exceptions
            // below are logged and also set the result code to 0, so the thread always ends
            // normally.
            if(result.equals("0")){
                ETLProcessDebugLogUtil.log(engine,"错误","节点后继路由执行失败("+modelNodeDoc.getString("pNodeId")+")");
                engine.setResultCode(0);
            }else{
                ETLProcessDebugLogUtil.log(engine,"成功","节点("+modelNodeDoc.getString("pNodeId")+")子线程("+Thread.currentThread().getId()+")执行完成");
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            engine.setResultCode(0);
        } finally {
            // Cleanup has its own try, so a failing step is logged without escaping the thread,
            // though the steps after it are skipped.
            try {
                //当前线程移除线程池,线程池的数组长度就是线程池中所有的异步线程数量
                Vector<Long> vector = ETLProcessInsNodeUtil.getThreadPoolExecutorCountMap().get(engine.getTransactionId());
                if(vector != null){
                    // The long id is boxed, so Vector.remove(Object) drops the matching value
                    // instead of treating it as an index.
                    vector.remove(Thread.currentThread().getId());
                }
                ETLThreadUtil.setCurrentThreadName("ETL_END");
                engine.getAllRunThreadIds().remove(String.valueOf(Thread.currentThread().getId()));
                AppThreadManager.close();
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }
        }
    }
}
