/*
 * Guesses column definitions for a DBF file that was uploaded as an attachment. The endpoint
 * resolves the attachment record to a file path and reads records through ETLDBFFileUtil in UTF-8.
 * It then derives one column per key of the first record, choosing varchar, int or decimal from
 * that record's values with the help of isNumber. The result is a JSON array of column objects,
 * empty when no attachment id is given or the file yields no records.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.file.ETLDBFFileUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLDBFNodeReadNodeRest",beanName ="DBF文件读取数据节点服务",beanType="Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/dbffilereadnode")
public class ETLDBFReadNodeRest {

    @RestConfig(configName = "自动获取DBF文件并分析字段", method = "POST", url = "/head")
    public DocAndView getFieldsFromTableName() throws Exception {
        List<Document> dataDocs = new ArrayList<Document>();
        List<Document> columenDocs = new ArrayList<Document>();
        String fileList = RequestUtil.getString("fileList");
        if(StringUtils.isNotBlank(fileList)){
            // fileList is used as a single attachment record id.
            P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
            String baseFileDir = AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
            // Base directory and relative path are joined with no separator added, so one of them
            // must supply it.
            String srcFullPath = baseFileDir+attachObj.getFilePath();
            File file = FileUtils.getFile(srcFullPath);
            // A missing file ends the request with an error view instead of an empty column list.
            if(!file.exists()){
                file.delete();
                return ViewUtil.getErrorView("字段分析失败!");
            }
            dataDocs = ETLDBFFileUtil.readDBFFile(new ArrayList<Document>(),file.getPath(),"utf-8",1);
        }

        if(dataDocs.size()>0){
            Document doc = dataDocs.get(0);
            // Columns follow the first record's key order; a key absent from that record is not
            // reported.
            for (String colId:doc.keySet()){
                Document docItem = new Document();
                docItem.put("colId",colId);
                docItem.put("colName",colId);

                // String values always map to varchar(255), even when the text looks numeric.
                if(doc.get(colId) instanceof String){
                    docItem.put("colType","varchar");
                    docItem.put("colLength","255");
                }else{
                    String value = DocumentUtil.getString(doc,colId);
                   // Non-string values are classified by their text: 3.5 becomes decimal(20,10),
                   // 42 becomes int, and anything Double.valueOf rejects falls back to
                   // varchar(255).
                   if(isNumber(value)){
                       if(value.contains(".")) {
                           docItem.put("colType", "decimal");
                           docItem.put("colLength", "20");
                           docItem.put("digits", "10");
                       }else{
                           docItem.put("colType", "int");
                       }
                   }else{
                       docItem.put("colType","varchar");
                       docItem.put("colLength","255");
                   }
                }
                columenDocs.add(docItem);
            }
        }
        return ViewUtil.getJsonView(columenDocs);
    }

    /**
     * Double.valueOf also accepts forms such as "NaN", "1e5" or padded whitespace, and any
     * exception, including the one thrown for null, yields false.
     */
    public  boolean isNumber(String str) {
        try {
            Double.valueOf(str);
            return true;
        }catch (Exception e){
            return false;
        }
    }
}
