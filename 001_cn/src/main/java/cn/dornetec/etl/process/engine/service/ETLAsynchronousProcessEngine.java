/*
 * Runs a whole ETL process on a background thread. Callers construct it with the process id, an
 * optional transaction id and the input document, then use the setters to attach request data, the
 * task queue entry and the run source. run() reads all of these only once, so they must be set
 * before the thread starts. run() obtains an engine, marks it with SchedulerFlag 2, copies each
 * non-null piece of request data into the thread's AppContext, then starts or continues the
 * process. Exceptions are logged, not rethrown, and the thread context is closed in finally.
 */
package cn.dornetec.etl.process.engine.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 流程异步执行引擎
 *
 */
public class ETLAsynchronousProcessEngine implements Runnable {

	private String processId;
	private String transactionId;
	private Document indoc;
	private Document requestDocument; //请求数据
	private String requestBody;
    private byte[] requestBodyStreamByte;  //请求体字节数据
	private HttpServletRequest request;

	private ETLProcessTaskQueueEntry processTaskQueueEntry;
	/**
	 * Stays 0 unless setRunProcessSource is called; it is handed to the engine before the process
	 * runs.
	 */
	private int runProcessSource;

	public ETLAsynchronousProcessEngine(String processId, String transactionId, Document indoc) {
		this.processId = processId;
		this.transactionId = transactionId;
		this.indoc = indoc;
	}

	@Override
	public void run() {
		try {
			IETLBaseProcessEngine engine = ETLProcessEngineUtil.getProcessEngine();
			engine.put("SchedulerFlag", 2);
			// Passed as it is, so a null entry is set on the engine when the setter was never
			// called.
			engine.setProcessTaskQueueEntry(processTaskQueueEntry);
			// Each value is pushed only when non-null, so anything the caller did not set leaves
			// the engine and thread context as they were.
			if (requestBody != null) {
				engine.setRequestBody(requestBody); //请求内容
				AppContext.setRequestBody(requestBody);
			}
			if (requestDocument != null) {
				AppContext.setContextDocument(requestDocument); //请求内容
			}
			if (requestBodyStreamByte != null) {
				AppContext.setRequestBodyByte(requestBodyStreamByte); //请求体字节数据
			}
			if (request != null) {
				AppContext.setRequest(request);
			}
			ETLProcessDebugLogUtil.log(engine, "提示", "准备异步执行流程:" + processId);
			engine.setRunProcessSource(runProcessSource);
            // A null, empty or whitespace-only transaction id starts the process with start(); any
            // other value hands it to run() with that id.
            if (StringUtils.isNotBlank(transactionId)) {
                engine.run(processId, transactionId, indoc, requestDocument);
            } else {
                engine.start(processId, indoc, requestDocument);
            }
		} catch (Exception e) {
			ExceptionUtil.log(e);
		} finally {
			try {
				// Closes the thread context whether the process succeeded or threw; a failure
				// while closing is only printed.
				AppThreadManager.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

    public byte[] getRequestBodyStreamByte() {
        return requestBodyStreamByte;
    }

    public void setRequestBodyStreamByte(byte[] requestBodyStreamByte) {
        this.requestBodyStreamByte = requestBodyStreamByte;
    }


	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Document getIndoc() {
		return indoc;
	}

	public void setIndoc(Document indoc) {
		this.indoc = indoc;
	}

	public Document getRequestDocument() {
		return requestDocument;
	}

	public void setRequestDocument(Document requestDocument) {
		this.requestDocument = requestDocument;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public ETLProcessTaskQueueEntry getProcessTaskQueueEntry() {
		return processTaskQueueEntry;
	}

	public void setProcessTaskQueueEntry(ETLProcessTaskQueueEntry processTaskQueueEntry) {
		this.processTaskQueueEntry = processTaskQueueEntry;
	}

	public int getRunProcessSource() {
		return runProcessSource;
	}

	public void setRunProcessSource(int runProcessSource) {
		this.runProcessSource = runProcessSource;
	}
}
