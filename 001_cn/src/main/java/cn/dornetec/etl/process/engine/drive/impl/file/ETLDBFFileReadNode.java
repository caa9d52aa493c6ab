/*
 * Loads rows from DBF files into indoc's data list, choosing the files by readType. Type 1 reads
 * one configured file, optionally date-stamped. Type 4 reads the path a previous node left in
 * indoc. Type 2 reads files under the folder changed since the node's last end time. Type 3 reads
 * every matching file. Type 5 reads a path list held in indoc or in a global variable. Each file
 * goes through readDBFFile, which may delete or move it and records its path. Rows are then
 * formatted by the column config and replace the existing data. Any exception is turned into an
 * error document. executeAssertion then decides whether to halt with "0" or continue through
 * endNode.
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
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.file.ETLDBFFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.dbfFileReadNode", beanName = "DBF文件读取数据", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDBFFileReadNode extends AbsETLBaseNodeDrive {

	/**
	 * 开始处理节点，默认继续处理节点,或将数据反馈前台用
	 * 
	 * @param context  节点连上下文。
	 * @param modelNodeDoc 节点定义doc。
	 * @param indoc    流程输入参数。
	 * @param params   其他参数自定义。
	 * @param assertFlag  断言结果，0失败，1:成功 -1:不需要的断言（指的是排他节点后导致的其他节点）
	 * @param returnResultFlag  返回结果标识(False 处理结果后继续处理下一步，True：执行完成后将数据反馈前台（比如查询数据等)
	 * @return 断言失败并终止时返回:0，否则返回结束节点的处理结果
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String startNode(IETLBaseProcessEngine context, Document modelNodeDoc,Document indoc, Document params, int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(context, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		//断言不通过控制行为
		String assertAction = modelNodeDoc.getString("assertAction");
		//定义变量列表
		String tableColumns =  DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
		String dateTimeFormat = modelNodeDoc.getString("dateTimeFormat");
		String fileName = modelNodeDoc.getString("fileName");
		String filePath = modelNodeDoc.getString("filePath");
		//读取类型
		String readType = modelNodeDoc.getString("readType");
		//前几秒
		int forwardSecond = DocumentUtil.getInteger(modelNodeDoc, "forwardSecond");
		// 文件后缀
		String fileExtension = DocumentUtil.getString(modelNodeDoc,"fileExtension","dbf");
		// 最大读文件个数
		int maxReadFileCount = DocumentUtil.getInteger(modelNodeDoc,"maxReadFileCount");
		//上一节点读取文件变量
		String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc, "prevNodeReadFileId");
		//文件读取路径列表
		List<String> readFileList = new ArrayList<String>();
		//获取所有流程参数特殊变量
		Document varDoc = this.getParamsVariantDoc(context, indoc,false);
		// Placeholders in the folder are substituted before branching, so the folder-scanning
		// types also use the resolved path.
		filePath = ETLSystemVarintUtil.replaceStringParams(context, modelNodeDoc, indoc, filePath,varDoc);
		List<String> headerFields = new ArrayList<String>();
		// The header list follows the configured colId order and is shared by every file read in
		// this call.
		List<Document> tableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
		for( Document cdoc: tableColumnsDocs ) { 
			headerFields.add(cdoc.getString("colId"));
		}
 		ETLProcessNodeInstanceEntry insNode = context.getProcessInstanceDao().getInsNode(context.getTransactionId(),nodeId);
		if(insNode==null) insNode = new ETLProcessNodeInstanceEntry();
		this.setStartNodeStatus(context, modelNodeDoc, insNode,indoc);
		boolean exceptionFlag = false;
		int totalReadCount = 0;
		int totalFileCount = 0;
		try {
			List<Document> readDocs = new ArrayList<Document>();
			// Types 1 and 4 share the name-building steps, but type 4 discards the result below.
			if(readType.equals("1") || readType.equals("4") ) {  //本地读取，上一节点生成文件
				fileName = ETLSystemVarintUtil.replaceDocumentParams(fileName, varDoc);
				if(StringUtils.isNotBlank(dateTimeFormat) ) {//存在格式化日期
					String extFileName = StringUtils.substringAfter(fileName,".");
					String bFileName = StringUtils.substringBefore(fileName,".");
					// Splits at the first dot and inserts the current time formatted with
					// dateTimeFormat. For example, "data.dbf" becomes "data" + stamp + ".dbf", and
					// "a.b.dbf" becomes "a" + stamp + ".b.dbf".
					fileName = bFileName+ DateTimeUtil.getNow(dateTimeFormat)+"."+ extFileName;
				}
				String fullFilePath = filePath+"/"+ fileName;
				if(readType.equals("4") ) {//使用上一节点文件
					fullFilePath =  indoc.getString("filePath");
				}
				ETLProcessDebugLogUtil.log(context, "调试", "读取DBF文件:"+fullFilePath);
				File file = FileUtils.getFile(new String[] {fullFilePath});
				// A missing file is only logged, not thrown, so the node goes on with zero rows
				// and a file count of 0.
				if(file.exists()) {//如果文件存在		
					readDocs = readDBFFile(context,modelNodeDoc,indoc,file,headerFields,readFileList);
					totalFileCount = 1;
				} else {
					ETLProcessDebugLogUtil.log(context, "调试", "DBF文件不存在,读取失败:"+file.getPath());
					totalFileCount = 0;
				}
			}else if(readType.equals("2") ) { //本地读取，按照最后时间范围读取
				// 获取上次节点时间
				String nodeLastEndTime = context.getLastEndTime(modelNodeDoc);
				// Moves the cut-off back by forwardSecond. With 30, files changed up to 30 seconds
				// before the last end time are read again.
				if(forwardSecond>0) { //存在前置时间
					Date lastPrvDateTime = DateTimeUtil.addDateTime(nodeLastEndTime, Calendar.SECOND,-forwardSecond);
					nodeLastEndTime = DateTimeUtil.formatDateTime(lastPrvDateTime,"");
				}
				// Recursive scan. fileExtension may list several extensions separated by commas,
				// such as "dbf,DBF".
				Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtension.split(","), true);
				for (File file : files) {
					String fielEditTime = DateTimeUtil.long2dateString(file.lastModified(),"yyyy-MM-dd HH:mm:ss");
					//判断上次修改时间是否大于上次读取时间
					if(DateTimeUtil.startTimeGreaterEndTime(fielEditTime,nodeLastEndTime)) {							
						readDocs.addAll(readDBFFile(context,modelNodeDoc,indoc,file,headerFields,readFileList));
						totalFileCount++;
					}
					// A limit of 0 means unlimited. With a limit of 2, the loop stops right after
					// the second file actually read; skipped files do not count toward it.
					if(maxReadFileCount==0 || totalFileCount <maxReadFileCount ) { //不限制多文件
					}else {
						break;
					}
				}
			}else if(readType.equals("3") ) {//读取本地所有文件
				Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtension.split(","), true);
				for (File file : files) {				
					List<Document> readDBFFiles = readDBFFile(context,modelNodeDoc,indoc,file,headerFields,readFileList);
					readDocs.addAll(readDBFFiles);
					totalFileCount++;
					if(maxReadFileCount==0 || totalFileCount <maxReadFileCount ) { //不限制多文件
					}else {
						break;
					}
				}
			}else if(readType.equals("5") ) {//指定变量的多文件内容进行遍历读取
				List<String> readFilePathList = new ArrayList<String>();
				// indoc takes precedence over the global variable. If neither holds the id, the
				// list stays empty and nothing is read.
				if(indoc.containsKey(prevNodeReadFileId)) {
					readFilePathList= indoc.getList(prevNodeReadFileId,String.class);
				}else if(context.getGlobalVariable().containsKey(prevNodeReadFileId)) {
					readFilePathList= (List<String>) context.getGlobalVariable().get(prevNodeReadFileId);
				}
				for (String filePathItem : readFilePathList) {
					File file = FileUtils.getFile(new String[] {filePathItem});
					readDocs.addAll(readDBFFile(context,modelNodeDoc,indoc,file,headerFields,readFileList));
					totalFileCount++;
					if(maxReadFileCount==0 || totalFileCount <maxReadFileCount ) { //不限制多文件
					}else {
						break;
					}
				}
			}
			// Column formatting runs only when at least one row was read.
			if(StringUtils.isNotBlank(tableColumns) && readDocs !=null && readDocs.size()>0  ) {//格式化列
				ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(context,modelNodeDoc, tableColumns, nodeId, readDocs, true);
			}
      		// Existing data is cleared before the new rows are put, so the rows read here replace
      		// the earlier ones instead of being appended.
      		context.clearData(indoc);
      		totalReadCount = readDocs.size();
			indoc.put(ETLConstantUtil.DATAKEY, readDocs);
 			// Publishes the paths read, keyed by node id, so later nodes can find them in the
 			// context.
 			context.put(nodeId+"_"+ETLConstantUtil.NODE_READ_FIELLIST, readFileList);
			ETLDataTagsUtil.addDataSourceTags(nodeId,"excel","",indoc);
			insNode.setTotalReadCount(totalReadCount);
		}catch(Exception e) {
			ExceptionUtil.log(e);
			exceptionFlag = true;
			// Only the local reference is replaced. The caller's document keeps its old contents,
			// while the assertion and endNode receive the error document, which has an empty data
			// list.
			indoc = new Document();
			indoc.put("state", false );
			indoc.put("errcode", 500);
			indoc.put("msg",  e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<Document>());
		}finally {
			// Runs on both the success path and the exception path, so the assertion result is
			// always recorded before routing.
			assertFlag = this.executeAssertion(context, modelNodeDoc, indoc,exceptionFlag,totalReadCount);
			insNode.setAssertResult(assertFlag);
			//记录断言结果，用于网关节点逻辑处理
			context.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
			ETLProcessDebugLogUtil.log(context, "调试", "节点:"+nodeId+",读取数据量:"+totalReadCount+",断言结果为:"+(assertFlag==1?"成立":"失败" ) );
			// Halts only when the assertion failed and assertAction is "1". The instance is saved
			// here because endNode, which would normally save it, is skipped.
			if(assertFlag ==0 && "1".equals(assertAction) ) {
				this.saveInsNodes(context, insNode);
				context.setResultMsg(nodeId+":断言失败，终止流程运行!");
				return "0";
			}
		}
		return this.endNode(context, modelNodeDoc, insNode,indoc, params, assertFlag, true);
	}
	

	/**
	 * @param context
	 * @param modelNodeDoc
	 * @param indoc
	 * @param file
	 * @param headerFields
	 * @param readFileList 已读取的文档列表
	 * @return
	 * @throws Exception
	 */
	private List<Document> readDBFFile(IETLBaseProcessEngine context, Document modelNodeDoc,
			Document indoc, File file, List<String> headerFields, List<String> readFileList) throws Exception {
		// Reads one file with the node's header, charset and record-limit settings, then deletes
		// or moves it as configured. Its original path is appended to readFileList even after a
		// delete or a move.
		ETLProcessDebugLogUtil.log(context, "调试", "读取文件:"+file.getPath());
		List<Document> readDocs = new ArrayList<Document>();
		//读取后动作 1-删除；2-移动；其他-不处理.
		int readAfterAction = DocumentUtil.getInteger(modelNodeDoc, "readAfterAction");
		String targetFolder = DocumentUtil.getString(modelNodeDoc,"targetFolder");// 目标文件夹
		//表头获取方式
		String headerFromType = DocumentUtil.getString(modelNodeDoc,"headerFromType","2");
		int maxRecordCount = DocumentUtil.getInteger(modelNodeDoc,"maxRecordCount");
		// Empties the caller's shared list, so every later file in the same call also gets an
		// empty header list.
		if(headerFromType.equals("1")) {//清空已配置的表头字段
			headerFields.clear();
		}
		// The charset falls back to utf-8. maxRecordCount is passed through unchanged.
		readDocs = ETLDBFFileUtil.readDBFFile(headerFields,file.getPath(),DocumentUtil.getString(modelNodeDoc,"charsetName","utf-8"),maxRecordCount);
		// readAfterAction 1 deletes the file and 2 moves it. Any other value, or 2 without a
		// target folder, leaves the file in place.
		if(readAfterAction==1) {//删除
			file.delete();
		}else if(readAfterAction==2 && StringUtils.isNotBlank(targetFolder) ) {//移动到新的文件夹
			File destFile = FileUtils.getFile(new String[] {targetFolder});
			// The true flag makes commons-io create the target folder if it does not exist.
			FileUtils.moveFileToDirectory(file,destFile, true);
		}
		readFileList.add(file.getPath());
		return readDocs;
	}


	/**
	 * 结束处理节点，一般用于流程流转。
	 * @param context
	 * @param modelNodeDoc
	 * @param insNode
	 * @param indoc
	 * @param params
	 * @param assertFlag
	 * @return
	 * @throws Exception
	 */
	@Override
	public String endNode(IETLBaseProcessEngine context, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode,
			Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		// Unlike the variable node, this always routes onward and ignores gotoNextNodeFlag. The
		// instance is saved after the base class's end handling.
		super.endNode(context, modelNodeDoc, insNode,indoc, params, assertFlag,gotoNextNodeFlag);
		this.saveInsNodes(context, insNode);
		return context.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
	}


	/**
	 * 根据参数确定断言结果，是否终止流程
	 * @param engine
	 * @param modelNodeDoc
	 * @param indoc
	 * @param exceptionFlag
	 * @param totalReadCount
	 * @return
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
		// The result depends only on the exceptionAssert setting and whether an exception
		// occurred. It is 0 only when the setting is "0" and reading failed, and 1 in every other
		// case.
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
		if(exceptionAssert.equals("0") && exceptionFlag ) {//不成立
			return 0;
		}
		return 1;
	}
}
