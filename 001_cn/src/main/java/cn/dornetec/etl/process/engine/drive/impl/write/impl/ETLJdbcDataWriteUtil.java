/*
 * Sorts incoming row documents into insert, update and delete lists by looking up their key values
 * in the target table, and writes documents over a JDBC connection through ETLRdbUtil, updating
 * the node instance's success and failure counters and the transaction log. checkDocIsExists is
 * the classification step and fills caller-supplied lists; batchInsert, batchUpdate and
 * deleteDataDocs each take one list and write it, while insertOrUpdateDocs checks and writes row
 * by row in a single pass. All existence SELECTs share getExistsSqlWhere, which renders one
 * document's key values as a parenthesised predicate. The conflict flag (1 by default, 2 or 3)
 * decides whether found rows and missing rows are written, and each loop stops early when the
 * current thread is interrupted.
 */
package cn.dornetec.etl.process.engine.drive.impl.write.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ETLJdbcDataWriteUtil {
	
	/**
	 * The field is static, so this threshold is shared by every caller of the class.
	 * deleteDataDocs saves the node instance through the engine's DAO once its local counter
	 * exceeds this value. With 30, the first save happens on the 32nd document and then on every
	 * 31st.
	 */
	private static int maxUpdateInsNodeCount = 30;
	
    public static int getMaxUpdateInsNodeCount() {
		return maxUpdateInsNodeCount;
	}

	/**
	 * Changes the threshold for every later call in the JVM, not just for one node. No range check
	 * is done, so with -1 deleteDataDocs saves after every document.
	 */
	public static void setMaxUpdateInsNodeCount(int maxUpdateInsNodeCount) {
		ETLJdbcDataWriteUtil.maxUpdateInsNodeCount = maxUpdateInsNodeCount;
	}

	/**
     * 遍历数据文档，查找是否存在，并进行标注
     * 节点配置skipExistsCheck字段说明 跳过存在性检查 1-在数据转储时，已完成对数据是否新增还是更新的检查，此处不需要检查;2-按批次查询目标表进行存在性检查;0-逐条进行存在性检查.
     * @param engine
     * @param conn
     * @param tableName
     * @param tableColumnsConfig
     * @param modelNodeDoc
     * @param indocs
     * @param insertDocs
     * @param updateDocs
     * @param deleteDocs
     * @param keyIds
     * @param symbol
     * @throws Exception
     */
    public static void checkDocIsExists(IETLBaseProcessEngine engine, Connection conn, String tableName, HashMap<String, Document> tableColumnsConfig, Document modelNodeDoc, List<Document> indocs
            , List<Document> insertDocs, List<Document> updateDocs, List<Document> deleteDocs, String keyIds, String symbol) throws Exception {
        // nodeId is used only as a prefix for the progress log messages.
        String nodeId = modelNodeDoc.getString("pNodeId");
        int rowConflictFlag = DocumentUtil.getInteger(modelNodeDoc, "conflictFlag");//数据冲突策略,1-存在则更新，不存在则insert 2-存在则更新，不存在则跳过 3-存在则跳过，不存在则insert
     	// A missing or zero conflictFlag falls back to 1, so by default existing rows become
     	// updates and missing rows become inserts.
     	rowConflictFlag = rowConflictFlag==0?1:rowConflictFlag;
        //从节点配置里判断存在性检查方式
        String skipExistsCheck = DocumentUtil.getString(modelNodeDoc, "skipExistsCheck", "0");
        //批量检查时每批的数据量
        String batchCheckSize = DocumentUtil.getString(modelNodeDoc, "batchCheckSize", "1000");
        ETLProcessDebugLogUtil.log(engine,"调试",nodeId+"开始对数据进行插入、更新、删除标注,数据量共:"+indocs.size());
        // markCount drives periodic progress logging and is reset each time, while total keeps the
        // running count for the message. The test is markCount>5000, so a line is logged after
        // every 5001 documents.
        int markCount=0;
        int total=0;
        // Mode 0 runs one SELECT per document through ETLRdbUtil.isExistsDoc for update-tagged and
        // untagged documents. Insert-tagged and delete-tagged documents are routed without
        // touching the database.
        if(skipExistsCheck.equals("0")){//逐条进行存在性检查
            for (Document doc : indocs) {
            	markCount++;
            	total++;
                // On interruption the caller's input list is emptied before throwing, so the
                // caller sees no documents left to process.
                if(Thread.currentThread().isInterrupted()){//如果线程已经被强制停止中断执行，则不在执行,全部删除数据后，直接跳出循环
                	indocs.clear();
                	throw new Exception("流程被手动强制终止执行......");
                }
                if(ETLDataTagsUtil.isInsertTagDoc(doc)){//已附带了新增标签
                    insertDocs.add(doc);
                }else if(ETLDataTagsUtil.isUpdateTagDoc(doc)){//已附带了更新标签
                	if(skipExistsCheck.equals("0")){//需要进行存在检查
                		// An update-tagged document is verified. If found, it becomes an update
                		// unless the flag is 3. If missing, it is re-tagged as an insert under
                		// flags 1 and 3 and dropped under flag 2.
                		boolean existsFlag = ETLRdbUtil.isExistsDoc(conn, tableName,tableColumnsConfig, doc, keyIds);
                        if(existsFlag) {//如果存在
                        	if(rowConflictFlag==3) {//已存在则跳过
                        		
                        	}else {
                        		updateDocs.add(doc);//放入更新文档集合
                        	}
                        }else {//如果不存在，根据数据冲突策略结果，进行标记是否更新还是插入
                        	if(rowConflictFlag==1||rowConflictFlag==3) {
                        		ETLDataTagsUtil.setInsertDocTags(doc);
                                insertDocs.add(doc);//放入新增文档集合
                        	}
                        }
                	}else{
                		updateDocs.add(doc);//放入更新文档集合
                	}
                } else if(ETLDataTagsUtil.isDeleteTagDoc(doc)){//已附带了删除标签
                    deleteDocs.add(doc);
                }else {
                	// An untagged document that is found is tagged as an update under flags 1 and
                	// 2 and dropped under flag 3. A missing one is tagged as an insert under flag
                	// 1, dropped under flag 2, and added to the inserts without setting the tag
                	// under flag 3.
                	boolean existsFlag = ETLRdbUtil.isExistsDoc(conn, tableName,tableColumnsConfig, doc, keyIds);
                    if(existsFlag) {//如果存在
                    	  if(rowConflictFlag==1||rowConflictFlag==2) {
                    		  ETLDataTagsUtil.setUpdateDocTags(doc);
                              updateDocs.add(doc);//放入更新文档集合
                          }
                    }else {//如果不存在，根据数据冲突策略结果，进行标记是否更新还是插入
                    	if(rowConflictFlag==1) {
                    		ETLDataTagsUtil.setInsertDocTags(doc);
                    		insertDocs.add(doc);//放入新增文档集合
                      }else if(rowConflictFlag==2) {//直接跳过不处理

                      }else if(rowConflictFlag==3) {//不存在则直接插入
                    	  insertDocs.add(doc);//放入新增文档集合
                      }
                    }
                }
                
                if(markCount>5000) {
                	ETLProcessDebugLogUtil.log(engine,"调试",nodeId+"已成完成标注的记录数为:"+total);
                	markCount=0;
                }
            }
        }else if(skipExistsCheck.equals("1")){//在数据转储时，已完成对数据是否新增还是更新的检查，此处不需要检查
        	int needCheckNum = 0;
        	for (Document doc : indocs) {
        		if(Thread.currentThread().isInterrupted()){//如果线程已经被强制停止中断执行，则不在执行,全部删除数据后，直接跳出循环
                	indocs.clear();
                	throw new Exception("流程被手动强制终止执行......");
                }
        		markCount++;
            	total++;
        		if(ETLDataTagsUtil.isInsertTagDoc(doc)) {
        			insertDocs.add(doc);
        		}else if(ETLDataTagsUtil.isUpdateTagDoc(doc)) {
        			updateDocs.add(doc);
        		}else if(ETLDataTagsUtil.isDeleteTagDoc(doc)) {
        			deleteDocs.add(doc);
        		}else {
        			needCheckNum++;
        		}
        		if(markCount>5000) {
                	ETLProcessDebugLogUtil.log(engine,"调试",nodeId+"已成完成标注的记录数为:"+total+",未打标签的数据量为:"+needCheckNum);
                	markCount=0;
                }
        	}
        }else if(skipExistsCheck.equals("2")){
        	int totalMarkSize=0;
        	int totalDocsSize = indocs.size();
        	// batchCheckSize must parse as an integer, or NumberFormatException is thrown before
        	// any document is read.
        	int max = Integer.valueOf(batchCheckSize);
        	List<Document> waitForCheckDocs = new ArrayList<Document>();
        	for (Document doc : indocs) {
        		 if(Thread.currentThread().isInterrupted()){//如果线程已经被强制停止中断执行，则不在执行,全部删除数据后，直接跳出循环
                 	indocs.clear();
                 	throw new Exception("流程被手动强制终止执行......");
                 }
        		 totalMarkSize++;
        		 waitForCheckDocs.add(doc);
        		 // The buffer is flushed when it reaches max or when the last input document has
        		 // been added. For example, 2500 documents with max 1000 give checks of 1000, 1000
        		 // and 500. An empty input list runs no check.
        		 if(waitForCheckDocs.size()<max&&totalMarkSize!=totalDocsSize){//未达到指定数量，且未达到总数据量，继续缓存数据
        			 continue;
        		 }
        		 batchCheckExistDocs(waitForCheckDocs, conn, tableName, tableColumnsConfig, keyIds, symbol, rowConflictFlag, insertDocs, updateDocs, deleteDocs);
        		 // The buffer is cleared so the same list can be reused for the next batch.
        		 // batchCheckExistDocs has already removed the insert- and delete-tagged documents
        		 // from it.
        		 waitForCheckDocs.clear();
        		 ETLProcessDebugLogUtil.log(engine,"调试",nodeId+"已成完成标注的记录数为:"+totalMarkSize);
        	}
        }
    }
    
    /**
     * 通过一条语句将多条记录一次检出，提升检查性能
     * @param waitForCheckDocs
     * @param conn
     * @param tableName
     * @param tableColumnsConfig
     * @param keyIds
     * @param symbol
     * @param rowConflictFlag
     * @param insertDocs
     * @param updateDocs
     * @param deleteDocs
     * @throws Exception
     */
    private static void  batchCheckExistDocs(List<Document> waitForCheckDocs, Connection conn, String tableName, HashMap<String, Document> tableColumnsConfig, String keyIds, String symbol, int rowConflictFlag,List<Document> insertDocs
            , List<Document> updateDocs, List<Document> deleteDocs) throws Exception {
    	// dbType is needed because getExistsSqlWhere renders Oracle date-time keys and blank
    	// Oracle values differently.
    	String dbType = RdbUtil.getDbType(conn);
    	String upperKeyIds = keyIds.toUpperCase();
    	// Only the key columns are selected, because the result is used solely to build the set of
    	// existing key strings. keyIds goes into the SQL as given.
    	String sql = "select "+keyIds+" from "+ETLRdbUtil.formatBySymbol(tableName,symbol)+" where ";
    	List<String> sqlList = new ArrayList<String>();
    	
    	// The iterator's remove takes insert- and delete-tagged documents out of the buffer so
    	// they are not matched again below. Update-tagged and untagged documents stay, and each
    	// contributes one predicate.
    	Iterator<Document> it = waitForCheckDocs.iterator();
    	while (it.hasNext()) {
    		Document waitForCheckDoc = it.next();
    		 if(ETLDataTagsUtil.isInsertTagDoc(waitForCheckDoc)){//已附带了新增标签
                 insertDocs.add(waitForCheckDoc);
                 it.remove();
                 continue;
             } else if(ETLDataTagsUtil.isDeleteTagDoc(waitForCheckDoc)){//已附带了删除标签
                 deleteDocs.add(waitForCheckDoc);
                 it.remove();
                 continue;
             }
    		//按主键字段构造查询条件
         	String selectWhereSql = getExistsSqlWhere(dbType, tableColumnsConfig, waitForCheckDoc, keyIds, symbol);
         	sqlList.add(selectWhereSql);
        }
    	if(sqlList.size()==0) {//说明都已附带新增或删除标签,直接退出即可
    		return;
    	}
    	// The predicates are joined with OR, for example (ID=1) or (ID=2), so one query returns
    	// every buffered key that already exists.
    	String allWhereSql = StringUtils.join(sqlList," or ");
		sql = sql+allWhereSql;
    	Set<String> existValueCode = new HashSet<String>();
    	List<Document> existDocs = RdbUtil.listDocs(conn, sql, new Object[0]);
    	// Field names are upper-cased on both sides before getStringByKeys, so result columns and
    	// document fields match whatever case the database reports.
    	for (Document existDoc : existDocs) {
    		Document upperDoc = DocumentUtil.documentFieldsToUpperCase(existDoc);  
    		existValueCode.add(DocumentUtil.getStringByKeys(upperDoc, upperKeyIds));
		}
    	for (Document waitForCheckDoc : waitForCheckDocs) {
    		Document sourceUpperDoc = DocumentUtil.documentFieldsToUpperCase(waitForCheckDoc);  
        	String sourceValueCode = DocumentUtil.getStringByKeys(sourceUpperDoc, upperKeyIds);
        	 // Found rows are tagged as updates under flags 1 and 2 and dropped under flag 3.
        	 // Missing rows are tagged as inserts under flag 1, dropped under flag 2, and added to
        	 // the inserts untagged under flag 3, the same as mode 0 of checkDocIsExists.
        	 if(existValueCode.contains(sourceValueCode)) {//如果存在
       		  if(rowConflictFlag==1||rowConflictFlag==2) {
       			  ETLDataTagsUtil.setUpdateDocTags(waitForCheckDoc);
             	  updateDocs.add(waitForCheckDoc);//放入更新文档集合
                 }
             }else {//如果不存在，根据数据冲突策略结果，进行标记是否更新还是插入
             	if(rowConflictFlag==1) {
             		ETLDataTagsUtil.setInsertDocTags(waitForCheckDoc);
             		insertDocs.add(waitForCheckDoc);//放入新增文档集合
             	}else if(rowConflictFlag==2) {//直接跳过不处理
                 }else if(rowConflictFlag==3) {//不存在则直接插入
                 	insertDocs.add(waitForCheckDoc);//放入新增文档集合
                 }
             }
		}
    	existValueCode.clear();
    }
    
    /**
     * Returns one document's key predicate in parentheses. For example, keyIds "ID,NAME" with a
     * numeric ID of 5 and a null NAME gives (ID=5 and NAME is null ), with each identifier passed
     * through formatBySymbol.
     */
    private static String getExistsSqlWhere(String dbType,HashMap<String, Document> tableColumnsConfig,Document doc,String keyIds,String symbol) throws Exception{
    	StringBuilder sql = new StringBuilder();
        // The upper-cased names look up the document and tableColumnsConfig, while the split of
        // keyIds as given is what appears in the SQL. Both arrays line up by index because only
        // the case differs.
        String [] keyIdsUpperCaseArray = keyIds.toUpperCase().split(",");
        String [] keyIdsLowerCaseArray = keyIds.split(",");
        StringBuilder sqlWhere = new StringBuilder();
        Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);  
        int i=0;
        for (String keyFieldIdUpperCase : keyIdsUpperCaseArray) {
            String keyIdLowerCase = keyIdsLowerCaseArray[i];
            String keyValue = DocumentUtil.getString(upperDoc, keyFieldIdUpperCase);
            if(sqlWhere.length()>0){
                sqlWhere.append(" and ");
            }
            // A null value, and on Oracle also a blank one, becomes "is null". Oracle stores an
            // empty string as NULL, so comparing with '' would match nothing there.
            if(upperDoc.get(keyFieldIdUpperCase)!=null&&(!dbType.equals("oracle")||!StringUtils.isBlank(keyValue))){//如果可能是时间日期类型,添加oracle非空判断
                // tableColumnsConfig must hold each upper-cased key with an integer colType from
                // java.sql.Types.
                Document fieldConfigDoc = tableColumnsConfig.get(keyFieldIdUpperCase);
                int columnType = fieldConfigDoc.getInteger("colType");
                if(dbType.equals("oracle")&&(columnType==Types.TIME||columnType==Types.TIMESTAMP)){
                	handleExistsSqlWhere(sqlWhere, keyValue, keyIdLowerCase,symbol);
                }else if(ETLRdbUtil.isNumericType(columnType)){
                    // Numeric keys are trimmed and normalised through BigDecimal, so " 1E+3" is
                    // written as 1000. A non-numeric value throws NumberFormatException.
                    sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append(new BigDecimal(keyValue.trim()).toPlainString());
                }else{//否则,作为字符串处理,单引号转义
                    // Other types are quoted with any single quote doubled, so it's becomes
                    // 'it''s'.
                    sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append("'").append(StringUtils.replace(keyValue, "'", "''")).append("'");
                }
            }else{//如果为null，则直接通过is null
                sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append(" is null ");
            }
            i++;
        }
        sql.append("(").append(sqlWhere).append(")");
        return sql.toString();
    }
    
    /**
     * Picks the TO_TIMESTAMP format from the value's length: 10 characters means date only, 13
     * adds the hour, 16 adds minutes and 19 adds seconds. Any other value containing a dot uses
     * fractional seconds. A value matching none of these appends nothing to the builder.
     */
    private static StringBuilder handleExistsSqlWhere(StringBuilder sqlWhere,String keyValue,String keyIdLowerCase,String symbol){
        String literalValue = StringUtils.replace(keyValue, "'", "''");
        if(keyValue.length()==10){
        	sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append("TO_TIMESTAMP('").append(literalValue).append("','").append("yyyy-MM-dd')");
        }else if(keyValue.length()==13){
        	sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append("TO_TIMESTAMP('").append(literalValue).append("','").append("yyyy-MM-dd hh24')");
        }else if(keyValue.length()==16){
        	sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append("TO_TIMESTAMP('").append(literalValue).append("','").append("yyyy-MM-dd hh24:mi')");
        }else if(keyValue.length()==19){
        	sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append("TO_TIMESTAMP('").append(literalValue).append("','").append("yyyy-MM-dd hh24:mi:ss')");
        }else  if(keyValue.contains(".")){
        	sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append("TO_TIMESTAMP('").append(literalValue).append("','").append("yyyy-MM-dd hh24:mi:ss.ff')");
        }
        return sqlWhere;
    }
    
    /**
     * 删除数据
     * @param conn
     * @param tableName 
     * @param engine
     * @param modelNodeDoc
     * @param insNode
     * @param indocs
     * @param keyIds 
     * @param indoc 
     * @param tableColumnsConfig 
     * @throws Exception
     */
    public static void  deleteDataDocs(Connection conn,String tableName, IETLBaseProcessEngine engine, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, List<Document> indocs, String keyIds, Document indoc, HashMap<String, Document> tableColumnsConfig) throws Exception {
    	// Counter for periodic saves of the node instance, compared with the static
    	// maxUpdateInsNodeCount in the finally block.
    	int updateInsNodeCount = 0;
    	// ignoreError defaults to 1, so a failing row is logged and the loop moves on. Only 0
    	// rethrows.
    	String ignoreError = DocumentUtil.getString(modelNodeDoc, "ignoreError", "1");//0-停止运行 1-忽略异常
    	int commitNum = DocumentUtil.getInteger(modelNodeDoc, "commitNum");//提交间隔
        boolean clearDocsFlag = DocumentUtil.getString(modelNodeDoc,"clearDataFlag").equals("1");
    	int conflictFlag = DocumentUtil.getInteger(modelNodeDoc, "conflictFlag");//数据冲突策略
     	conflictFlag = conflictFlag==0?1:conflictFlag;
    	// The write count grows by the full input size up front, before any row is attempted.
    	insNode.addWriteCountDetails(indocs.size());
    	int i=0;//计数器
    	for (Document doc : indocs) {
    		try{
    			if(Thread.currentThread().isInterrupted()){//如果线程已经被强制停止中断执行，则不在执行,全部删除数据后，直接跳出循环
                	indocs.clear();
                	ETLProcessDebugLogUtil.log(engine,"调试","线程被强制终止，退出逐行删除.....");
                	return;
                }
        		// Rows are deleted one at a time by their configured keys. A result of zero rows
        		// is logged as a failed delete with the reason that the record does not exist.
        		int r = ETLRdbUtil.deleteByDoc(conn,tableName, tableColumnsConfig,doc, keyIds, DocumentUtil.getString(modelNodeDoc, "symbol"));//根据配值的主键进行删除
                if(r>0){//删除成功
                	ETLProcessDataTransLogUtil.success(engine,insNode,indoc, doc, "DELETE");
                    insNode.addDeleteSuccessCount();
                } else{//删除失败
                    insNode.addDeleteFailedCount();
                    ETLProcessDataTransLogUtil.failed(engine,insNode,indoc, doc, "DELETE", "数据删除时失败(记录不存在)");
                }
                i++;
                // With commitNum 0 nothing is committed here and the transaction is left to the
                // caller. Otherwise, with commitNum 100 for example, a commit happens after the
                // 100th, 200th and later counted deletes, and once more after the loop.
                if(commitNum!=0&&(i%commitNum)==0){
					ETLRdbUtil.commit(conn);
					engine.setCommitCount(i);
				}
                if(clearDocsFlag){
                	doc = null;
				}
        	}catch(Throwable t){
        		String exceptionMsg = t.getMessage();
        		insNode.addDeleteFailedCount();
        		if(engine.getDebug()) {
                   ExceptionUtil.log(t);
                }
                ETLProcessDebugLogUtil.log(engine,"异常", "数据写入异常:"+exceptionMsg);
        		ETLProcessDataTransLogUtil.failed(engine,insNode,indoc,doc, "DELETE","数据删除异常:"+exceptionMsg);
                if(ignoreError.equals("0")){
                    throw t;
                }
       		}finally{
       			// The finally block runs for every document, failed or not, so the node instance
       			// is saved periodically during long deletes.
       			if(updateInsNodeCount>maxUpdateInsNodeCount) {
					engine.getProcessInstanceDao().saveInsNodes(insNode);
					updateInsNodeCount=0;
				}
				updateInsNodeCount++;
       		}
    	}
    	if(commitNum!=0){
			ETLRdbUtil.commit(conn);
			engine.setCommitCount(i);
		}
    }
    
    /**
     * Hands the whole list to ETLRdbUtil.batchInsert with commitNum and the column settings, then
     * adds the returned row count to the node's insert totals.
     */
    public static void  batchInsert(Connection conn,String tableName, IETLBaseProcessEngine engine, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, List<Document> indocs, Document indoc, List<String> allNodeWriteTableColumnConfigs, HashMap<String, Document> tableColumnsConfig) throws Exception {
        boolean clearDocsFlag = DocumentUtil.getString(modelNodeDoc,"clearDataFlag").equals("1");
        try {
            int commitNum = DocumentUtil.getInteger(modelNodeDoc, "commitNum");//提交间隔
            String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");//提取符号
            String insertIntoSymbol = DocumentUtil.getString(modelNodeDoc, "insertIntoSymbol");//新增时附带的头及尾符
            ETLProcessDebugLogUtil.log(engine,"调试", "提示:开始批量插入"+indocs.size()+"条数据到"+tableName+"数据库表中");
            int insertTransCount = ETLRdbUtil.batchInsert(engine, conn, tableName, indocs,commitNum, allNodeWriteTableColumnConfigs,tableColumnsConfig, symbol, clearDocsFlag, insertIntoSymbol);
            insNode.setInsertSuccessCount(insNode.getInsertSuccessCount() + insertTransCount);
            insNode.setLastInsertSuccessCount(insertTransCount);
            insNode.addWriteCountDetails(insertTransCount);
            // When clearDataFlag is 1, the per-row success log is skipped; the same flag is also
            // passed to the write call.
            if(!clearDocsFlag) {
                ETLProcessDataTransLogUtil.success(engine, insNode, indoc, indocs, "INSERT");
            }
        }catch (Throwable t){
            //写入失败，则写入失败数增加，批次的记录数都视为失败记录数
            insNode.setInsertFailedCount(insNode.getInsertFailedCount()+engine.getDataTotalCount(indoc));
            // On failure, every record of the batch, as reported by engine.getDataTotalCount for
            // indoc, is counted as failed, not just the row that broke. The exception is rethrown
            // after logging.
            insNode.setLastInsertFailedCount(engine.getDataTotalCount(indoc));
            String exceptionMsg = t.getMessage();
            ETLProcessDebugLogUtil.log(engine,"异常","批量写入数据异常:"+exceptionMsg);
            if(!clearDocsFlag){
                ETLProcessDataTransLogUtil.failed(engine,insNode,indoc,indocs, "INSERT",exceptionMsg);
            }
            throw t;
        }
    }
    
    /**
     * Follows the same flow as batchInsert for updates, and also passes keyIds so
     * ETLRdbUtil.batchUpdate can match rows. The failure path also logs the stack trace through
     * ExceptionUtil.
     */
    public static void  batchUpdate(Connection conn,String tableName, IETLBaseProcessEngine engine, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, List<Document> indocs, String keyIds, Document indoc,List<String> allNodeWriteTableColumnConfigs, HashMap<String, Document> tableColumnsConfig) throws Exception {
        boolean clearDocsFlag = DocumentUtil.getString(modelNodeDoc,"clearDataFlag").equals("1");
        try {
            int commitNum = DocumentUtil.getInteger(modelNodeDoc, "commitNum");//提交间隔
            String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");//主键提取符
            ETLProcessDebugLogUtil.log(engine,"调试", "提示:开始批量更新"+indocs.size()+"条数据到"+tableName+"数据库表中");
            int updateTransCount = ETLRdbUtil.batchUpdate(engine, conn, tableName, indocs,commitNum, keyIds ,allNodeWriteTableColumnConfigs, tableColumnsConfig,symbol,clearDocsFlag);
            insNode.setUpdateSuccessCount(insNode.getUpdateSuccessCount()+updateTransCount);
            insNode.setLastUpdateSuccessCount(updateTransCount);
            insNode.addWriteCountDetails(updateTransCount);
            if(!clearDocsFlag) {
                ETLProcessDataTransLogUtil.success(engine, insNode, indoc, indocs, "UPDATE");
            }
        }catch (Throwable t){
            //更新失败，则更新失败数增加，批次的记录数都视为失败记录数
        	insNode.setUpdateFailedCount(insNode.getUpdateFailedCount()+engine.getDataTotalCount(indoc));
        	insNode.setLastUpdateFailedCount(engine.getDataTotalCount(indoc));
            String exceptionMsg = t.getMessage();
            ExceptionUtil.log(t);
            ETLProcessDebugLogUtil.log(engine,"异常","批量更新数据异常:"+exceptionMsg);
            if(!clearDocsFlag){
                ETLProcessDataTransLogUtil.failed(engine,insNode,indoc,indocs, "UPDATE",exceptionMsg);
            }
            throw t;
        }
    }
  
    /**
     * Single-pass upsert: for each document it runs a key SELECT, then updates or inserts that row
     * at once. Unlike checkDocIsExists, nothing is batched and existing tags are not read; tags
     * are set from the lookup result.
     */
    public static void insertOrUpdateDocs(ETLJdbcDataWriteParamsEntry jdbcDataWriteParamsEntry) throws Exception {
    	Connection conn = jdbcDataWriteParamsEntry.getConn();
    	
		ETLProcessNodeInstanceEntry insNode = jdbcDataWriteParamsEntry.getInsNode();
		Document modelNodeDoc = jdbcDataWriteParamsEntry.getModelNodeDoc();
		String tableName = jdbcDataWriteParamsEntry.getTableName();
		List<Document> indocs = jdbcDataWriteParamsEntry.getDataDocs();
		IETLBaseProcessEngine engine = jdbcDataWriteParamsEntry.getEngine();
		HashMap<String, Document> tableColumnsConfig = jdbcDataWriteParamsEntry.getTableColumnsConfig();
		List<Document> nodeColumnConfigDocs = jdbcDataWriteParamsEntry.getNodeColumnConfigDocs();
		String keyIds = jdbcDataWriteParamsEntry.getKeyIds();
		Document indoc = jdbcDataWriteParamsEntry.getIndoc();
		List<String> readOnlyInsertNodeWriteTableColumnConfigs = jdbcDataWriteParamsEntry.getReadOnlyInsertNodeWriteTableColumnConfigs();
		List<String> readOnlyUpdateNodeWriteTableColumnConfigs = jdbcDataWriteParamsEntry.getReadOnlyUpdateNodeWriteTableColumnConfigs();
		List<String> hadValueCanUpdateFields = jdbcDataWriteParamsEntry.getHadValueCanUpdateFields();
		List<String> notNullCanUpdateFields = jdbcDataWriteParamsEntry.getNotNullCanUpdateFields();
		
		boolean clearDocsFlag = DocumentUtil.getString(modelNodeDoc, "clearDataFlag").equals("1");
		int rowConflictFlag = DocumentUtil.getInteger(modelNodeDoc, "conflictFlag");//数据冲突策略,1-存在则更新，不存在则insert 2-存在则更新，不存在则跳过 3-存在则跳过，不存在则insert
     	// A missing or zero conflictFlag again means 1: update rows that exist and insert rows
     	// that don't.
     	rowConflictFlag = rowConflictFlag==0?1:rowConflictFlag;
		try {
			int updateSuccessCount = 0;
			long updateFailCount = 0;
			int insertSuccessCount = 0;
			long insertFailCount = 0;
			int total =0;
			String dbType = ETLRdbUtil.getDbType(conn);
			String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");//SQL字段符
			String insertIntoSymbol = DocumentUtil.getString(modelNodeDoc, "insertIntoSymbol");//新增时附带的头及尾符
			// Built once; each document's predicate is appended with concat, which returns a new
			// string and leaves this prefix unchanged.
			String sql = "select " + jdbcDataWriteParamsEntry.getKeyIds() + " from "
					+ ETLRdbUtil.formatBySymbol(tableName,symbol) + " where ";
			ETLProcessDebugLogUtil.log(engine, "提示", "对(" + indocs.size() + ")条数据进行逐条更新");
			// One params entry is reused for every row. Shared settings are set once here, and
			// only the data document and the insert- or update-specific fields change on each
			// iteration.
			ETLJdbcDataWriteParamsEntry updataeDataWriteParamsEntry = new ETLJdbcDataWriteParamsEntry();
			updataeDataWriteParamsEntry.setConn(conn);
			updataeDataWriteParamsEntry.setTableName(tableName);
			updataeDataWriteParamsEntry.setKeyIds(keyIds);
			updataeDataWriteParamsEntry.setTableColumnsConfig(tableColumnsConfig);
			updataeDataWriteParamsEntry.setNodeColumnConfigDocs(nodeColumnConfigDocs);
			updataeDataWriteParamsEntry.setSymbol(symbol);
			updataeDataWriteParamsEntry.setHadValueCanUpdateFields(hadValueCanUpdateFields);
			updataeDataWriteParamsEntry.setNotNullCanUpdateFields(notNullCanUpdateFields);
			for (Document doc : indocs) {
				if (Thread.currentThread().isInterrupted()) {// 如果线程已经被强制停止中断执行，则不在执行,全部删除数据后，直接跳出循环
					indocs.clear();
					ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出逐行更新.....");
					return;
				}
				total++;
				boolean isExistFlag = false;
				//按主键字段构造查询条件
            	String selectWhereSql = getExistsSqlWhere(dbType, tableColumnsConfig, doc, keyIds, symbol);
            	String selectSql = sql.concat(selectWhereSql);
				// Only whether a first row exists matters. The ResultSet is closed right after the
				// check, before the write.
				ResultSet rs = ETLRdbUtil.executeQuerySql(conn, selectSql,new Object[0]);
				if (rs.next()) {
					isExistFlag = true;
				}
				ETLRdbUtil.close(rs);
				if (isExistFlag) {
					// Flag 3 skips existing rows and flag 2 skips missing rows. Skipped documents
					// are neither counted as success or failure nor cleared.
					if(rowConflictFlag==3) {//已经存在了,不能直接插入,直接跳过
						continue;
					}
					ETLDataTagsUtil.setUpdateDocTags(doc);
					updataeDataWriteParamsEntry.setDataDoc(doc);
					updataeDataWriteParamsEntry.setReadOnlyUpdateNodeWriteTableColumnConfigs(readOnlyUpdateNodeWriteTableColumnConfigs);
					// An affected-row count of zero is counted as a failure without throwing.
					int i = ETLRdbUtil.update(updataeDataWriteParamsEntry);
					if (i > 0) {// 更新成功
						updateSuccessCount++;
					} else {// 更新失败
						updateFailCount++;
					}
				} else {//如果不存在，根据数据冲突策略结果，进行标记是否更新还是插入
					if(rowConflictFlag==2) {//直接跳过不处理,因为本条数据不存在
						continue;
					}
					ETLDataTagsUtil.setInsertDocTags(doc);
					updataeDataWriteParamsEntry.setDataDoc(doc);
					updataeDataWriteParamsEntry.setReadOnlyInsertNodeWriteTableColumnConfigs(readOnlyInsertNodeWriteTableColumnConfigs);
					updataeDataWriteParamsEntry.setInsertIntoSymbol(insertIntoSymbol);
					int i = ETLRdbUtil.insert(updataeDataWriteParamsEntry);
					if (i > 0) {// 插入成功
						insertSuccessCount++;
					} else {// 插入失败
						insertFailCount++;
					}
				}
				// With clearDataFlag 1, each written document is emptied, which is why the success
				// log after the loop is skipped in that case.
				if(clearDocsFlag) {
					doc.clear();
				}
				// total is incremented before the skip checks, so skipped documents also count
				// toward this 2500-row progress log.
				if(total%2500==0) {
					 ETLProcessDebugLogUtil.log(engine, "提示", "已更新数据量:" + total);
				}
			}
			// Totals are applied to the node only after the whole loop, so returning on
			// interruption leaves the node counters unchanged for this call. The write count uses
			// the full input size, skipped documents included.
			insNode.setInsertSuccessCount(insNode.getInsertSuccessCount() + insertSuccessCount);
			insNode.setInsertFailedCount(insNode.getInsertFailedCount() + insertFailCount);
			insNode.setLastInsertSuccessCount(insertSuccessCount);
			insNode.setLastInsertFailedCount(insertFailCount);
			insNode.setUpdateSuccessCount(insNode.getUpdateSuccessCount() + updateSuccessCount);
			insNode.setUpdateFailedCount(insNode.getUpdateFailedCount() + updateFailCount);
			insNode.setLastUpdateFailedCount(updateFailCount);
			insNode.setLastUpdateSuccessCount(updateSuccessCount);
			insNode.addWriteCountDetails(indocs.size());
			if (!clearDocsFlag) {
				ETLProcessDataTransLogUtil.success(engine, insNode, indoc, indocs, "UPDATE");
			}
		} catch (Throwable t) {
			// 更新失败，则更新失败数增加，批次的记录数都视为失败记录数
			insNode.setUpdateFailedCount(insNode.getUpdateFailedCount()+engine.getDataTotalCount(indoc));
			// Any failure in the loop, whether from a SELECT, an update or an insert, adds the
			// batch's full record count to the update failure totals. Success counts gathered so
			// far in this call are not applied.
			insNode.setLastUpdateFailedCount(engine.getDataTotalCount(indoc));
			String exceptionMsg = t.getMessage();
			ExceptionUtil.log(t);
			ETLProcessDebugLogUtil.log(engine, "异常", "批量更新数据异常:" + exceptionMsg);
			if (!clearDocsFlag) {
				ETLProcessDataTransLogUtil.failed(engine, insNode, indoc, indocs, "UPDATE", exceptionMsg);
			}
			throw t;
		}
	}

}
