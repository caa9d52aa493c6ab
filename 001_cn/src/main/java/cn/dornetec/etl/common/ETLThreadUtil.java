/*
 * Owns the shared thread pool that runs asynchronous node drives and offers helpers that inspect,
 * rename and interrupt JVM threads. asynchronousStartNode wraps an engine and node in an
 * ETLAsynchronousNodeDriveEngine and submits it to the pool. endThread and getThreadName find
 * threads by the prefix ETL_ plus a transaction ID, or by thread ID.
 */
package cn.dornetec.etl.common;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.service.ETLAsynchronousNodeDriveEngine;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.bson.Document;

public class ETLThreadUtil {
    /**
     * Read once at class load; a non-numeric config value makes parseInt throw, so the class fails
     * to initialise.
     */
    private static int etlRouterThreadCount= Integer.parseInt(ConfigUtil.getConfig("etl.process.router.thread.pool","50"));

    /**
     * A ScheduledThreadPoolExecutor keeps a fixed number of core threads and an unbounded queue,
     * so with the default of 50 a 51st concurrent drive waits in the queue.
     */
    private static ScheduledThreadPoolExecutor scheduledThreadPoolExecutor=new ScheduledThreadPoolExecutor(etlRouterThreadCount);

    public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
        return scheduledThreadPoolExecutor;
    }

    /**
     * Replacing the executor does not shut down the old one; tasks already submitted keep running
     * on it.
     */
    public static void setScheduledThreadPoolExecutor(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor) {
        ETLThreadUtil.scheduledThreadPoolExecutor = scheduledThreadPoolExecutor;
    }

    /**
     * After either call, asynchronousStartNode fails with RejectedExecutionException; shutdownNow
     * also interrupts running drives and drops queued ones, while shutdown lets queued ones
     * finish.
     */
    public static  void shutDown(boolean nowflag)
    {
        if (nowflag)
        {
            scheduledThreadPoolExecutor.shutdownNow();
        }else {
            scheduledThreadPoolExecutor.shutdown();
        }
    }



    /**
     * 异步多线程流转到下一个节点
     * @param engine    根引擎
     * @param userId
     * @param indoc       前置节点输出的数据
     * @param modelNodeDoc  节点配置信息
     * @param assertFlag
     */
    public static void asynchronousStartNode(IETLBaseProcessEngine engine, String userId, Document indoc, Document modelNodeDoc, int assertFlag) {
        ETLAsynchronousNodeDriveEngine asynchronousNodeDriveEngine=new ETLAsynchronousNodeDriveEngine(engine,userId,indoc,modelNodeDoc,assertFlag);
        // On a ScheduledThreadPoolExecutor, execute schedules the task with zero delay, and any
        // exception from the drive is captured in a future that nothing reads, so it is never
        // reported here.
        getScheduledThreadPoolExecutor().execute(asynchronousNodeDriveEngine);

    }



    //获取当前线程id
    public static long getCurrentThreadId()
    {
        return  Thread.currentThread().getId();
    }

    /**
     * Pool threads are reused, so a name set during one task stays on that thread for later tasks
     * unless it is reset.
     */
    public static void setCurrentThreadName(String threadName)
    {
        Thread.currentThread().setName(threadName);
    }

    public static void endThread(long threadId,String transactionId)
    {
        // 枚举当前活动线程
        Thread[] tarray = new Thread[Thread.activeCount()];
        Thread.enumerate(tarray);
        for (Thread t : tarray) {
            if (t == null) {
                continue;
            }
            //获取线程名称
            String threadName=t.getName();
            // Prefix matching is loose: transaction ID 12 also matches a thread named ETL_123.
            if (threadName.startsWith("ETL_"+transactionId) || t.getId()==threadId) {
                // Renaming the thread to ETL_END first stops later searches for this transaction
                // from matching it again; interrupt only sets a flag, so the thread stops only if
                // its own code reacts to it.
                t.setName("ETL_END");
                LogUtil.info("强制结束服务器("+ServerContext.getCurrentServerId()+")的线程:" + threadName);
                t.interrupt();
            }
        }
    }

    public static String getThreadName(long threadId,String transactionId)
    {
        // 枚举当前活动线程
        Thread[] tarray = new Thread[Thread.activeCount()];
        Thread.enumerate(tarray);
        for (Thread t : tarray) {
            if (t == null) {
                continue;
            }
            //获取线程名称
            String threadName=t.getName();
            if (threadName.startsWith("ETL_"+transactionId) || t.getId()==threadId) {
               // Returns the Thread.State name of the first match, such as RUNNABLE or WAITING,
               // not the thread's name.
               return t.getState().name();
            }
        }
        return "未发现";
    }

    public static HashMap<String,String> listCurrentThreads()
    {
        //获取线程的管理的Bean
        ThreadMXBean thread = ManagementFactory.getThreadMXBean();
        HashMap<String,String> threadMap=new HashMap<String,String>();
        //获取所有线程的编号
        long[] threadIds = thread.getAllThreadIds();
        if (threadIds!=null && threadIds.length>0)
        {
            //根据线程的编号获取对应的线程信息
            ThreadInfo[] threadInfos = thread.getThreadInfo(threadIds);
            for(ThreadInfo threadInfo:threadInfos)
            {
                if (threadInfo == null) {
                    continue;
                }
                // Covers every JVM thread. Threads that share a name collapse into one entry, the
                // last one read, and getThreadInfo returns null for threads that ended in between.
                threadMap.put(threadInfo.getThreadName(),threadInfo.getThreadState().toString());
            }
        }
        return threadMap;
    }
}
