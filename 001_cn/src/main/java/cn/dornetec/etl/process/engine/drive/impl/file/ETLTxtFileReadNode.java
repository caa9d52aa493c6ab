/*
 * Implements an ETL start node that reads text files as delimited lines, JSON or XML, turns their
 * contents into Document rows and hands them to the next node. startNode picks the files according
 * to readType: a fixed path, a recursive directory scan (optionally only files newer than the last
 * run) or a path list from indoc or a global variable. It calls readTxtFile once per file and
 * afterReadMoveFile right after each read. It then writes rows, file names and counts into indoc.
 * executeAssertion turns the file count and any exception into a 0/1 result, which either stops
 * the process or lets endNode save the instance and route onward.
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
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 模块名称 ：Txt文件读取数据 开始结点节点处理 继承结点处理基类
 * 模块描述 ：Txt文件读取数据功能实现类
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.txtFileReadNode", beanName = "Txt文件读取数据", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLTxtFileReadNode extends AbsETLBaseNodeDrive {

	@Override
	public String startNode(IETLBaseProcessEngine engine,Document modelNodeDoc,Document indoc,Document params,int assertFlag,boolean returnResultFlag) throws Exception{
		super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String assertAction = modelNodeDoc.getString("assertAction");
		// 元数据列信息
		String tableColumns = modelNodeDoc.getString("tableColumns");
		// 日期时间格式化格式
		String dateTimeFormat = modelNodeDoc.getString("dateTimeFormat");
		// 文件名称
		String fileName = modelNodeDoc.getString("fileName");
		// 文件路径
		String filePath = modelNodeDoc.getString("filePath");
		// 读取类型1 固定文件，2：目录增量文件
		String readType = modelNodeDoc.getString("readType");
		// 增量文件，向前读取秒数
		int forwardSecond = DocumentUtil.getInteger(modelNodeDoc,"forwardSecond");
		// 读取文件扩展名
		String fileExtension = DocumentUtil.getString(modelNodeDoc,"fileExtension");
		// 增量文件，读取文件后处理动作
		int readAfterAction = DocumentUtil.getInteger(modelNodeDoc,"readAfterAction");
		// 输出文件路径名称
		String addFileName = DocumentUtil.getString(modelNodeDoc,"addFileName","1");
		// 移动文件到目标路径
		String targetFolder = DocumentUtil.getString(modelNodeDoc,"targetFolder");
		// 最多读取文件数量
		int maxReadFileCount = DocumentUtil.getInteger(modelNodeDoc,"maxReadFileCount");
		List<String> readFileList = new ArrayList<String>();
		// 前置节点读取文件标识KEY
		String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc,"prevNodeReadFileId");
		// 文件名规则
		String fileNameRule = modelNodeDoc.getString("fileNameRule");
		// Variables from the engine and indoc are resolved once here and reused to substitute
		// placeholders in filePath, targetFolder and, for readType 1 and 4, fileName.
		Document varDoc = getParamsVariantDoc(engine,indoc,false);
		filePath= ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,filePath,varDoc);
		targetFolder = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,targetFolder,varDoc);
		// Reuses the instance record already stored for this transaction and node if there is one,
		// so counts and assertion results update that record rather than starting a second one.
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
		if(insNode==null){
			insNode = new ETLProcessNodeInstanceEntry();
		}
		setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
		List<String> fileNameList = new ArrayList<String>();
		boolean exceptionFlag = false;
		int totalReadCount = 0 ;
		int totalFileCount = 0 ;
		try {
			List<Document> readDocs = new ArrayList<Document>();
			// Type 1 reads filePath/fileName, and type 4 reads the first path in indoc's read-file
			// list. Both set totalFileCount to at most 1, and a missing file is not an exception:
			// it leaves the count at 0 for executeAssertion to judge.
			if(readType.equals("1") || readType.equals("4")) {
				//固定文件读取
				fileName = ETLSystemVarintUtil.replaceDocumentParams(fileName,varDoc);
				if(StringUtils.isNotBlank(dateTimeFormat)){
					// The current time is inserted before the first dot, so "data.txt" with format
					// "yyyyMMdd" becomes "data" + today's formatted date + ".txt".
					String extFileName = StringUtils.substringAfter(fileName,".");
					String bFileName = StringUtils.substringBefore(fileName,".");
					fileName = bFileName+DateTimeUtil.getNow(dateTimeFormat)+"."+extFileName;
				}
				String fullFilePath = filePath +"/"+fileName;
				if(readType.equals("4")){
					List<String> readFilePath = indoc.getList(ETLConstantUtil.NODE_READ_FIELLIST,String.class);
					fullFilePath = readFilePath.get(0);
				}
				ETLProcessDebugLogUtil.log(engine,"调试","读取文件:"+fullFilePath);
				fileNameList.add(fileName);
				File file =FileUtils.getFile(fullFilePath);
				if(file.exists()) {
					readDocs = readTxtFile(engine,modelNodeDoc,insNode,file,readFileList);
					afterReadMoveFile(readAfterAction,targetFolder,file);
					totalFileCount=1;
				} else {
					ETLProcessDebugLogUtil.log(engine,"调试","文件不存在,读取失败:"+file.getPath());
					totalFileCount=0;
				}
			} else if (readType.equals("2")) {
				// For type 2, forwardSecond moves the comparison time back from the last end time,
				// or from now if there was no earlier run. With 60, a file must compare later than
				// one minute before that time to be read.
				String nodeLastEndTime = engine.getLastEndTime(modelNodeDoc);
				if(forwardSecond>0){
					if(StringUtils.isBlank(nodeLastEndTime)){
						nodeLastEndTime= DateTimeUtil.getNow();
					}
					Date lastPrvDateTime = DateTimeUtil.addDateTime(nodeLastEndTime,Calendar.SECOND,-forwardSecond);
					nodeLastEndTime = DateTimeUtil.formatDateTime(lastPrvDateTime,"");
				}
				String[] fileExtensionArray=null;
				if(StringUtils.isNotBlank(fileExtension)){
					fileExtensionArray = 	fileExtension.split(",");
				}
				// A null extension array makes listFiles return every file under filePath,
				// including subfolders; "txt,csv" limits it to those two extensions.
				Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtensionArray, true);
				for(File file:files){
					if(StringUtils.isNotBlank(fileNameRule)){
						// A rule starting with "^" is a regex that must match the whole file name;
						// any other rule is a plain substring test.
						if(fileNameRule.startsWith("^")){
							boolean isMatch = Pattern.matches(fileNameRule,file.getName());
							if(!isMatch){
								continue;
							}
						}else if(!file.getName().contains(fileNameRule)){
							continue;
						}
					}
					String fielEditTime = DateTimeUtil.long2dateString(file.lastModified(),"yyyy-MM-dd HH:mm:ss");
					if(DateTimeUtil.startTimeGreaterEndTime(fielEditTime,nodeLastEndTime)){
						ETLProcessDebugLogUtil.log(engine,"调试","读取文件:"+file.getPath());
						fileNameList.add(file.getName());
						readDocs.addAll(readTxtFile(engine,modelNodeDoc,insNode,file,readFileList));
						afterReadMoveFile(readAfterAction,targetFolder,file);
						totalFileCount++;
					}
					// A limit of 0 means unlimited. With 3, the loop stops once the third file has
					// been read, and files skipped by the time test do not count toward it.
					if(maxReadFileCount!=0 && totalFileCount>=maxReadFileCount){
						break;
					}
				}
			} else if(readType.equals("3")){
				String[] fileExtensionArray=null;
				if(StringUtils.isNotBlank(fileExtension)){
					fileExtensionArray = 	fileExtension.split(",");
				}
				Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtensionArray, true);
				for(File file:files){
					if(StringUtils.isNotBlank(fileNameRule)){
						if(fileNameRule.startsWith("^")){
							boolean isMatch = Pattern.matches(fileNameRule,file.getName());
							if(!isMatch){
								continue;
							}
						}else if(!file.getName().contains(fileNameRule)){
							continue;
						}
					}
					ETLProcessDebugLogUtil.log(engine,"调试","读取文件:"+file.getPath());
					fileNameList.add(file.getName());
					readDocs.addAll(readTxtFile(engine,modelNodeDoc,insNode,file,readFileList));
					afterReadMoveFile(readAfterAction,targetFolder,file);
					totalFileCount++;
					if(maxReadFileCount!=0 && totalFileCount>=maxReadFileCount){
						break;
					}
				}
			} else if(readType.equals("5")){
				// The key named by prevNodeReadFileId is looked up first in indoc, then in the
				// engine's global variables; if neither holds it, the list stays empty and no file
				// is read.
				String fileNameParam = prevNodeReadFileId;
				List<String> readFilePathList = new ArrayList<String>();
				if(indoc.containsKey(fileNameParam)) {
					readFilePathList = indoc.getList(fileNameParam,String.class);
				} else if(engine.getGlobalVariable().containsKey(fileNameParam)){
					readFilePathList =(List<String>) engine.getGlobalVariable().get(fileNameParam);
				}
				for(String filePathItem:readFilePathList){
					File file =FileUtils.getFile(filePathItem);
					ETLProcessDebugLogUtil.log(engine,"调试","读取文件:"+file.getPath());
					fileNameList.add(file.getName());
					readDocs.addAll(readTxtFile(engine,modelNodeDoc,insNode,file,readFileList));
					afterReadMoveFile(readAfterAction,targetFolder,file);
					totalFileCount++;
				}
			}
			// Column formatting runs once over the rows of all files combined, after every file
			// has been read.
			if(StringUtils.isNotBlank(tableColumns)){
				ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine,modelNodeDoc,tableColumns,nodeId,readDocs,true);
			}
			// The engine's clearData call comes before indoc is refilled with this node's data,
			// file names and count.
			engine.clearData(indoc);
			if(addFileName.equals("1")){
				indoc.put("ReadFileList",fileNameList);
			}
			indoc.put("totalFileCount",totalFileCount);
			totalReadCount = readDocs.size();
			indoc.put(ETLConstantUtil.DATAKEY,readDocs);
			// Stores the full paths actually parsed under a key prefixed with this node's id, so
			// later nodes can find which files this node consumed.
			engine.put(nodeId+"_"+ETLConstantUtil.NODE_READ_FIELLIST,readFileList);
			ETLDataTagsUtil.addDataSourceTags(nodeId,"txtfile","",indoc);
			insNode.setTotalReadCount(totalReadCount);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			exceptionFlag = true;
			// On any exception, indoc is replaced by an error document with state false, code 500
			// and an empty data list. That document is what endNode and the next node receive.
			indoc = new Document();
			indoc.put("state",false);
			indoc.put("errcode",500);
			indoc.put("msg",e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
		}finally {
			// 构建分支断言
			assertFlag = executeAssertion(engine,modelNodeDoc,indoc,exceptionFlag,totalFileCount);
			insNode.setAssertResult(assertFlag);
			engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
			ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",读取数据量:"+totalReadCount+",断言结果为:"+(assertFlag==1? "成立" :"失败"));
			// Only when the assertion fails and assertAction is "1" does the node save its
			// instance and return "0" without calling endNode, which ends the process run here.
			if(assertFlag==0 && "1".equals(assertAction)){
				saveInsNodes(engine,insNode);
				engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
				return "0";
			}
		}
		return endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
	}

	/**
	 * 读取完成后的操作
	 * @param readAfterAction 操作类型
	 * @param targetFolder 目标文件路径
	 * @param file 文件
	 * @throws IOException
	 */
	private void afterReadMoveFile(int readAfterAction,String targetFolder,File file) throws IOException {
		// Action 1 deletes the file and action 2 moves it into targetFolder; any other value, or
		// action 2 with a blank folder, leaves it in place.
		if(readAfterAction==1) {
			file.delete();
		} else if(readAfterAction==2 && StringUtils.isNotBlank(targetFolder)) {
			File destFolder = FileUtils.getFile(targetFolder);
			File destFile = FileUtils.getFile(targetFolder+"/"+file.getName());
			// A same-named file already in the target is deleted first, so the moved file takes
			// its place; the true flag lets moveFileToDirectory create the folder.
			if(destFile.exists()){
				destFile.delete();
			}

			FileUtils.moveFileToDirectory(file,destFolder,true);
		}
	}

	/**
	 * 读取Txt文件数据
	 * @param engine 工作流引擎对象
	 * @param modelNodeDoc 流程结点配置对象
	 * @param insNode 流程节点实例对象
	 * @param file 正在读取的文件对象
	 * @param readFileList 读取文件列表
	 * @return Document列表
	 * @throws Exception 读取异常
	 */
	private List<Document> readTxtFile(IETLBaseProcessEngine engine,Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode,File file,List<String> readFileList) throws Exception{
		String charset = DocumentUtil.getString(modelNodeDoc,"charset","utf-8");
		String dataType = DocumentUtil.getString(modelNodeDoc,"dataType","1");
		String separator = DocumentUtil.getString(modelNodeDoc,"separator",",");
		// The word "tab" in the configuration stands for a tab character, since a literal tab is
		// hard to enter as a setting.
		if(separator.equalsIgnoreCase("tab")){
			separator="\t";
		}
		String jsonPath = DocumentUtil.getString(modelNodeDoc,"jsonPath","");
		String xmlPath = DocumentUtil.getString(modelNodeDoc,"xmlPath","");
		String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
 		String deleteSpace = DocumentUtil.getString(modelNodeDoc,"deleteSpace","1");
		List<Document> dataDocs = new ArrayList<>();
		// With no configured columns this list starts empty, and the first line of a delimited
		// file then fills it.
		List<Document> tableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
		if(dataType.equals("1")){
			// dataType 1 is delimited text, 2 is JSON and 3 is XML converted to JSON; any other
			// value returns no rows but still records the file path.
			List<String> bodyLines = FileUtils.readLines(file,charset);
			for(String lineBody:bodyLines){
				int i = 0 ;
				String[] valueArray =null;
				if (",".equals(separator)) {
					// Splits only on commas followed by an even number of double quotes up to the
					// end of the line, which is a comma outside quotes. For example a,"b,c",d
					// gives a / "b,c" / d, and the -1 limit keeps trailing empty fields.
					valueArray = lineBody.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
				}else{
					// Other separators are matched as a whole string, and adjacent separators
					// yield empty tokens, so column positions stay aligned.
					valueArray =(StringUtils.splitByWholeSeparatorPreserveAllTokens(lineBody,separator));
				}
				Document dataDoc = new Document();
				// When no columns are configured, the first line's values become the column ids
				// and the line itself is skipped. From then on the list is non-empty, so every
				// later line is treated as data.
				if(tableColumnsDocs.size()==0 && i==0){
					for(String colId:valueArray){
						Document cdoc = new Document();
						cdoc.put("colId",colId);
						tableColumnsDocs.add(cdoc);
					}
					continue;
				}
				// Values are assigned to columns by position. If a line has fewer values than
				// columns, the remaining keys are left out of that row instead of being set to "".
				for(Document colDocItem:tableColumnsDocs){
					String colId= colDocItem.getString("colId");
					String value="";
					if(i<valueArray.length){
						value = splitResult(valueArray[i]);
						if(deleteSpace.equals("1")){
							value = value.trim();
						}
						dataDoc.put(colId, value);
					}
					i++;
				}
				dataDocs.add(dataDoc);
			}
		} else if (dataType.equals("2")){
			String jsonStr = FileUtils.readFileToString(file,charset);
			// jsonPath selects a part of the document first, and the selected value's string form
			// is then classified by its first and last characters.
			if(StringUtils.isNotBlank(jsonPath)){
				jsonStr = JsonPathUtil.readJsonPath(jsonStr,jsonPath).toString().trim();
			}
			if(jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
				Document dataDoc = DocumentUtil.json2doc(jsonStr);
				// An object carrying the data key contributes the items of that list as rows; any
				// other object becomes a single row.
				if(dataDoc.containsKey(ETLConstantUtil.DATAKEY)){
					dataDocs.addAll(dataDoc.getList(ETLConstantUtil.DATAKEY, Document.class));
				} else {
					dataDocs.add(dataDoc);
				}
			} else if (jsonStr.startsWith("[") && jsonStr.endsWith("]")){
				dataDocs = DocumentUtil.jsonArray2docs(jsonStr);
			}else{
				throw new Exception("错误的JSON数据格式");
			}

		} else if(dataType.equals("3")){
			String jsonStr="";
			String xmlStr = FileUtils.readFileToString(file,charset);
			if(StringUtils.isNotBlank(xmlPath)){
				jsonStr = JsonUtil.xml2json(xmlStr,xmlPath);
			} else {
				jsonStr = JsonUtil.xml2json(xmlStr);
			}
			// XML follows the same object/array rules as JSON, but a result that is neither an
			// object nor an array gives no rows instead of an exception.
			if(jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
				Document dataDoc = DocumentUtil.json2doc(jsonStr);
				if(dataDoc.containsKey(ETLConstantUtil.DATAKEY)){
					dataDocs.addAll(dataDoc.getList(ETLConstantUtil.DATAKEY, Document.class));
				}else {
					dataDocs.add(dataDoc);
				}
			}else if (jsonStr.startsWith("[") && jsonStr.endsWith("]")){
				dataDocs = DocumentUtil.jsonArray2docs(jsonStr);
			}
		}
		// The path is recorded only after parsing succeeds, so a file that throws is not listed as
		// read.
		readFileList.add(file.getPath());
		return dataDocs;
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc,Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		// The base class runs first, then the instance record is saved, and only then does the
		// engine route to the next node with the assertion result.
		super.endNode(engine,modelNodeDoc, insNode, indoc,params,assertFlag,gotoNextNodeFlag);
		saveInsNodes(engine,insNode);
		return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
	}


	/**
	 * Copies every character except the double quote (code 34), so "b,c" becomes b,c and quotes
	 * inside a field are dropped as well.
	 */
	private static String splitResult(String once) {
		String result="";
		for(int i =0 ; i < once.length();i++){
			if(once.charAt(i)!=34){
				result += once.charAt(i);
			}
		}
		return result;
	}

	/**
	 * 执行断言
	 * @param engine 流程引擎对象
	 * @param modelNodeDoc 节点配置对象
	 * @param exceptionFlag 是否存在异常
	 * @return 断言结果
	 */
	private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc,Document indoc,boolean exceptionFlag,int totalFileCount) throws Exception {
		// Without notFindFile the default "0" makes a run that read no file fail. For example, a
		// missing fixed file gives 0 even though no exception was thrown.
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
		String notFindFile = DocumentUtil.getString(modelNodeDoc,"notFindFile","0");
		if (totalFileCount==0 && notFindFile.equals("0")) {
			return 0;
		}
		// An exception fails the assertion only when exceptionAssert is "0"; otherwise an error
		// run still passes, provided the file-count check above did not already return 0.
		if (exceptionAssert.equals("0") && exceptionFlag) {
			return 0;
		}
		return 1;
	}
}
