/*
 * Binds one BSON Document's values to the positional parameters of a JDBC PreparedStatement,
 * choosing a setter for each column from the java.sql.Types code stored in that column's config
 * under "colType". The caller supplies the field names in the same order as the statement's
 * placeholders, plus a map from field name to column config. The database type is read once from
 * the statement's connection and changes how BIGINT and OTHER columns are bound for hive and
 * postgresql. Any failure is logged together with the whole record and rethrown as a single
 * Exception that names the field, its type code and its value.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import com.alibaba.druid.proxy.jdbc.ClobProxyImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.postgresql.util.PGobject;

/**
 * Document转PreparedStatement中的参数
 * <p>
 * 设置SQL 参数
 */
public class ETLDocToStatement {

    /**
     * Binds fieldsSet.get(0) to parameter 1, fieldsSet.get(1) to parameter 2, and so on, and
     * returns the next free index; with three fields it returns 4. Every name in fieldsSet needs
     * an entry in tableColumnsConfig with an integer "colType". A missing entry or type fails with
     * a NullPointerException, which the catch block wraps like any other error.
     */
    public static int setDocValueToStatement(List<String> fieldsSet, HashMap<String, Document> tableColumnsConfig, Document doc, PreparedStatement pstmt) throws Exception {

        // Fetched once, before the loop; it is compared below only against the literals "hive" and
        // "postgresql".
        String dbType = ETLRdbUtil.getDbType(pstmt.getConnection());

        // The 1-based JDBC parameter index; it is advanced once per field at the end of each
        // iteration.
        int i = 1;
        // Declared outside the try, like currentFdName, so the catch block can report the field
        // being bound when the error occurred.
        int columnType = 0;
        String currentFdName = "";

        try {

            for (String fdName : fieldsSet) {
                currentFdName = fdName;
                Document columnConfigDoc = tableColumnsConfig.get(fdName);
                columnType = columnConfigDoc.getInteger("colType");
                // An absent key also yields null here, so every later branch sees a non-null
                // value. OTHER columns use setObject(null) instead of setNull(Types.OTHER).
                if (Objects.isNull(doc.get(fdName))) {
                    if (columnType == Types.OTHER) {
                        pstmt.setObject(i, null);
                    } else {
                        pstmt.setNull(i, columnType);
                    }

                } else if (columnType == Types.FLOAT) {

                    // Both paths convert through the value's text, so 1.5 becomes 1.5f and the
                    // String "2.25" becomes 2.25f; non-numeric text throws.
                    if (doc.get(fdName) instanceof Double) {
                        pstmt.setFloat(i, Float.parseFloat(doc.get(fdName).toString()));
                    } else {
                        pstmt.setObject(i, Float.valueOf(doc.get(fdName).toString()));
                    }

                }else if (columnType == Types.CHAR) {
                    // CHAR values are handed to the driver unchanged, whatever their Java type.
                    pstmt.setObject(i, doc.get(fdName));
                }else if (columnType == Types.NUMERIC) {
                    Object value=doc.get(fdName);
                    if (value instanceof String) {

                        // Strings are parsed to BigDecimal, so non-numeric text throws
                        // NumberFormatException.
                        pstmt.setObject(i, new BigDecimal(value.toString().trim()));
                    }
                    else{
                        pstmt.setObject(i, doc.get(fdName));
                    }

                }else if (columnType == Types.DECIMAL) {
                    // Unlike NUMERIC, DECIMAL strings are not parsed here but passed to the driver
                    // as a String.
                    if(doc.get(fdName) instanceof String){
                        pstmt.setObject(i, DocumentUtil.getString(doc,fdName));
                    }
                    else{
                        pstmt.setObject(i, doc.get(fdName));
                    }
                } else if (columnType == Types.INTEGER || columnType == Types.SMALLINT) {
                    // Non-Integer values are truncated at the first '.', with no rounding: "12.9"
                    // and 12.9 both bind 12. Text such as "1e3" throws a NumberFormatException,
                    // and blank text throws the explicit Exception below.
                    if (doc.get(fdName) instanceof Integer) {
                        pstmt.setInt(i, doc.getInteger(fdName));
                    } else {
                        String v = DocumentUtil.getString(doc, fdName);
                        if (StringUtils.isBlank(v))
                            throw new Exception(fdName + "字段的值应传入整数,而现在是空字符串!");
                        int spos = v.indexOf(".");
                        if (spos != -1)
                            v = v.substring(0, spos);
                        pstmt.setInt(i, Integer.valueOf(v));
                    }
                } else if (columnType == Types.BIGINT) {
                    // BIGINT always goes through text, so a Long or a Double works the same way:
                    // "123.45" binds 123. Hive receives a BigDecimal and every other database a
                    // BigInteger.
                    String v = DocumentUtil.getString(doc, fdName);
                    if (StringUtils.isBlank(v))
                        throw new Exception(fdName + "字段的值应传入整数,而现在是空字符串!");
                    if (v.contains("."))
                        v = StringUtils.substringBefore(v, ".");

                    if (dbType.equals("hive"))
                    {
                        pstmt.setBigDecimal(i, new BigDecimal(v));
                    } else {
                        pstmt.setObject(i, new BigInteger(v));
                    }
                }else if (columnType == Types.BIT) {
                    Object obj=doc.get(fdName);

                    // Booleans use setBoolean; any other value must parse as an int, so "1" binds
                    // 1 and the String "true" throws.
                    if (obj instanceof Boolean) {
                        pstmt.setBoolean(i, Boolean.valueOf(obj.toString()));
                    } else
                        pstmt.setInt(i, Integer.parseInt(doc.get(fdName).toString()));
                } else if (columnType == Types.DOUBLE) {
                    if (doc.containsKey(fdName)) {
                        pstmt.setDouble(i, DocumentUtil.getDouble(doc, fdName));
                    } else {
                        pstmt.setDate(i, null);
                    }
                } else if (columnType == Types.SQLXML) {
                    pstmt.setString(i,doc.getString(fdName));
                } else if (columnType == Types.DATE) {
                    // A blank String is bound unchanged as text. A four-character String is also
                    // bound as text without parsing. Any other String is parsed into a Date.
                    Object fdVal = doc.get(fdName);
                    if (fdVal instanceof String && StringUtils.isBlank(fdVal.toString())){
                        pstmt.setObject(i,fdVal.toString());
                    }else {
                        Object dateValue;
                        if(doc.get(fdName) instanceof String){
                            if (doc.get(fdName).toString().length() == 4) {
                                dateValue =doc.get(fdName).toString();
                            } else {
                                dateValue = ETLTimeStampFormatUtil.string2Date(doc.getString(fdName));
                            }
                        }
                        else if(doc.get(fdName) instanceof Long)
                        {
                            // A Long is formatted as a yyyy-MM-dd HH:mm:ss.SSS string and parsed
                            // back into a Date using the same pattern.
                            dateValue = DateTimeUtil.string2Date(DateTimeUtil.long2dateString(doc.getLong(fdName), "yyyy-MM-dd HH:mm:ss.SSS"),"yyyy-MM-dd HH:mm:ss.SSS");

                        }
                        else{
                            // Any other type must already be a java.util.Date, otherwise getDate
                            // throws a ClassCastException.
                            dateValue = doc.getDate(fdName);
                        }


                        // Text results go through setString; Dates are rebuilt as java.sql.Date
                        // from their millisecond value.
                        if(dateValue instanceof String){
                            pstmt.setString(i,String.valueOf(dateValue));
                        }else{
                            pstmt.setDate(i, new java.sql.Date(((java.util.Date) dateValue).getTime()));
                        }


                    }

                } else if (columnType == Types.TIMESTAMP) {
                    // TIMESTAMP accepts a String, a Date or a Long, converting each to a Timestamp
                    // through its millisecond value. A blank String binds null.
                    if(doc.get(fdName) instanceof String){
                        if (StringUtils.isBlank(doc.get(fdName).toString()))
                        {
                            pstmt.setObject(i, null);
                        }
                        else {
                            java.util.Date dateValue = ETLTimeStampFormatUtil.string2Date(doc.getString(fdName));
                            pstmt.setTimestamp(i, new java.sql.Timestamp(dateValue.getTime()));

                        }
                    }
                    else if(doc.get(fdName) instanceof java.util.Date){
                        java.util.Date dateValue = doc.getDate(fdName);
                        pstmt.setTimestamp(i, new java.sql.Timestamp(dateValue.getTime()));
                    }
                    else if(doc.get(fdName) instanceof Long){
                        java.util.Date dateValue = DateTimeUtil.string2Date(DateTimeUtil.long2dateString(doc.getLong(fdName), "yyyy-MM-dd HH:mm:ss.SSS"),"yyyy-MM-dd HH:mm:ss.SSS");
                        pstmt.setTimestamp(i, new java.sql.Timestamp(dateValue.getTime()));
                    }
                    else{
                        // A value of any other type becomes SQL NULL instead of raising an error.
                        pstmt.setNull(i, Types.TIMESTAMP);
                    }

                } else if (columnType == Types.BOOLEAN) {
                    // Only "true" (in any case) or "1" binds true; every other text, such as
                    // "yes", binds false.
                    if (!DocumentUtil.getString(doc, fdName).equalsIgnoreCase("true") && !DocumentUtil.getString(doc, fdName).equalsIgnoreCase("1")) {
                        pstmt.setBoolean(i, false);
                    } else {
                        pstmt.setBoolean(i, true);
                    }
                } else if (columnType == Types.CLOB) {
                        Object value = doc.get(fdName);
                        // Byte arrays and streams are bound as binary data even though the column
                        // is a CLOB. Only other values are turned into a Clob created from this
                        // connection and filled from position 1.
                        if (value instanceof byte[]) {
                            pstmt.setBytes(i, (byte[])value);
                        }
                        else if (value instanceof InputStream){
                            pstmt.setBinaryStream(i,(InputStream) value);
                        }else {
                            value = DocumentUtil.getString(doc, fdName);
                            Clob clob = pstmt.getConnection().createClob();
                            clob.setString(1, value.toString());
                            // unwrap the Druid proxy so the driver gets its own Clob
                            if (clob.getClass().getSimpleName().equalsIgnoreCase("ClobProxyImpl")) {
                                ClobProxyImpl impl = (ClobProxyImpl)clob;
                                clob = impl.getRawClob();
                            }


                            pstmt.setClob(i, clob);
                        }
                } else if (columnType == Types.BLOB || columnType == Types.LONGVARBINARY) {

                    Object valueObj = doc.get(fdName);
                    // A String is converted with getBytes() in the platform default charset and
                    // streamed as a Blob. A value of any other type than String, byte[] or
                    // InputStream throws, and the message names its class.
                    if (valueObj instanceof String) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(valueObj.toString().getBytes());
                        pstmt.setBlob(i, stream);
                    } else if (valueObj instanceof byte[]) {
                        pstmt.setBytes(i, (byte[])valueObj);
                    } else if (valueObj instanceof InputStream) {
                        pstmt.setBlob(i, (InputStream)valueObj);
                    } else {
                        throw new Exception("不支持的Blob类型值，字段id=" + fdName + " 字段类型:" + valueObj.getClass().getSimpleName());
                    }


                } else if (columnType == Types.BINARY ||columnType == Types.VARBINARY) {

                    // BINARY and VARBINARY values pass to the driver unchanged.
                    pstmt.setObject(i, doc.get(fdName));

                } else if (columnType == Types.LONGVARBINARY) {

                    Object valueObj = doc.get(fdName);
                    if (valueObj instanceof String) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(valueObj.toString().getBytes());
                        pstmt.setBlob(i, stream);
                    } else if (valueObj instanceof byte[]) {
                        pstmt.setBytes(i, (byte[])valueObj);
                    } else if (valueObj instanceof InputStream) {
                        pstmt.setBlob(i, (InputStream)valueObj);
                    } else {
                        throw new Exception("不支持的Blob类型值，字段id=" + fdName + " 字段类型:" + valueObj.getClass().getSimpleName());
                    }

                } else if (columnType == Types.OTHER) {
                    // On PostgreSQL, text wrapped in braces is sent as a PGobject of type json and
                    // text wrapped in brackets as type jsonb; other text, and any other database,
                    // gets a plain String. Type codes that match no branch, such as VARCHAR, fall
                    // to the final else and are also bound as text.
                    if (dbType.equals("postgresql")) {
                        String fdValue = DocumentUtil.getString(doc, fdName);
                        PGobject jsonObject = new PGobject();

                        if (fdValue.startsWith("{") && fdValue.endsWith("}")) {

                            jsonObject.setType("json");
                            jsonObject.setValue(fdValue);
                            pstmt.setObject(i, jsonObject);

                        } else if (fdValue.startsWith("[") && fdValue.endsWith("]")) {

                            jsonObject.setType("jsonb");
                            jsonObject.setValue(fdValue);
                            pstmt.setObject(i, jsonObject);

                        } else
                            pstmt.setObject(i, DocumentUtil.getString(doc, fdName));
                    } else
                        pstmt.setObject(i, DocumentUtil.getString(doc, fdName));
                } else
                    pstmt.setObject(i, DocumentUtil.getString(doc, fdName));
                // This line is reached only after a successful bind, so the index always matches
                // the position of the current field in fieldsSet.
                i++;
            }
            // Equals fieldsSet.size() + 1, so a caller can keep binding further parameters from
            // this index.
            return i;
        } catch (Throwable e) {
            // Throwable is caught, so Errors as well as Exceptions end up as the checked Exception
            // below. The original error's details appear only in the printed stack trace and the
            // log, because the new Exception is built from a message alone.
            e.printStackTrace();
            ExceptionUtil.log(e);
            LogUtil.info("出错的数据记录为:" + doc.toString());
            // If the failure happened before the first field was read, currentFdName is still the
            // empty string set before the loop.
            throw new Exception("设置sql变量参数时出错字段名=" + currentFdName + ",字段类型=" + columnType + ",字段值:" + DocumentUtil.getString(doc, currentFdName));
        }
    }
}
