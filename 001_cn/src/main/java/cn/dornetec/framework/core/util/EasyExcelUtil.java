package cn.dornetec.framework.core.util;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.Sheet;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.springframework.util.StringUtils;

/**
 * Excel转换为Document,或Document转化为Excel
 *
 */
public class EasyExcelUtil {

    /**
     * A blank path returns null and a sheet number of 0 is read as 1. With a null header list and
     * cellrow false, the first row supplies the field names; in cell mode every row, the first
     * included, becomes a document.
     */
    public static List<Document> readExcel(String filePath, int sheetNo, List<String> headerFields, boolean cellrow) throws Exception {
        if(!StringUtils.hasText(filePath)){
            return null;
        }
        if(sheetNo==0){
            sheetNo = 1;
        }
        boolean userFirstRowForHeader = false;
        if(headerFields==null){
            userFirstRowForHeader = true;
            headerFields = new ArrayList<>(); //表头字段名称
        }
        List<Document> docs = new ArrayList<>();
        // The first row is expected to come back through the listener as data, because the header
        // branch below reads field names from it.
        Sheet sheet = new Sheet(sheetNo, 0);
        sheet.setSheetName("Sheet1");
        InputStream fileStream = null;
        try {
            fileStream = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fileStream);
            ExcelListener excelListener = new ExcelListener();
            EasyExcelFactory.readBySax(bis, sheet, excelListener);
            List<Object> datas = excelListener.getDatas();
            int rowNum = 0;
            for( Object data : datas){
                // rowNum still advances past the header row, so it keeps counting every row the
                // listener returned.
                if(rowNum==0&&userFirstRowForHeader&&(!cellrow)){ //导入数据中读取字段名称;
                    for(String headName : (List<String>)data){
                        headerFields.add(headName);
                    }
                    rowNum++;
                    continue;
                }
                Document doc = new Document();
                int cellNum = 0;
                for( String value : (List<String>)data){
                    if(cellrow){
                        // For cellNum 1 and rowNum 2 the key is "B" plus 3, giving "B3"; the
                        // number is the row's position in the listener's list plus one, so a row
                        // dropped by the listener shifts the numbers of the rows after it.
                        String fieldId = EasyExcelUtil.getExcelKey(cellNum) + (rowNum+1);
                        doc.put(fieldId,value);
                    }else {
                        // A numeric value such as "36464" is rewritten as a date, while a
                        // non-numeric one such as "ab-cd" fails to parse and is kept unchanged.
                        if (value != null && value.length() == 5) { //excel中日期一般保存为5位数字
                            value = ExcelDoubleToDate(value);
                        }
                        // Cells beyond the header count are dropped, and a short row just leaves
                        // the later header fields out of the document.
                        if (cellNum < headerFields.size()) {
                            doc.put(headerFields.get(cellNum), value);
                        }
                    }
                    cellNum++;
                }
                docs.add(doc);
                rowNum++;
            }



        }catch(Exception e){
            throw e;
        }finally {
            try {
                // The file stream is closed even when reading throws; a failure to close is only
                // logged.
                if(fileStream!=null){
                    fileStream.close();
                }
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
        return docs;
    }

    /**
     * 0对应A,26对应AA;
     * @param index
     * @return
     */
    private static String getExcelKey(int index){
        // Each level of recursion adds one leading letter: 27 gives prefix getExcelKey(0) = "A"
        // and last letter 'A'+1 = 'B', so "AB"; 702 gives prefix getExcelKey(26) = "AA" and last
        // letter 'A', so "AAA".
        String colCode = "";
        char key = 'A';
        int loop = index / 26;
        if(loop>0){
            colCode += getExcelKey(loop-1);
        }
        key += index % 26;
        colCode += key;
        return colCode;
    }

    public static void main(String[] args) {
        String strDate = "36464";
        String date = "2017-01-25";
        if (strDate.length() == 5) {
            System.out.println(ExcelDoubleToDate(strDate));
            // A ten-character date string fails to parse as a number, so it is printed unchanged.
            System.out.println(ExcelDoubleToDate(date));
        }
    }

    /**
     * 方法 接受一个String格式的日期并转换为 yyyy-MM-dd 格式
     *
     * @param strDate
     * @return
     */
    private static String ExcelDoubleToDate(String strDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = DoubleToDate(Double.parseDouble(strDate));
            return sdf.format(date);
        } catch (Exception e) {
            // On a parse failure the input is returned as is, so callers get no exception from
            // this conversion.
            return strDate;
        }
    }

    /**
     * 功能 ：将Excel中的日期数字转换为Date
     *
     * @return
     */
    private static Date DoubleToDate(Double dVal) {
        Date date = new Date();
        // getTimezoneOffset gives UTC minus local time in minutes, e.g. -480 at UTC+8, which is
        // -28,800,000 ms; adding it shifts the result to local midnight, so a serial of 25569
        // yields 1970-01-01 00:00 local time.
        long localOffset = date.getTimezoneOffset() * 60000; //系统时区偏移 1900/1/1 到1970/1/1 的 25569 天
        date.setTime((long) ((dVal - 25569) * 24 * 3600 * 1000 + localOffset));
        return date;
    }


    /**
     * Column order follows the iteration order of head. An empty head is filled in place from the
     * first document's keys, so later documents are written with those same columns; a null head
     * is taken as an empty one when there are documents.
     */
    public static void docs2Excel(List<Document> docs, Map<String,String> head, String filePath, String sheetName) throws Exception {
        // With a null head and no documents, head stays null, the loop never runs and no head row
        // is set.
        if (head == null && !docs.isEmpty()) {
            head = new LinkedHashMap<>();
        }
        List<List<Object>> data = new ArrayList<>();
        for(Document doc:docs) {
            List<Object> dataItem = new ArrayList<>();
            if(!head.isEmpty()){  //用户指定字段
                for(Map.Entry<String,String> entry:head.entrySet()){
                    String key = entry.getKey();
                    dataItem.add(DocumentUtil.getString(doc,key));
                }
            }else{  //自动生成字段，别名为字段名称
                // Values are taken in the document's own key order, the same order that then fills
                // the head, so the first document's values line up with its columns.
                for(String key:doc.keySet()){
                    dataItem.add(DocumentUtil.getString(doc,key));
                }
                // After this first fill the head is no longer empty, so each later document is
                // read through the head's keys.
                for(String key:doc.keySet()){
                    head.put(key,key);
                }
            }
            data.add(dataItem);
        }
        Sheet sheet = new Sheet(1, 0); //第1个sheet;
        sheet.setSheetName(sheetName);
        if (head != null) {
            List<List<String>> list = new ArrayList<List<String>>();
            for(String key:head.keySet()) {
                String value = head.get(key);
                // Each column gets a single-element list, giving one header row with one title per
                // column.
                list.add(Collections.singletonList(value));
            }
            sheet.setHead(list);
        }
        OutputStream outputStream = null;
        ExcelWriter writer = null;
        try {
            outputStream = new FileOutputStream(filePath);
            writer = EasyExcelFactory.getWriter(outputStream);
            writer.write1(data, sheet);
        }catch(FileNotFoundException e){
            throw e;
        }finally {
            try {
                if(writer!=null){
                    // finish runs before the stream is closed so the workbook content is written
                    // to the stream first.
                    writer.finish();
                }
                if(outputStream!=null){
                    outputStream.close();
                }
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
    }

    public static class ExcelListener extends AnalysisEventListener {
        private List<Object> datas = new ArrayList<Object>();
        @Override
        public void invoke(Object object, AnalysisContext context) {
            List<String> row = (List<String>)object; //需要自己将Object转换为相应的类名;
            if(row.contains("(TODO)")){
                return;
            }
            if(object!=null) {
                datas.add(object);//数据存储到list，供批量处理，或后续自己业务逻辑处理。
            }
        }
        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
        }
        /**
         * Returns the listener's own list, which readExcel walks after parsing ends.
         */
        public List<Object> getDatas() {
            return datas;
        }
    }

}
