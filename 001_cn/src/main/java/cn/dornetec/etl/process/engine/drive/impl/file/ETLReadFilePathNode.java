/*
 * Collects file paths and file metadata for later nodes without reading file contents. readType
 * "1" takes one named file, optionally with the current time inserted before its extension; "2"
 * walks filePath recursively and keeps files modified after the node's last end time, moved back
 * by forwardSecond; "3" walks filePath and keeps every file. Modes "2" and "3" filter by extension
 * and name rule and stop at maxReadFileCount. The path list is put into indoc and the engine under
 * fileVariableId, with one metadata document per file as data. An assertion on the file count then
 * either stops the flow or routes on through endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(beanId = "etl.drive.readFilePathNode",
		beanName = "读取文件路径数据",
		appId = "etl",
		beanType = "Service",
		autowired = true,
		singleton = true,
		hotMode = true
)
public class ETLReadFilePathNode extends AbsETLBaseNodeDrive {


	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String assertAction = modelNodeDoc.getString("assertAction");
		String dateTimeFormat = modelNodeDoc.getString("dateTimeFormat");


		String fileName = modelNodeDoc.getString("fileName");
		String filePath = modelNodeDoc.getString("filePath");
		// The list is stored in indoc under this id and in the engine under nodeId plus "_" plus
		// this id, so a reading node must look it up by the matching key.
		String fileVariableId = DocumentUtil.getString(modelNodeDoc,"fileVariableId",ETLConstantUtil.NODE_READ_FIELLIST);
		String readType = modelNodeDoc.getString("readType");
		int forwardSecond = DocumentUtil.getInteger(modelNodeDoc,"forwardSecond");
		String fileExtension = DocumentUtil.getString(modelNodeDoc,"fileExtension");
		String fileNameRule = modelNodeDoc.getString("fileNameRule");
		// 0 means no limit on the number of files collected.
		int maxReadFileCount =DocumentUtil.getInteger(modelNodeDoc,"maxReadFileCount");
		List<String> readFileList = new ArrayList<>();
		List<Document> readFileDocs = new ArrayList<>();
		//替换 {} 字符串中的变量
		Document varDoc = getParamsVariantDoc(engine,indoc,false);
		// Variables in filePath are replaced for every mode; fileName is substituted only in mode
		// "1".
		filePath = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,filePath, varDoc);

		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
		if (insNode == null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);

		int totalFileCount=0;
		boolean exceptionFlag=false;
		try {
			if (readType.equals("1")) {	//按文件名读取
				fileName = ETLSystemVarintUtil.replaceDocumentParams(fileName,varDoc);
				// The time is inserted before the first dot, so "data.tar.gz" becomes "data"
				// followed by the current time and then ".tar.gz".
				if (StringUtils.isNotBlank(dateTimeFormat)) {
					String extFileName = StringUtils.substringAfter(fileName, ".");
					String bFileName = StringUtils.substringBefore(fileName, ".");
					fileName = bFileName + DateTimeUtil.getNow(dateTimeFormat) + "." + extFileName; //对含时间格式的文件进行处理
				}
				String fullFilePath = filePath + "/" + fileName;
				File file= FileUtils.getFile(fullFilePath);
				// A missing file is only logged; the count stays 0, so the assertion fails unless
				// notFindFile is set to something other than "0".
				if (file.exists()) {
					readFileList.add(file.getPath());
					addFileInfo(readFileDocs,file);
				} else {
					ETLProcessDebugLogUtil.log(engine,"调试","文件不存在,读取失败:" +file.getPath());
				}
			}
			else if (readType.equals("2")) {	//按修改时间读取
				String nodeLastEndTime = engine.getLastEndTime(modelNodeDoc);
				// The cutoff is moved back so that files written just before the last run are
				// picked up again, e.g. a last end time of 10:00:00 with 60 seconds gives
				// 09:59:00; with no previous end time the current time is used as the base.
				if (forwardSecond>0) { //向前推移的秒数
					if (StringUtils.isBlank(nodeLastEndTime)) {
						nodeLastEndTime = DateTimeUtil.getNow();
					}
					Date lastPrvDateTime = DateTimeUtil.addDateTime(nodeLastEndTime,Calendar.SECOND,-forwardSecond);
					nodeLastEndTime = DateTimeUtil.formatDateTime(lastPrvDateTime, "");
				}
				String[] fileExtensionArray=null;
				if (StringUtils.isNotBlank(fileExtension)) {
					// Extensions are comma separated and given without dots for commons-io; a null
					// array makes listFiles return files of any extension, and true searches
					// subfolders.
					fileExtensionArray=fileExtension.split(",");
				}
				Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtensionArray, true);
				for(Iterator iterator = files.iterator(); iterator.hasNext();){
					File file = (File) iterator.next();
					if (StringUtils.isNotBlank(fileNameRule)) {
						// A rule starting with "^" must match the whole file name as a regular
						// expression, while any other rule only has to appear somewhere in the
						// name.
						if (fileNameRule.startsWith("^")) {
							boolean isMatch = Pattern.matches(fileNameRule,file.getName());
							if (!isMatch){
								continue;
							}
						}
						else {
							if (!file.getName().contains(fileNameRule)){
								continue;
							}
						}
					}

					// Modification times are formatted to whole seconds before the comparison, so
					// changes within the same second as the cutoff are not told apart.
					String fielEditTime = DateTimeUtil.long2dateString(file.lastModified(),"yyyy-MM-dd HH:mm:ss");

					if (DateTimeUtil.startTimeGreaterEndTime(fielEditTime,nodeLastEndTime)) {
						ETLProcessDebugLogUtil.log(engine,"调试","读取文件:"+file.getPath());
						readFileList.add(file.getPath());
						addFileInfo(readFileDocs,file);
					}
					// The cap counts only files that were kept; listFiles returns files in no
					// defined order, so which files fit under the cap is not fixed.
					if (maxReadFileCount !=0 && readFileList.size()>=maxReadFileCount){
						break;
					}
				}
			}
			else if (readType.equals("3")) { //读取所有文件
				String[] fileExtensionArray=null;
				if (StringUtils.isNotBlank(fileExtension)) {
					fileExtensionArray=fileExtension.split(",");
				}
				Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtensionArray, true);
				for(File file : files) {
					if (StringUtils.isNotBlank(fileNameRule)) {
						if (fileNameRule.startsWith("^")) {
							boolean isMatch = Pattern.matches(fileNameRule,file.getName());
							if (!isMatch){
								continue;
							}
						}
						else {
							if (!file.getName().contains(fileNameRule)){
								continue;
							}
						}
					}
					ETLProcessDebugLogUtil.log(engine,"调试","读取文件:"+file.getPath());
					readFileList.add(file.getPath());
					addFileInfo(readFileDocs,file);
					if (maxReadFileCount !=0 && readFileList.size()>=maxReadFileCount){
						break;
					}
				}
			}
			// totalFileCount is set here only, so after an exception it stays 0 and the count
			// check in the assertion also applies.
			totalFileCount=readFileList.size();
			indoc.put("totalFileCount",readFileList.size());
			// The list and its size are published both to the engine and to indoc, so later nodes
			// can read them from either.
			engine.put(nodeId+"_"+fileVariableId,readFileList); //放入全局变量中
			engine.put(nodeId+"_totalFileCount",readFileList.size()); //放入全局变量中
			indoc.put(fileVariableId,readFileList);
			indoc.put(ETLConstantUtil.DATAKEY,readFileDocs);
			insNode.setTotalReadCount(readFileList.size());
			insNode.setTotalOutCount(readFileList.size());
		} catch (Exception e) {
			// The error document replaces indoc with an empty data list and is forwarded by
			// endNode unless the assertion stops the flow.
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
			ETLProcessDebugLogUtil.log(engine,"调试","节点:" + nodeId + ",读取文件数量:" + totalFileCount + ",断言结果为:" +
					(assertFlag==1 ? "成立" : "失败"));
			// When a failed assertion is set to stop the flow, the instance is saved and "0" is
			// returned without routing to the next node.
			if (assertFlag==0 && "1".equals(assertAction)) {
				saveInsNodes(engine,insNode);
				engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
				return "0";
			}
		}
		return endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
	}

	/**
	 * The document is added to the list before it is filled; later puts still show in the list
	 * because it holds the same instance.
	 */
	private void addFileInfo(List<Document> docs,File file){
		Document doc=new Document();
		docs.add(doc);
		doc.put("fileName",file.getName());
		doc.put("filePath",file.getPath());
		doc.put("lastModified",DateTimeUtil.long2dateString(file.lastModified(),"yyyy-MM-dd HH:mm:ss"));
		doc.put("fileSize",file.length());
		doc.put("isDirectory",file.isDirectory());
	}

	/**
	 * Saves the instance state and routes indoc, the file list or the error document, to the next
	 * node.
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		saveInsNodes(engine,insNode);
		return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null, assertFlag);
	}

	/**
	 * Fails with 0 when no files were found and notFindFile keeps its default "0", or when an
	 * exception occurred and exceptionAssert is "0"; otherwise returns 1.
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc, Document indoc,  boolean exceptionFlag,int totalFilecount) throws Exception {
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
		String notFindFile = DocumentUtil.getString(modelNodeDoc,"notFindFile","0");

		if (totalFilecount ==0 && notFindFile.equals("0")){
			return 0;
		}

		if (exceptionAssert.equals("0") && exceptionFlag){//异常判断
			return 0;
		}
		return 1;
	}
}
