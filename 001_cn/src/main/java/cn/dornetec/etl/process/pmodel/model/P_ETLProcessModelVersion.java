/*
 * Maps one saved process version to the P_ETLProcessModelVersion table in SYSDB. Unlike the node
 * history entry, it names no DBConn, and it stores the nodes as a list of BSON Documents.
 */
package cn.dornetec.etl.process.pmodel.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;
import java.util.List;
import org.bson.Document;

/**
 * 流程的一个历史版本: 提交时的流程配置和全部节点(data)
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLProcessModelVersion")
public class P_ETLProcessModelVersion extends BaseEntry {

	private String processId;
	private String processName;
	private String commitMsg;
	/**
	 * Each element is one node's configuration as a BSON Document; the setter stores the given
	 * list reference without copying it, so later changes to that list show up here.
	 */
	private List<Document> data;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getCommitMsg() {
		return commitMsg;
	}

	public void setCommitMsg(String commitMsg) {
		this.commitMsg = commitMsg;
	}

	public List<Document> getData() {
		return data;
	}

	public void setData(List<Document> data) {
		this.data = data;
	}
}
