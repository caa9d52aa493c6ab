package cn.dornetec.framework.core.util.file;

import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * DBF文件读取为Document
 */
public class ETLDBFFileUtil {

    /**
     * Reads the records of a DBF file, at most maxRecordCount (0 = all). The i-th header field
     * names the i-th DBF column; with none (the column analysis passes an empty list) the DBF
     * column names are used. Deleted records are skipped; values keep the DBF types (text,
     * number, date, logical).
     */
    public static List<Document> readDBFFile(List<?> headerFields, String filePath, String charsetName, int maxRecordCount) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        InputStream in = new FileInputStream(filePath);
        DBFReader reader = null;
        try {
            reader = new DBFReader(in, Charset.forName(charsetName));
            List<String> names = new ArrayList<String>();
            for (Object headerField : headerFields) {
                names.add(String.valueOf(headerField));
            }
            if (names.isEmpty()) {
                for (int i = 0; i < reader.getFieldCount(); i++) {
                    names.add(reader.getField(i).getName());
                }
            }
            Object[] row;
            while ((maxRecordCount <= 0 || docs.size() < maxRecordCount) && (row = reader.nextRecord()) != null) {
                Document doc = new Document();
                for (int i = 0; i < row.length && i < names.size(); i++) {
                    doc.put(names.get(i), row[i]);
                }
                docs.add(doc);
            }
        } finally {
            DBFUtils.close(reader);
            in.close();
        }
        return docs;
    }
}
