/*
 * Reads delimited text files line by line, turns each line into a document keyed by the configured
 * column ids, and hands the rows to the next node in pages through goToNextRouter, sending the
 * last partial page through endNode. With readType "1" the file comes from the configured path
 * after variable substitution; with readType "5" the path list is taken from indoc, or failing
 * that from the engine's global variables, under prevNodeReadFileId. The instance entry's
 * breakpoint count lets a compensating rerun skip rows already delivered. A fully read file may
 * then be deleted or moved, and the assertion result decides whether the flow continues.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(beanId = "etl.drive.readBigTxtFileNode",
		beanName = "分页读取大文件数据",
		appId = "etl",
		beanType = "Service",
		autowired = true,
		singleton = true,
		hotMode = true
)
public class ETLReadBigTxtFileNode extends AbsETLBaseNodeDrive {
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String assertAction = modelNodeDoc.getString("assertAction");
		String tableColumns = modelNodeDoc.getString("tableColumns");
		// 1 deletes each fully read file, 2 moves it to targetFolder, and any other value leaves
		// it in place.
		int readAfterAction=DocumentUtil.getInteger(modelNodeDoc,"readAfterAction");
		String addFileName=DocumentUtil.getString(modelNodeDoc,"addFileName","1");
		String targetFolder=DocumentUtil.getString(modelNodeDoc,"targetFolder");;
		String charset=DocumentUtil.getString(modelNodeDoc,"charset","utf-8");

		String readType = modelNodeDoc.getString("readType");
		String filePath = modelNodeDoc.getString("fileName");

		List<String> readFileList = new ArrayList<>();
		String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc,"prevNodeReadFileId");
		String deleteSpace = DocumentUtil.getString(modelNodeDoc,"deleteSpace","1");
		String separator = DocumentUtil.getString(modelNodeDoc,"separator",",");
		// The word "tab" in any letter case stands for a tab character, since a literal tab is
		// awkward to enter in configuration.
		if (separator.equalsIgnoreCase("tab")) {
			separator="\t";
		}
		long breakPointNum=0;
		int maxReadCount=DocumentUtil.getInteger(modelNodeDoc,"maxReadCount");
		int pageSize = DocumentUtil.getInteger(modelNodeDoc,"pageSize");
		if (pageSize==0) {
			pageSize=50000;
		}

		Document varDoc = getParamsVariantDoc(engine,indoc,false);
		targetFolder = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,targetFolder,varDoc);
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
		if (insNode == null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
		// Only in compensation mode is the saved breakpoint restored, so that rows up to that
		// count are skipped; a normal run starts from 0.
		if (engine.getCompensateRuningStatus()) {
			breakPointNum=insNode.getBreakPointNum();
		}
		List<String> fileNameList=new ArrayList<>();
		boolean exceptionFlag=false;
		int totalReadCount=0;
		int totalFileCount=0;
		try {
			List<Document> readDocs=new ArrayList<>();
			List<Document> tableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
			List<String> readFilePathList = new ArrayList<>();
			boolean stopFlag=false;

			if (readType.equals("1")) {
				filePath = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,filePath,varDoc, true);
				readFilePathList.add(filePath);
			}
			else if (readType.equals("5")) {
				// If neither indoc nor the global variables hold the key, the list stays empty, no
				// file is read, totalFileCount stays 0 and the assertion can fail.
				if (indoc.containsKey(prevNodeReadFileId)) {
					readFilePathList = indoc.getList(prevNodeReadFileId,String.class);
				}
				else if (engine.getGlobalVariable().containsKey(prevNodeReadFileId)) {
					readFilePathList= (List<String>)engine.getGlobalVariable().get(prevNodeReadFileId);
				}

			} else {
				throw new Exception("不支持文件读取方式!");
			}
			for (String filePathItem:readFilePathList){
				File file= FileUtils.getFile(filePathItem);
				ETLProcessDebugLogUtil.log(engine,"调试","准备读取文件:" + file.getPath());
				fileNameList.add(file.getName());
				readFileList.add(filePathItem);
				int i = 0,r=0;
				boolean readAll=true;
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePathItem), charset));
				try {

				String rowBody = "";
				while ((rowBody = br.readLine()) != null) {
					// i drives the periodic save, r counts rows in the current page, and
					// totalReadCount spans all files; all three also count skipped rows, so after
					// resuming at 100 with pageSize 50000 the first page flushes at r=50000
					// holding only 49900 rows.
					i++; r++;			totalReadCount++;
					// Once past the skipped rows, breakPointNum is raised on each row, so it stays
					// equal to totalReadCount, e.g. resuming at 100 makes row 101 set it to 101.
					if (breakPointNum > 0 && totalReadCount <= breakPointNum) {
						continue;
					} else {
						breakPointNum++;
					}
					// totalReadCount counts across all files, skipped rows included. After the
					// cap, each later file reads one row and stops, and is left in place.
					if (maxReadCount>0 && totalReadCount>maxReadCount) {
						readAll=false;
						break;
					}
					insNode.setCurrentStatus("current");
					insNode.setTotalReadCount(totalReadCount);
					Document dataDoc = line2doc(rowBody, separator,tableColumnsDocs,deleteSpace);
					readDocs.add(dataDoc);
					// i counts up to 5001 and then drops to 0, which later lets the instance be
					// saved and memory checked about every 5001 rows.
					if (i > 5000) {
						i = 0;
					}

					// A full page is formatted, placed in indoc, saved with status "end", routed
					// downstream, and then cleared so the same list collects the next page.
					if (r >= pageSize ) {	//批量更新
						ETLProcessDebugLogUtil.log(engine,"调试信息","=======================节点("+nodeId+")文件分页数据("+pageSize+")条读取完成,当前总读取记录数为("+totalReadCount+")========================");
						//进行数据格式转换
						if (StringUtils.isNotBlank(tableColumns)) {
							ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine,modelNodeDoc,tableColumns,nodeId,readDocs,true);
						}
						indoc.put(ETLConstantUtil.DATAKEY, readDocs);
						insNode.setCurrentStatus("end");
						engine.getProcessInstanceDao().saveInsNodes(insNode);
						int transCount =readDocs.size();
						String result = engine.goToNextRouter(modelNodeDoc,insNode,indoc,null, assertFlag);
						readDocs.clear();
						// A "0" result means the downstream node failed its assertion; the
						// breakpoint is pulled back by the uncommitted rows (transCount 50000,
						// commitCount 30000 gives minus 20000) so a rerun resends them, and the
						// file is neither moved nor the remaining files read.
						if (result.equals("0")) {
							if (engine.getCommitCount()>0) {
								breakPointNum=breakPointNum-(transCount-engine.getCommitCount());
								insNode.setBreakPointNum(breakPointNum);
								engine.getProcessInstanceDao().saveInsNodes(insNode);
							}
							ETLProcessDebugLogUtil.log(engine,"错误",":::::::分页传输数据时目标节点返回了断言失败的结果,终止分页传输!");
							readAll=false;
							stopFlag=true;
							break;
						}
						insNode.setBreakPointNum(breakPointNum);
						r=0;
					}

					// Save and memory check happen only when i or r has just been reset to 0, i.e.
					// after a page flush or every 5001 rows.
					if (i!=0 && r!=0) {
						continue;
					}
					engine.getProcessInstanceDao().saveInsNodes(insNode);
					checkMaxMemoryUseRate(engine,readDocs);
				}
				} finally {
					br.close();
				}
				// Only files read to the end with no cap and no stop are deleted or moved, so a
				// rerun can still reach the unread rows.
				if (readAll) {
					afterReadMoveFile(readAfterAction,targetFolder,file);
				}
				// Counted only after a file's read loop ends, so an exception partway
				// through leaves it uncounted.
				totalFileCount++;
				if (stopFlag) {
					break;
				}
			}

			//进行数据格式转换
			if (StringUtils.isNotBlank(tableColumns)) {
				// The remaining rows after the last full page are formatted here and sent on by
				// endNode.
				ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine,modelNodeDoc,tableColumns, nodeId,readDocs,true);
			}
			// Data from earlier pages is cleared first, and the end flag marks this batch as the
			// last one for downstream nodes.
			engine.clearData(indoc);
			if (addFileName.equals("1")) {
				indoc.put("ReadFileList",fileNameList);
			}
			engine.setDataEndFlag(indoc);
			indoc.put(ETLConstantUtil.DATAKEY,readDocs);
			// The full paths of the files read are published under the node id prefix so that
			// later nodes can act on them.
			engine.put(nodeId+"_"+ETLConstantUtil.NODE_READ_FIELLIST,readFileList);
			//配置数据流向
			ETLDataTagsUtil.addDataSourceTags(nodeId,"txtfile","", indoc);
			insNode.setTotalReadCount(totalReadCount);
		} catch (Exception e) {
			// On failure indoc is replaced by an error document with an empty data list; that
			// document is what endNode forwards unless the assertion stops the flow.
			ExceptionUtil.log(e);
			exceptionFlag=true;
			indoc = new Document();
			indoc.put("state", false);
			indoc.put("errcode", 500);
			indoc.put("msg",e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY,new ArrayList());
		} finally {
			assertFlag = executeAssertion(engine,modelNodeDoc,indoc,exceptionFlag,totalFileCount);
			insNode.setAssertResult(assertFlag);
			engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));
			ETLProcessDebugLogUtil.log(engine,"调试","节点:" + nodeId + ",读取数据量:" + totalReadCount + ",断言结果为:" +
					(assertFlag==1 ? "成立" : "失败"));
			// When a failed assertion is set to stop the flow, the instance is saved and "0" is
			// returned without calling endNode, so nothing is routed on.
			if (assertFlag==0 && "1".equals(assertAction)) {
				saveInsNodes(engine,insNode);
				engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
				return "0";
			}
		}
		return endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
	}

	/**
	 * splitByWholeSeparatorPreserveAllTokens keeps empty tokens, so "a,,c" fills three columns
	 * with "a", "" and "c"; values beyond the column list are dropped, and columns past the last
	 * value are left out of the document.
	 */
	private Document line2doc(String lineBody, String separator,List<Document> tableColumnsDocs,String deleteSpace){
		String[] valueArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(lineBody, separator);
		Document dataDoc=new Document();
		int i=0;
		for (Document colDocItem:tableColumnsDocs) {
			String colId=colDocItem.getString("colId");
			String value="";
			if (i<valueArray.length){
				value=valueArray[i];
				if (deleteSpace.equals("1")) {
					value=value.trim();
				}
				dataDoc.put(colId,value);
				i++;
			}
		}
		return dataDoc;
	}

	/**
	 * Deletes or moves one file after it has been fully read; with action 2 and a blank target
	 * folder nothing happens.
	 */
	private void afterReadMoveFile(int readAfterAction,String targetFolder,File file) throws IOException {
		//文件读取后处理
		if (readAfterAction == 1) {//直接删除文件
			file.delete();
		} else if (readAfterAction == 2 && StringUtils.isNotBlank(targetFolder)) {//移动文件到指定文件夹
			File destFolder= FileUtils.getFile(targetFolder);
			File destFile=FileUtils.getFile(targetFolder +"/"+file.getName());
			// An existing file of the same name is deleted first because moveFileToDirectory fails
			// when the destination exists; passing true creates the folder if it is missing.
			if (destFile.exists()) {
				destFile.delete();
			}
			FileUtils.moveFileToDirectory(file,destFolder,true);
		}
	}

	/**
	 * Saves the instance state and routes the final batch, or the error document, to the next
	 * node.
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		saveInsNodes(engine,insNode);
		return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null, assertFlag);
	}

	/**
	 * Returns 0 (failed) when no file was counted and notFindFile is "0" (its default), or when an
	 * exception occurred and exceptionAssert is "0"; otherwise returns 1.
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc, Document indoc,  boolean exceptionFlag, int totalFilecount) throws Exception {
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
		String notFindFile = DocumentUtil.getString(modelNodeDoc,"notFindFile","0");
		if (totalFilecount == 0 && notFindFile.equals("0")) {
			return 0;
		}
		if (exceptionAssert.equals("0") && exceptionFlag) {//异常判断
			return 0;
		}
		return 1;
	}
}
