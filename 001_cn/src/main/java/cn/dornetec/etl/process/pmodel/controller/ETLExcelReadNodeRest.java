/*
 * Guesses column definitions for an Excel workbook uploaded as an attachment, following the same
 * steps as the DBF endpoint but reading through EasyExcelUtil. The attachment id in fileList is
 * resolved to a full path and the workbook is read. Each key of the first returned row becomes a
 * column whose type is varchar, int or decimal, depending on that row's value and isNumber. The
 * response is a JSON array, empty if no id is posted or no rows come back.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.EasyExcelUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLExcelReadNodeRest",beanName ="Excel读取数据节点服务",beanType="Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/excelreadnode")
public class ETLExcelReadNodeRest {

    @RestConfig(configName = "自动获取Excel文件并分析字段", method = "POST", url = "/head")
    public DocAndView getFieldsFromTableName() throws Exception{
        List<Document> dataDocs = new ArrayList<Document>();
        List<Document> columenDocs = new ArrayList<Document>();
        String fileList = RequestUtil.getString("fileList");
        if(StringUtils.isNotBlank(fileList)){
            P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
            String baseFileDir = AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
            // The path is a plain concatenation of base directory and stored relative path, so the
            // separator must come from one of them.
            String srcFullPath = baseFileDir+attachObj.getFilePath();
            File file = FileUtils.getFile(srcFullPath);
            // A missing file produces an error view instead of an empty list.
            if(!file.exists()){
                file.delete();
                return ViewUtil.getErrorView("字段分析失败!");
            }
            dataDocs = EasyExcelUtil.readExcel(srcFullPath,1,null, false);
        }

        if(dataDocs.size()>0){
            Document doc = dataDocs.get(0);
            // Only the first row drives the columns; keys that appear only in later rows are not
            // detected.
            for (String colId:doc.keySet()){
                Document docItem = new Document();
                docItem.put("colId",colId);
                docItem.put("colName",colId);

                // Cell values that arrive as String are always varchar(255), so numeric-looking
                // text such as "12" stays varchar.
                if(doc.get(colId) instanceof String){
                    docItem.put("colType","varchar");
                    docItem.put("colLength","255");
                }else{
                    String value = DocumentUtil.getString(doc,colId);
                    // Other values are judged by their text: 2.75 gives decimal(20,10), 7 gives
                    // int, and unparseable text gives varchar(255).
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
     * Returns true when Double.valueOf accepts the text, which includes "NaN" and exponent forms;
     * null or any parse failure gives false.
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
