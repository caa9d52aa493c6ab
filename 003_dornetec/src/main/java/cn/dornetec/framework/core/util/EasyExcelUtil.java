/*
 * Reads one sheet of an Excel file into Documents and writes Documents to an Excel file, using
 * EasyExcel's SAX reader and writer. Reading collects every non-null row through ExcelListener,
 * then keys each row's cell strings either by header names or by cell references such as "C2".
 * Header names are either supplied or taken from the first row. Writing turns each Document into a
 * row of string values in a fixed key order and can add one header row.
 */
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.springframework.util.StringUtils;

/**
 *  easyExcel excel读取的解析工具类
 */
public class EasyExcelUtil {

    /**
     * A blank path returns null, and sheetNo 0 is treated as 1. If headerFields is null and
     * cellrow is false, the first row supplies the names and produces no Document. When cellrow is
     * true, each cell is keyed by column letter plus row number, and no row is taken as a header.
     */
    public static List<Document> readExcel(String filePath, int sheetNo, List<String> headerFields, boolean cellrow) throws Exception {

        if (!StringUtils.hasText(filePath)) {
            return null;
        }
        if (sheetNo == 0) {
            sheetNo = 1;
        }
        boolean userFirstRowForHeader = false;
        if (headerFields == null) {
            userFirstRowForHeader = true;
            headerFields = new ArrayList<String>();
        }
        List<Document> docs = new ArrayList<Document>();
        // With 0 as the second argument, EasyExcel passes every row to the listener, leaving
        // header handling to the loop below.
        Sheet sheet = new Sheet(sheetNo, 0);
        sheet.setSheetName("Sheet1");
        InputStream fileStream = null;
        try {
            fileStream = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fileStream);
            ExcelListener excelListener = new ExcelListener();
            // readBySax parses the whole sheet before returning, so the listener's list is
            // complete when it is read on the next line.
            EasyExcelFactory.readBySax(bis, sheet, excelListener);
            List<Object> datas = excelListener.getDatas();
            int rowNum = 0;
            for (Object data : datas) {
                if (rowNum == 0 && userFirstRowForHeader && cellrow == false) {
                    for (String headName : (List<String>) data) {
                        headerFields.add(headName);
                    }
                    rowNum++;
                    continue;
                }
                Document doc = new Document();
                int cellNum = 0;
                for (String value : (List<String>) data) {
                    if (cellrow) {
                        // rowNum starts at 0, so the first row uses number 1. For example, the
                        // third cell of the second row is "C2".
                        String fieldId = getExcelKey(cellNum) + (rowNum + 1);
                        doc.put(fieldId, value);
                    } else {
                        // Cells past the header count are dropped. A row with fewer cells than
                        // headers simply lacks the later keys.
                        if (cellNum < headerFields.size()) {
                            doc.put(headerFields.get(cellNum), value);
                        }
                    }
                    cellNum++;
                }
                docs.add(doc);
                rowNum++;
            }
            return docs;
        } catch (Exception e) {
            throw e;
        } finally {
            // Only the FileInputStream is closed, and that is the stream the buffered wrapper
            // reads from. A failure to close is logged, not thrown.
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
    }

    /**
     * Converts a zero-based column index to letters in bijective base 26. 0 gives "A" and 25 gives
     * "Z". 26 gives loop 1, getExcelKey(0) "A" plus "A", so "AA". 701 gives "ZZ", and 702 gives
     * "AAA".
     */
    private static String getExcelKey(int index) {
        String colCode = "";
        char key = 65;
        int loop = index / 26;
        if (loop > 0) {
            colCode = colCode + getExcelKey(loop - 1);
        }
        key = (char) ((int) key + index % 26);
        colCode = colCode + key;
        return colCode;
    }

    /**
     * With head given, each row holds the values of those keys in that order, and one header row
     * is written. With head null, each row follows its own Document's key order and no header is
     * set.
     */
    public static void docs2Excel(List<Document> docs, List<String> head, String filePath, String sheetName) throws Exception {
        List<List<Object>> data = new ArrayList<>();
        for (Document doc : docs) {
            List<Object> dataItem = new ArrayList<>();
            if (head != null) {
                for (String key : head) {
                    dataItem.add(DocumentUtil.getString(doc, key));
                }
            } else {
                for (String key : doc.keySet()) {
                    dataItem.add(DocumentUtil.getString(doc, key));
                }
            }
            data.add(dataItem);
        }
        Sheet sheet = new Sheet(1, 0);
        sheet.setSheetName(sheetName);
        if (head != null) {
            List<List<String>> list = new ArrayList<List<String>>();
            // Each header name is wrapped in a one-element list, so every column gets a single
            // header cell.
            head.forEach(h -> list.add(Collections.singletonList(h)));
            sheet.setHead(list);
        }
        OutputStream outputStream = null;
        ExcelWriter writer = null;
        try {
            outputStream = new FileOutputStream(filePath);
            writer = EasyExcelFactory.getWriter(outputStream);
            writer.write1(data, sheet);
        } catch (FileNotFoundException e) {
            throw e;
        } finally {
            try {
                if (writer != null) {
                    // The writer is finished before the stream is closed, so the workbook is
                    // written out while the stream is still open.
                    writer.finish();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
    }

    /**
     * easyExcel excel表格解析监听器
     */
    public static class ExcelListener extends AnalysisEventListener {

        private List<Object> datas = new ArrayList<>();

        @Override
        public void invoke(Object object, AnalysisContext context) {
            if (object != null) {
                datas.add(object);
            }
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {

        }

        public List<Object> getDatas() {
            return datas;
        }
    }
}
