/*
 * Reads, deletes and creates values in a BSON Document addressed by a list of field names, where a
 * segment in brackets such as "[items]" marks a field holding a list of sub-documents. The getter
 * and the delete method each walk the path down through nested Documents. setJsonLastNodeValue
 * builds the target path one level per segment by calling setFieldValue_1 to setFieldValue_5 in
 * order. Each level re-walks from the root to the parent that the previous call created or found,
 * so the calls must run in that order. Fields that already exist are never overwritten at the
 * level being checked.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.util.PrintUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class JsonSetFieldValueUtil {

	/**
	 * Removes the node the path ends in. A plain segment descends while its value is a Document; a
	 * value that is not a Document, or a missing one, is removed from the current document. For
	 * ["order","[items]","price"], "price" is removed from every element of order.items. A
	 * bracketed last segment removes the whole list.
	 */
	public static void deleteJsonLastNodeValue(Document doc,List<String> fieldLists){
		Document subDoc=doc;
		
		int fieldIndex=0;
		int max=fieldLists.size();
		
		for(String fieldId:fieldLists) {
			if(fieldId.startsWith("[") && fieldId.endsWith("]")) {
				fieldId=fieldId.substring(1,fieldId.length()-1);
				PrintUtil.o("i="+fieldIndex+",max="+max);
				// More segments follow, so this field is a list and the next segment names the
				// field to drop from each element.
				if(fieldIndex+1!=max) {//当前这个属性值是数组
					List<Document> itemDocs=subDoc.getList(fieldId, Document.class);
					//遍历属性值
					fieldId=fieldLists.get(fieldIndex+1);
					PrintUtil.o("fieldId="+fieldId+",itemDocs======"+itemDocs);
					for(Document itemDoc:itemDocs) {
						itemDoc.remove(fieldId);
					}
					// The next segment has already been handled on every element, so the walk ends
					// here.
					break;
				}else {
					subDoc.remove(fieldId);
				}
			}else {
				Object itemValue=subDoc.get(fieldId);
				if(itemValue instanceof Document) {
					subDoc=(Document)itemValue;
				}else {
					subDoc.remove(fieldId);
				}
			}
			fieldIndex++;
		}
	}
	
	/**
	 * Follows the path through nested Documents. A bracketed segment returns that list at once,
	 * and any later segments are ignored. Otherwise the result is the last non-Document value met.
	 * For {"a":{"b":5}}, ["a","b"] gives 5, while ["a"] gives null because a Document is descended
	 * into and never returned.
	 */
	public static Object getJsonLastNodeValue(Document indoc,List<String> fieldLists){
		Object value=null;
		Document subDoc=indoc;
		
		int fieldIndex=0;
		int max=fieldLists.size();
		
		for(String fieldId:fieldLists) {
			if(fieldId.startsWith("[") && fieldId.endsWith("]")) {
				fieldId=fieldId.substring(1,fieldId.length()-1);
				
				return subDoc.getList(fieldId, Document.class);
			}
			
			Object itemValue=subDoc.get(fieldId);
			if(itemValue instanceof Document) {
				subDoc=(Document)itemValue;
			}else {
				value=itemValue;
			}
			fieldIndex++;
		}
		return value;
	}
	
	/**
	 * Runs one level builder per segment with that segment's index, so segments after the fifth
	 * are ignored. lastSourceFieldId is used only as the key when a list level is found empty.
	 */
	public static void setJsonLastNodeValue(Document targetDoc, String sourceFieldValue,List<String> targetFieldLists,String lastSourceFieldId){
		int fieldIndex=0;
		int max=targetFieldLists.size();
		for(String fieldId:targetFieldLists) {
			if(fieldIndex==0) {
				//一级属性
				setFieldValue_1(targetDoc,sourceFieldValue,targetFieldLists,fieldId,fieldIndex,max);		
			}else if(fieldIndex==1) {
				//二级属性
				setFieldValue_2(targetDoc,sourceFieldValue,targetFieldLists,fieldId,fieldIndex,max,lastSourceFieldId);
			}else if(fieldIndex==2) {
				//三级属性
				setFieldValue_3(targetDoc,sourceFieldValue,targetFieldLists,fieldId,fieldIndex,max,lastSourceFieldId);
			}else if(fieldIndex==3) {
				//四级属性
				setFieldValue_4(targetDoc,sourceFieldValue,targetFieldLists,fieldId,fieldIndex,max,lastSourceFieldId);
			}else if(fieldIndex==4) {
				//五级属性
				setFieldValue_5(targetDoc,sourceFieldValue,targetFieldLists,fieldId,fieldIndex,max,lastSourceFieldId);
			}
			fieldIndex++;
		}
	}
	
	/**
	 * Creates the top-level field: a new Document for a plain segment with more to follow, an
	 * empty list for a bracketed one, or the value itself when the path has one segment. For
	 * ["[lines]","qty"] this puts lines=[].
	 */
	private static void setFieldValue_1(Document targetDoc, String sourceFieldValue,List<String> targetFieldLists,String fieldId,int fieldIndex, int max) {
		boolean prvNodeIsArray=false;
		String key=fieldId;
		if(fieldId.startsWith("[") && fieldId.endsWith("]")) {
			key=fieldId.substring(1,fieldId.length()-1);
			prvNodeIsArray=true;
		}
		// A field already present, whatever its type, is kept, so repeated calls extend rather
		// than replace.
		if(targetDoc.containsKey(key)) {
			return;
		}
		if(prvNodeIsArray==false) {
			if(fieldIndex+1<max) {
				targetDoc.put(key, new Document());
			}else {
				targetDoc.put(key, sourceFieldValue);
			}
		}else {
			if(fieldIndex+1<max) {
				targetDoc.put(key, new ArrayList());
			}else {
				targetDoc.put(key, sourceFieldValue);
			}
		}
	}
	
	/**
	 * Adds the second segment under the first-level node. Under a plain parent the child is
	 * created as a Document, a list or the value, following the same rule as level 1. Under a list
	 * parent, an empty list gets one element {lastSourceFieldId: value}, and a non-empty list gets
	 * the second segment set on every element. For ["[lines]","qty"] with value "3" and
	 * lastSourceFieldId "count", lines becomes [{count:"3"}].
	 */
	private static void setFieldValue_2(Document targetDoc, String sourceFieldValue,List<String> targetFieldLists,String fieldId,int fieldIndex, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd1=targetFieldLists.get(0);
		String fd2=targetFieldLists.get(1);
		
		String prvKeyId=fd1;
		if(prvKeyId.startsWith("[") && prvKeyId.endsWith("]")) {
			prvKeyId=prvKeyId.substring(1,prvKeyId.length()-1);
			prvNodeIsArray=true;
		}
		
		boolean currentFdisExist=false;
		if(prvNodeIsArray==false) {
			// Level 1 has already run, so the parent key is present here.
			currentFdisExist=((Document)(targetDoc.get(prvKeyId))).containsKey(fd2);
		}else {
			if(targetDoc.containsKey(prvKeyId)) {
				if(targetDoc.getList(prvKeyId, Document.class).size()>0) {
					// Only the first element is checked; if it already has the field, no element
					// is changed.
					currentFdisExist=targetDoc.getList(prvKeyId, Document.class).get(0).containsKey(fd2);
				}
			}
		}
		
		if(currentFdisExist) {
			return;
		}
		
		
		if(prvNodeIsArray==false) {
			Document doc1=((Document)(targetDoc.get(prvKeyId)));
			
			String key1=fd2;
			if(fd2.startsWith("[") && fd2.endsWith("]")) {
				key1=fd2.substring(1,fd2.length()-1);
				// The flag is reused here to mean that the current segment is bracketed.
				prvNodeIsArray=true;
			}
			if(!doc1.containsKey(key1)) {
				if(fieldIndex+1<max) {
					if(prvNodeIsArray==false) {
						doc1.put(key1, new Document());
					}else {
						if(!doc1.containsKey(key1)) {
							doc1.put(key1, new ArrayList());
						}
					}
				}else {
					doc1.put(key1, sourceFieldValue);
				}
			}
			
		}else {
			List<Document> prvNodeDocs=targetDoc.getList(prvKeyId, Document.class);
			if(prvNodeDocs.size()==0) {
				List<Document> targetDocs=new ArrayList<>();
				Document subDoc=new Document();
				subDoc.put(lastSourceFieldId, sourceFieldValue);
				targetDocs.add(subDoc);
				targetDoc.put(prvKeyId, targetDocs);
			}else {
				int x=0;
				for(Document prvNodeDoc:prvNodeDocs) {
					// The segment name is written as given, brackets included, and the value is
					// set even if deeper segments follow.
					prvNodeDoc.put(fd2, sourceFieldValue);
					x+=1;
				}
			}
		}
	}
	
	/**
	 * Same steps as level 2, one level down. The parent is reached through the raw first segment
	 * and the bracket-stripped second segment, and both are cast to Document. The third segment is
	 * added under it, or set on every element when the second level is a list.
	 */
	private static void setFieldValue_3(Document targetDoc, String sourceFieldValue,List<String> targetFieldLists,String fieldId,int fieldIndex, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd_1=targetFieldLists.get(0);
		String fd_2=targetFieldLists.get(1);
		String fd_3=targetFieldLists.get(2);
		
		String prvKeyId=fd_2;
		if(prvKeyId.startsWith("[") && prvKeyId.endsWith("]")) {
			prvKeyId=prvKeyId.substring(1,prvKeyId.length()-1);
			prvNodeIsArray=true;
		}
		fd_2=prvKeyId;
		Document doc1=(Document)(targetDoc.get(fd_1));
		
		boolean currentFdisExist=false;
		if(prvNodeIsArray==false) {
			Document doc2=((Document)(doc1.get(fd_2)));
			currentFdisExist=doc2.containsKey(fd_3);
		}else {
			if(doc1.containsKey(fd_2)) {
				if(doc1.getList(fd_2, Document.class).size()>0) {
					currentFdisExist=(doc1.getList(fd_2, Document.class).get(0)).containsKey(fd_3);
				}
			}
		}
		
		// The field exists at this level, or on the first list element, so nothing is changed.
		if(currentFdisExist) {
			return;
		}
		
		
		if(prvNodeIsArray==false) {
			Document doc2=((Document)(doc1.get(prvKeyId)));
			
			String key2=fd_3;
			if(fd_3.startsWith("[") && fd_3.endsWith("]")) {
				key2=fd_3.substring(1,fd_3.length()-1);
				prvNodeIsArray=true;
			}
			fd_3=key2;
			if(!doc2.containsKey(fd_3)) {
				if(fieldIndex+1<max) {
					if(prvNodeIsArray==false) {
						doc2.put(fd_3, new Document());
					}else {
						if(!doc2.containsKey(fd_3)) {
							doc2.put(fd_3, new ArrayList());
						}
					}
				}else {
					doc2.put(fd_3, sourceFieldValue);
				}
			}
			
		}else {
			List<Document> prvNodeDocs=doc1.getList(prvKeyId, Document.class);
			if(prvNodeDocs.size()==0) {
				List<Document> targetDocs=new ArrayList<>();
				Document subDoc=new Document();
				// An empty list level gets a single new element keyed by lastSourceFieldId rather
				// than by the segment name.
				subDoc.put(lastSourceFieldId, sourceFieldValue);
				targetDocs.add(subDoc);
				doc1.put(prvKeyId, targetDocs);
			}else {
				int x=0;
				for(Document prvNodeDoc:prvNodeDocs) {
					prvNodeDoc.put(fd_3, sourceFieldValue);
					x+=1;
				}
			}
		}
	}
	
	/**
	 * Level 4 repeats the level 3 steps. It reaches the third-level parent through the first two
	 * raw segments, each cast to Document, then creates or fills the fourth segment.
	 */
	private static void setFieldValue_4(Document targetDoc, String sourceFieldValue,List<String> targetFieldLists,String fieldId,int fieldIndex, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd_1=targetFieldLists.get(0);
		String fd_2=targetFieldLists.get(1);
		String fd_3=targetFieldLists.get(2);
		String fd_4=targetFieldLists.get(3);
		
		Document doc1=(Document)(targetDoc.get(fd_1));
		Document doc2=((Document)(doc1.get(fd_2)));
		
		String prvKeyId=fd_3;
		if(fd_3.startsWith("[") && fd_3.endsWith("]")) {
			prvKeyId=fd_3.substring(1, fd_3.length()-1);
			prvNodeIsArray=true;
		}
		fd_3=prvKeyId;
		
		boolean currentFdisExist=false;
		if(prvNodeIsArray==false) {
			Document doc3=((Document)(doc2.get(fd_3)));
			currentFdisExist=doc3.containsKey(fd_4);
		}else {
			if(doc2.containsKey(fd_3)) {
				if(doc2.getList(fd_3, Document.class).size()>0) {
					currentFdisExist=(doc2.getList(fd_3, Document.class).get(0)).containsKey(fd_4);
				}
			}
		}
		
		// Stops when the fourth field already exists on the parent or on its first list element.
		if(currentFdisExist) {
			return;
		}
		
		
		if(prvNodeIsArray==false) {
			Document doc3=((Document)(doc2.get(fd_3)));
			
			String key2=fd_4;
			if(fd_4.startsWith("[") && fd_4.endsWith("]")) {
				key2=fd_4.substring(1,fd_4.length()-1);
				prvNodeIsArray=true;
			}
			fd_4=key2;
			if(!doc3.containsKey(fd_4)) {
				if(fieldIndex+1<max) {
					if(prvNodeIsArray==false) {
						doc3.put(fd_4, new Document());
					}else {
						if(!doc3.containsKey(fd_4)) {
							doc3.put(fd_4, new ArrayList());
						}
					}
				}else {
					doc3.put(fd_4, sourceFieldValue);
				}
			}
			
		}else {
			List<Document> prvNodeDocs=doc2.getList(prvKeyId, Document.class);
			if(prvNodeDocs.size()==0) {
				List<Document> targetDocs=new ArrayList<>();
				Document subDoc=new Document();
				subDoc.put(lastSourceFieldId, sourceFieldValue);
				targetDocs.add(subDoc);
				doc2.put(prvKeyId, targetDocs);
			}else {
				int x=0;
				for(Document prvNodeDoc:prvNodeDocs) {
					prvNodeDoc.put(fd_4, sourceFieldValue);
					x+=1;
				}
			}
		}
	}
	
	/**
	 * Level 5 is the deepest handled. It walks the first three raw segments as Documents, then
	 * creates the fifth segment under the fourth-level node, or sets it on every element of a
	 * non-empty list.
	 */
	private static void setFieldValue_5(Document targetDoc, String sourceFieldValue,List<String> targetFieldLists,String fieldId,int fieldIndex, int max,String lastSourceFieldId) {
		boolean prvNodeIsArray=false;
		String fd_1=targetFieldLists.get(0);
		String fd_2=targetFieldLists.get(1);
		String fd_3=targetFieldLists.get(2);
		String fd_4=targetFieldLists.get(3);
		String fd_5=targetFieldLists.get(4);
		
		Document doc1=(Document)(targetDoc.get(fd_1));
		Document doc2=((Document)(doc1.get(fd_2)));
		Document doc3=((Document)(doc2.get(fd_3)));
		
		String prvKeyId=fd_4;
		if(fd_4.startsWith("[") && fd_4.endsWith("]")) {
			prvKeyId=fd_4.substring(1, fd_4.length()-1);
			prvNodeIsArray=true;
		}
		fd_4=prvKeyId;
		
		boolean currentFdisExist=false;
		if(prvNodeIsArray==false) {
			Document doc4=((Document)(doc3.get(fd_4)));
			currentFdisExist=doc4.containsKey(fd_5);
		}else {
			if(doc3.containsKey(fd_4)) {
				if(doc3.getList(fd_4, Document.class).size()>0) {
					currentFdisExist=(doc3.getList(fd_4, Document.class).get(0)).containsKey(fd_5);
				}
			}
		}
		
		if(currentFdisExist) {
			return;
		}
		
		
		if(prvNodeIsArray==false) {
			Document doc4=((Document)(doc3.get(fd_4)));
			
			String key2=fd_5;
			if(fd_5.startsWith("[") && fd_5.endsWith("]")) {
				key2=fd_5.substring(1,fd_5.length()-1);
				prvNodeIsArray=true;
			}
			fd_5=key2;
			if(!doc4.containsKey(fd_5)) {
				if(fieldIndex+1<max) {
					if(prvNodeIsArray==false) {
						doc4.put(fd_5, new Document());
					}else {
						if(!doc4.containsKey(fd_5)) {
							doc4.put(fd_5, new ArrayList());
						}
					}
				}else {
					doc4.put(fd_5, sourceFieldValue);
				}
			}
			
		}else {
			List<Document> prvNodeDocs=doc3.getList(prvKeyId, Document.class);
			// Seeds an empty list with one element so the value has somewhere to live.
			if(prvNodeDocs.size()==0) {
				List<Document> targetDocs=new ArrayList<>();
				Document subDoc=new Document();
				subDoc.put(lastSourceFieldId, sourceFieldValue);
				targetDocs.add(subDoc);
				doc3.put(prvKeyId, targetDocs);
			}else {
				int x=0;
				for(Document prvNodeDoc:prvNodeDocs) {
					prvNodeDoc.put(fd_5, sourceFieldValue);
					x+=1;
				}
			}
		}
	}
}
