/*
 * Reruns one stored ETL compensation task on its own thread, then removes its record or counts
 * down its retries according to the outcome. run saves the record as running, obtains a process
 * engine and takes one of three paths by compensateFlag: compensate from the process's start node,
 * start a fresh execution, or compensate the stored node ids with the stored input document. The
 * finally block reads resultCode to choose between deleting the record and saving it for another
 * attempt. Both setters must be called before the thread starts.
 */
package cn.dornetec.etl.scheduler;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeCompensateTaskDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeCompensateTaskEntry;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import org.bson.Document;

public class ETLSchedulerCompensateTaskThread implements Runnable {
	private ETLProcessNodeCompensateTaskEntry processNodeCompensateTaskEntry;
	private IETLProcessNodeCompensateTaskDao processNodeCompensateTaskDao;
    /**
     * Starts at 1 (success). Each branch overwrites it with the engine's resultCode, and any
     * exception sets it to 0. A flag other than 1, 2 or 3 leaves it at 1, so the record is deleted
     * as if the run succeeded.
     */
    int resultCode = 1;
	@Override
	public void run() {

		try {
			   LogUtil.info("准备重跑ETL任务:" + processNodeCompensateTaskEntry.getProcessName(),new Object[0]);
			   // Run status 1 is saved before any engine work; the retry path in the finally block
			   // writes it back to 0.
			   processNodeCompensateTaskEntry.setRunStatus(1);
			   processNodeCompensateTaskDao.update(processNodeCompensateTaskEntry);
			   IETLBaseProcessEngine engine = ETLProcessEngineUtil.getProcessEngine();
			   engine.put("SchedulerFlag", 3);
			   if (processNodeCompensateTaskEntry.getCompensateFlag()==1) {
			      Document startNodeDoc = ETLProcessNodeService.getStartNode(processNodeCompensateTaskEntry.getProcessId());
			      // Flag 1 reruns the same transaction from the process's start node, passing that
			      // node's pNodeId and no input document.
			      Document returnDoc = engine.compensate(processNodeCompensateTaskEntry.getProcessId(),processNodeCompensateTaskEntry.getTransactionId(), startNodeDoc.getString("pNodeId"), null, false);
			      this.resultCode = returnDoc.getInteger("resultCode"); 
			   }else if (processNodeCompensateTaskEntry.getCompensateFlag()==2) {
				  Document indoc = new Document();
			      // Flag 2 runs the process as a new transaction, under a freshly generated
			      // document id instead of the stored transactionId.
			      Document returnDoc = engine.init(processNodeCompensateTaskEntry.getProcessId(),DocumentUtil.getNewDocumentId(), true, new Document(), "", RequestUtil.getHeaders(), "", indoc);
			      // When init returns null, the nodes are driven and the execution is ended here,
			      // and that drive's document supplies resultCode.
			      if (returnDoc == null) {
			    	  returnDoc = engine.executeNodeDrive(new Document());
			    	  engine.endExecution();
			      }
			      this.resultCode = returnDoc.getInteger("resultCode"); 
			   }else if (processNodeCompensateTaskEntry.getCompensateFlag()==3){
			      Document indoc = processNodeCompensateTaskEntry.getCompensateIndoc();
			      // Flag 3 resumes the stored transaction at the stored node ids with the stored
			      // input document.
			      Document returnDoc = engine.compensate(processNodeCompensateTaskEntry.getProcessId(),
			    		  processNodeCompensateTaskEntry.getTransactionId(), 
			    		  processNodeCompensateTaskEntry.getCompensateNodeIds(), indoc, false);
			      this.resultCode = returnDoc.getInteger("resultCode");
			   }
		} catch (Exception e) {
			this.resultCode = 0;
			ExceptionUtil.log(e);
		}finally {
			 try {
				      // Success deletes the record whatever the flag was.
				      if (resultCode == 1) {
				    	  //重新启动执行成功，则删除记录
				    	  processNodeCompensateTaskDao.deleteByIds(processNodeCompensateTaskEntry.getId());
					      LogUtil.info("ETL流程(" + processNodeCompensateTaskEntry.getProcessName() + ")重跑成功,删除重跑记录!",new Object[0]);
				      }else if (processNodeCompensateTaskEntry.getCompensateFlag()==2) {
				    	  //如果是重新执行
				    	  processNodeCompensateTaskDao.deleteByIds(processNodeCompensateTaskEntry.getId());
					      LogUtil.info("ETL流程(" + processNodeCompensateTaskEntry.getProcessName() + ")重新启动执行"+(resultCode==1 ? "成功" : "失败")+",删除重跑记录!",new Object[0]);
				      }else {
				    	  //将重跑次数减一
					      int maxReRunCount = processNodeCompensateTaskEntry.getMaxReRunCount();
					      if(maxReRunCount == 1) {
					    	  processNodeCompensateTaskDao.deleteByIds(processNodeCompensateTaskEntry.getId());
						  LogUtil.info("ETL流程(" + processNodeCompensateTaskEntry.getProcessName() + ")重跑失败，但已经大于最大重跑次数,停止重跑!",new Object[0]);
					      }else {
					    	  maxReRunCount--;
					    	  processNodeCompensateTaskEntry.setMaxReRunCount(maxReRunCount);
					    	  processNodeCompensateTaskEntry.setUpdateTime(DateTimeUtil.getNow());
					    	  processNodeCompensateTaskEntry.setRunStatus(0);
					    	  processNodeCompensateTaskDao.update(processNodeCompensateTaskEntry);
						  LogUtil.info("ETL流程(" + processNodeCompensateTaskEntry.getProcessName() + ")重跑失败," +
						  "还有("+ maxReRunCount + ")次重跑次数!",new Object[0]);
					      }
				      }
				} catch (Exception e) { 
					ExceptionUtil.log(e);
				}
		}
		
	}

	public IETLProcessNodeCompensateTaskDao getProcessNodeCompensateTaskDao() {
		return processNodeCompensateTaskDao;
	}

	public void setProcessNodeCompensateTaskDao(IETLProcessNodeCompensateTaskDao processNodeCompensateTaskDao) {
		this.processNodeCompensateTaskDao = processNodeCompensateTaskDao;
	}

	public ETLProcessNodeCompensateTaskEntry getProcessNodeCompensateTaskEntry() {
		return processNodeCompensateTaskEntry;
	}

	public void setProcessNodeCompensateTaskEntry(ETLProcessNodeCompensateTaskEntry processNodeCompensateTaskEntry) {
		this.processNodeCompensateTaskEntry = processNodeCompensateTaskEntry;
	}

}
