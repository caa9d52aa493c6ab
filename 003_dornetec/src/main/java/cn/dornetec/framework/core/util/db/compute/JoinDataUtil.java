/*
 * Joins two lists of BSON Documents on key fields parsed by ConditionParserUtil, copying fields
 * from the matching document on one side into documents on the other side in place. Each method
 * indexes one list in a HashMap by the key string that DocumentUtil.getStringIgnoreCase builds
 * from the key fields. It then probes that map with every document of the other list. innerJoin
 * keeps only matched B documents, while join keeps every A document.
 */
package cn.dornetec.framework.core.util.db.compute;

import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 
 * 文件: JoinDataUtil.java<br>
 * 说明: 关联数据结果集工具类
 *
 */
public class JoinDataUtil {
    /**
     * 
     * 方法说明: A集合与B集合做内连接<br>
     * 参数  : @param adocs A集合
     * 参数  : @param bdocs B集合
     * 参数  : @param joinCondition 运算条件
     * 参数  : @param joinFields 字段列表
     * 参数  : @return
     * 参数  : @throws Exception
     */
    @SuppressWarnings("unused")
    public List<Document> innerJoin(List<Document> adocs,List<Document> bdocs,String joinCondition,String joinFields) throws Exception {
        
        // Matched B documents gain A's fields, and unmatched ones are removed from bdocs itself,
        // which is then returned. If either input is empty, a new empty list comes back and bdocs
        // is left untouched. A blank joinFields means "*".
        if(StringUtils.isBlank(joinFields)) {
            joinFields = "*";
        }
        // Names are split on commas without trimming, so "name, age" looks up " age".
        String[] joinFieldsArray = joinFields.split(",");
        
        if(StringUtils.isBlank(joinCondition)) {
            throw new Exception("运算条件不能为空");
        }
        
        // This check only needs one "=" somewhere in the condition; the per-clause parsing happens
        // in getConditionFieldKeys.
        String[] tmpJoinFields = joinCondition.split("=");
        if(tmpJoinFields.length < 2) {
            throw new Exception("运算条件错误，只支持a.userId=b.userid格式");
        }
        
        List<String> aFieldIds = new ArrayList<String>();
        List<String> bFieldIds = new ArrayList<String>();
        ConditionParserUtil.getConditionFieldKeys(joinCondition, aFieldIds, bFieldIds);
        
        if(adocs.size()>0 && bdocs.size()>0) {
            // When several A documents share a key, put keeps the last one, so each B document
            // matches at most one A document.
            HashMap<String, Document> aDocMap = new HashMap<String, Document>(adocs.size());
            for(Document adoc:adocs) {
                String aFieldValue = DocumentUtil.getStringIgnoreCase(adoc, aFieldIds);
                aDocMap.put(aFieldValue, adoc);
            }
            
            Iterator<Document> it = bdocs.iterator(); 
            Document  bdoc  =  null;
            while (it.hasNext()){ 
                bdoc  =  it.next(); 
                String bFieldValue = DocumentUtil.getStringIgnoreCase(bdoc, bFieldIds); 
                Document adoc = aDocMap.get(bFieldValue);
                if(adoc != null) {// 相等
                    if(joinFields.equals("*")) {
                        // putAll lets A's values overwrite B fields that have the same name.
                        bdoc.putAll(adoc);
                    }else {
                        for(String fdName:joinFieldsArray) {
                            // Every listed name is set on bdoc, using the value
                            // DocumentUtil.getIgnoreCase finds in adoc.
                            bdoc.put(fdName, DocumentUtil.getIgnoreCase(adoc, fdName));
                        }
                    }
                }else {
                    // Removing through the iterator shrinks bdocs without a
                    // ConcurrentModificationException.
                    it.remove();
                    continue;
                }
            }
            return bdocs;
        }else {
            return new ArrayList<Document>();
        }
    }
    
    
    /**
     * Left-join counterpart of innerJoin. Every A document stays in adocs, which is returned;
     * matched ones gain B's fields, with B overwriting A fields of the same name under "*".
     * Unmatched A documents are unchanged, and adocs is returned as is when either list is empty.
     */
    @SuppressWarnings("unused")
    public List<Document> join(List<Document> adocs,List<Document> bdocs,String joinCondition,String joinFields) throws Exception {
        
        if(StringUtils.isBlank(joinFields)) {
            joinFields = "*";
        }
        String[] joinFieldsArray = joinFields.split(",");
        
        if(StringUtils.isBlank(joinCondition)) {
            throw new Exception("运算条件不能为空");
        }
        
        String[] tmpJoinFields = joinCondition.split("=");
        if(tmpJoinFields.length < 2) {
            throw new Exception("运算条件错误，只支持a.userId=b.userid格式");
        }
        
        List<String> aFieldIds = new ArrayList<String>();
        List<String> bFieldIds = new ArrayList<String>();
        ConditionParserUtil.getConditionFieldKeys(joinCondition, aFieldIds, bFieldIds);
        
        if(adocs.size()>0 && bdocs.size()>0) {
            // B is indexed here, so when B keys repeat, the last B document with that key is the
            // one joined.
            HashMap<String, Document> bDocMap = new HashMap<String, Document>(bdocs.size());
            for(Document bdoc:bdocs) {
                String bFieldValue = DocumentUtil.getStringIgnoreCase(bdoc, bFieldIds);
                bDocMap.put(bFieldValue, bdoc);
            }
            
            for(Document adoc:adocs) { 
                String aFieldValue = DocumentUtil.getStringIgnoreCase(adoc, aFieldIds); 
                Document bdoc = bDocMap.get(aFieldValue);
                if(bdoc != null) {// 相等
                    if(joinFields.equals("*")) {
                        adoc.putAll(bdoc);
                    }else {
                        for(String fdName:joinFieldsArray) {
                            adoc.put(fdName, DocumentUtil.getIgnoreCase(bdoc, fdName));
                        }
                    }
                }
            }
            return adocs;
        }else {
            return adocs;
        }
    }
}
