/*
 * Reads, counts and writes the change marker stored under ETLConstantUtil.CRUDTAG, which is "I"
 * for insert, "U" for update or "D" for delete, and stamps source details on incoming documents.
 * The setters overwrite any existing marker. The checks and counters treat a document without the
 * key as having no marker.
 */
package cn.dornetec.etl.process.engine.utils;

import cn.dornetec.etl.common.ETLConstantUtil;

import java.util.Iterator;
import java.util.List;

import org.bson.Document;

public class ETLDataTagsUtil{
	
	/**
	 * 是否是删除标签的文档
	 * @param doc
	 * @return
	 */
	public static boolean isDeleteTagDoc(Document doc) {
		// The key test runs first, so a document without a marker returns false; getString casts
		// its value, so a marker that is not a string throws a ClassCastException.
		if(doc.containsKey(ETLConstantUtil.CRUDTAG)&&doc.getString(ETLConstantUtil.CRUDTAG).equals("D")) {
			return true;
		}
		return false;
	}
	
	public static boolean isInsertTagDoc(Document doc) {
		if(doc.containsKey(ETLConstantUtil.CRUDTAG)&&doc.getString(ETLConstantUtil.CRUDTAG).equals("I")) {
			return true;
		}
		return false;
	}
	
	public static boolean isUpdateTagDoc(Document doc) {
		if(doc.containsKey(ETLConstantUtil.CRUDTAG)&&doc.getString(ETLConstantUtil.CRUDTAG).equals("U")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 计数删除的个数
	 * @param docs
	 * @return
	 */
	public static long getDeleteCount(List<Document> docs) {
		// Walks the whole list and counts only documents marked "D"; an empty list gives 0.
		long count=0;
		for(Document doc:docs) {
			if(doc.containsKey(ETLConstantUtil.CRUDTAG)&&doc.getString(ETLConstantUtil.CRUDTAG).equals("D")) {
				count++;
			}
		}
		return count;
	}
	
	public static long getUpdateCount(List<Document> docs) {
		long count=0;
		for(Document doc:docs) {
			if(doc.containsKey(ETLConstantUtil.CRUDTAG)&&doc.getString(ETLConstantUtil.CRUDTAG).equals("U")) {
				count++;
			}
		}
		return count;
	}
	
	public static long getInsertCount(List<Document> docs) {
		long count=0;
		for(Document doc:docs) {
			if(doc.containsKey(ETLConstantUtil.CRUDTAG)&&doc.getString(ETLConstantUtil.CRUDTAG).equals("I")) {
				count++;
			}
		}
		return count;
	}
	
	
	public static void setDeleteDocTags(Document doc) {
		// put replaces any earlier marker, so a document holds at most one of I, U or D.
		doc.put(ETLConstantUtil.CRUDTAG,"D");
	}
	
	public static void setDeleteDocTags(List<Document> docs) {
		for(Document doc:docs) {
			setDeleteDocTags(doc);
		}
	}
	
	public static void setUpdateDocTags(Document doc) {
		doc.put(ETLConstantUtil.CRUDTAG,"U");
	}
	
	public static void setUpdateDocTags(List<Document> docs) {
		for(Document doc:docs) {
			setUpdateDocTags(doc);
		}
	}
	
	public static void setInsertDocTags(Document doc) {
		doc.put(ETLConstantUtil.CRUDTAG,"I");
	}
	
	public static void setInsertDocTags(List<Document> docs) {
		for(Document doc:docs) {
			setInsertDocTags(doc);
		}
	}
	
	public static void addDataSourceTags(String nodeId,String dataSourceId,String tableName,Document indoc) {
		indoc.put(ETLConstantUtil.SOURCE_DATASOURCEID,dataSourceId);
		indoc.put(ETLConstantUtil.SOURCE_TABLENAME,tableName);
		indoc.put(ETLConstantUtil.SOURCE_NODEID,nodeId);
		//数据源节点都认为正确
		indoc.put("state", true);
		int totalCount=0;
		// The total is the size of the list under DATAKEY; a missing key or a value that is not a
		// list records 0, and a list of three documents records 3.
		if(indoc.get(ETLConstantUtil.DATAKEY)!=null) {
			if(indoc.get(ETLConstantUtil.DATAKEY) instanceof List ) {
				totalCount=indoc.getList(ETLConstantUtil.DATAKEY, Document.class).size();
			}
		} 
		indoc.put(ETLConstantUtil.SOURCE_TOTALCOUNT,totalCount);
	}

	/**
	 * 去掉文档中P_标签
	 * @param doc
	 * @throws Exception
	 */
	public static void removeTagField(Document doc) throws Exception{
		if(doc==null){
			return;
		}
		// Removing keys through the iterator changes the document's own key set during the scan
		// without raising a ConcurrentModificationException.
		Iterator<String> iterator = doc.keySet().iterator();
		while (iterator.hasNext()){
			String key = iterator.next();
			if(key.startsWith("P_")){
				iterator.remove();
			}
		}
	}
}
