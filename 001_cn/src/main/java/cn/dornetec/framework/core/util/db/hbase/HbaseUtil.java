/*
 * Static helpers for reading HBase tables: building a client configuration or connection from a
 * ZooKeeper host and port, printing one row or a whole table to stdout, collecting scan results
 * into ordered maps, paging through a table, and listing table names. listAllTables reads a stored
 * data source config, parses its props text with getProperties and opens and closes its own
 * connection. The other table methods take a caller-owned Connection and close only the Table they
 * open, via closeTable or try-with-resources. No state is kept between calls, except that
 * getProperties may set a JVM-wide system property.
 */
package cn.dornetec.framework.core.util.db.hbase;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.bson.Document;

/**
 * @description hbase工具类
 */

public class HbaseUtil {

    /**
     * Returns only the configuration; getConnection repeats the same two settings and then opens a
     * connection from them.
     */
    public static Configuration getConfiguration(String IPAddress, String port) {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", IPAddress);  //如果是多个ip 使用"," 分隔
        conf.set("hbase.zookeeper.property.clientPort", port);
        return conf;
    }

    /**
     * 获取hbase连接
     *
     * @return
     */
    public static Connection getConnection(String IPAddress, String port) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", IPAddress);  //如果是多个ip 使用"," 分隔
        conf.set("hbase.zookeeper.property.clientPort", port);
        // The caller owns the returned Connection and must close it; listAllTables does so with
        // try-with-resources.
        return ConnectionFactory.createConnection(conf);
    }

    /**
     * 获取一行数据
     *
     * @param tableName 表名
     * @param rowkey    行键
     */
    public static void getOneRowFromTable(String tableName, String rowkey, Connection conn) throws IOException {
        // The table is closed in finally even if the get fails; conn stays open for the caller.
        Table table = conn.getTable(TableName.valueOf(tableName));
        try {
        Get get = new Get(Bytes.toBytes(rowkey));
        Result result = table.get(get);
        Cell[] cells = result.rawCells();
        for (Cell cell : cells) {
            // One printed block per cell, so a row with three columns prints three blocks.
            System.out.println("rowkey:" + Bytes.toString(CellUtil.cloneRow(cell)));
            System.out.println("列族:" + Bytes.toString(CellUtil.cloneFamily(cell)));
            System.out.println("列名:" + Bytes.toString(CellUtil.cloneQualifier(cell)));
            System.out.println("value:" + Bytes.toString(CellUtil.cloneValue(cell)));
            System.out.println("时间戳:" + cell.getTimestamp());
            System.out.println("------------------------------------");
        }
        } finally {
            closeTable(table);
        }
    }


    /**
     * 返回所有的表
     *
     * @param dbConnId
     * @return
     * @throws Exception
     */
    public static List<Document> listAllTables(String dbConnId) throws Exception {
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dbConnId);
        // The connection target comes from the config's props text, parsed line by line by
        // getProperties.
        String configProps = dataSourceConfig.getProps();
        Properties properties = getProperties(configProps);
        // The quorum value must hold host:port, e.g. zk1:2181 gives ip zk1 and port 2181; if the
        // key is absent get returns null and toString throws NullPointerException, and without a
        // colon socketArray[1] throws.
        String socket = properties.get("hbase.zookeeper.quorum").toString();
        String[] socketArray = socket.split(":");
        String ip = socketArray[0];
        String port = socketArray[1];
        // The connection is closed when this block ends, after the list has been built.
        try (Connection conn = getConnection(ip, port)) {

        List<Document> list = new ArrayList<>();

        try (Admin admin = conn.getAdmin()) {
        // Each table name becomes one Document with the fixed type "表" and a null remarks entry.
        TableName[] tableNames = admin.listTableNames();//获取所有表的表名
        for (TableName tableName : tableNames) {
            Document tableDoc = new Document();
            tableDoc.put("tableName", tableName.toString());
            tableDoc.put("tableType", "表");
            tableDoc.put("remarks", null);
            list.add(tableDoc);
        }
        return list;
        }
        }
    }

    /**
     * 获取所有数据
     *
     * @param tableName 表名
     * @throws IOException
     */
    public static void getAll(Connection conn, String tableName) throws IOException {

        //get the table
        try (Table table = conn.getTable(TableName.valueOf(tableName))) {
        //get the data
        Scan scan = new Scan();
        //same as select * from table
        try (ResultScanner rs = table.getScanner(scan)) {
        //to get the data by every lines
        for (Result r : rs) {
            // Only the qualifier is printed, not the family, despite the label.
            for (Cell cell : r.rawCells()) {
                System.out.println("Rowkey : " + Bytes.toString(r.getRow())
                        + "   Familiy:Quilifier : " + Bytes.toString(CellUtil.cloneQualifier(cell))
                        + "   Value : " + Bytes.toString(CellUtil.cloneValue(cell))
                        + "   Time : " + cell.getTimestamp());
            }
        }
        }
        }

    }

    /**
     * 获取所有数据
     *
     * @param conn
     * @param tableName
     * @return
     * @throws IOException
     */
    public static List<Map<String, String>> scanAllTable(Connection conn, String tableName) throws IOException {
        // The whole table is held in memory as one map per row.
        List<Map<String, String>> rtnList = new ArrayList<>();
        Table table = conn.getTable(TableName.valueOf(tableName));
        try {
            Scan scan = new Scan();//实例化Scan对象
            try (ResultScanner results = table.getScanner(scan)) {//table相当于JDBC中的Connection连接，扫描table表里面的内容的结果
            Result result = null;
            while ((result = results.next()) != null) {
                // LinkedHashMap keeps insertion order, so rowKey stays the first entry, followed
                // by the cells in the order rawCells returns them.
                HashMap<String, String> map = new LinkedHashMap<>();
                map.put("rowKey", Bytes.toString(result.getRow()));
                Cell[] cells = result.rawCells();
                if (cells.length > 0) {
                    for (Cell cell : cells) {
                        // Keys are qualifiers only, so the same qualifier in two families
                        // overwrites; the last cell wins.
                        String field = Bytes.toString(CellUtil.cloneQualifier(cell));
                        String value = Bytes.toString(CellUtil.cloneValue(cell));
                        map.put(field, value);
                    }
                }
                rtnList.add(map);

            }
            return rtnList;
            }
        } finally {
            closeTable(table);
        }

    }


    /**
     * 获取分页数据
     *
     * @param conn
     * @param tableName
     * @param startRowKey
     * @param endRowKey
     * @param pageNo
     * @param pageSize
     * @param rowkeyOnly 是否只是获取行
     * @return
     * @throws Exception
     */
    public static List<Map<String, String>> getPageData(Connection conn, String tableName, String startRowKey, String endRowKey, int pageNo, int pageSize, String rowkeyOnly) throws Exception {
        // Rows are collected only for page pageNo; pageNo of 0 or less skips the loop and returns
        // an empty list.
        List<Map<String, String>> rtnList = new ArrayList<>();

        Table table = conn.getTable(TableName.valueOf(tableName));
        try {
            Scan scan = new Scan();
            // The same filter instance and Scan are reused for every page pass; only the start row
            // changes.
            PageFilter filter = new PageFilter(pageSize);
            byte[] lastRow = null;

            if (!StringUtils.isBlank(startRowKey)) {
                // Start row is inclusive, stop row below is exclusive.
                scan.withStartRow(Bytes.toBytes(startRowKey), true);
            }

            if (!StringUtils.isBlank(endRowKey)) {
                scan.withStopRow(Bytes.toBytes(endRowKey), false);
            }

            // With "1", FirstKeyOnlyFilter returns only each row's first cell; MUST_PASS_ALL
            // requires a row to pass both filters.
            if ("1".equals(rowkeyOnly)) {
                List<Filter> filters = new ArrayList<>();
                filters.add(new FirstKeyOnlyFilter());
                filters.add(filter);
                FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL, filters);
                scan.setFilter(filterList);
            } else {
                // Any other value, including null, keeps all cells on the wire, but cells are read
                // into the map only when rowkeyOnly is "0".
                scan.setFilter(filter);
            }

            // Earlier pages are scanned only to find their last row key. For pageNo 3, pageSize
            // 10: pass 1 reads rows 1-10 and keeps row 10, pass 2 starts after it and keeps row
            // 20, pass 3 starts after row 20 and fills the result.
            for (int pageIdx = 1; pageIdx <= pageNo; pageIdx++) {
                if (lastRow != null) {
                    // Appending a 0x00 byte gives the smallest key greater than lastRow, so the
                    // inclusive start skips the previous page's last row.
                    byte[] pageStartRowKey = Bytes.add(lastRow, new byte[]{0x00});
                    scan.withStartRow(pageStartRowKey, true);
                }

                // A fresh scanner is opened on each pass and closed in finally before the next.
                ResultScanner scanner = table.getScanner(scan);

                int localRows = 0;
                try {
                if (pageIdx == pageNo) {
                    Result result = null;
                    while ((result = scanner.next()) != null) {
                        HashMap<String, String> map = new LinkedHashMap<>();
                        map.put("rowkey", Bytes.toString(result.getRow()));
                        // Only "0" copies cell values; "1" and other values give maps with just
                        // rowkey.
                        if ("0".equals(rowkeyOnly)) {
                            Cell[] cells = result.rawCells();
                            if (cells.length > 0) {
                                for (Cell cell : cells) {
                                    String field = Bytes.toString(CellUtil.cloneQualifier(cell));
                                    String fieldVal = Bytes.toString(CellUtil.cloneValue(cell));
                                    map.put(field, fieldVal);
                                }
                            }
                        }
                        rtnList.add(map);
                    }
                } else {
                    Result result = null;
                    while ((result = scanner.next()) != null) {
                        localRows++;
                        lastRow = result.getRow();
                    }
                }
                } finally {
                    scanner.close();
                }
                // localRows is counted only on skipped pages, so an empty earlier page stops the
                // loop and an empty list is returned; on the last page the loop ends anyway.
                if (localRows == 0) break;
            }
        } catch (Exception e) {
            // Any failure, IOException included, is rethrown as a plain Exception whose message
            // carries the original message text.
            throw new Exception("hbase scan failed!" + e.getMessage());
        } finally {
            closeTable(table);
        }

        return rtnList;
    }

    /**
     * 对表增加列族 插入值
     *
     * @param put       Put对象
     * @param colfamily 列族
     * @param colume    列
     * @param value     值
     * @throws IOException
     */
    public static void setPut(Put put, String colfamily, String colume, String value) throws IOException {
        // Bytes.toBytes encodes each string as UTF-8; the cell is only staged in the caller's Put
        // until that Put is sent to a table.
        put.addColumn(Bytes.toBytes(colfamily), Bytes.toBytes(colume), Bytes.toBytes(value));
    }


    /**
     * 关闭table
     *
     * @param table
     */
    public static void closeTable(Table table) {
        // Null-safe; a close error is printed and swallowed, so calling this from a finally block
        // never throws.
        if (table != null) {
            try {
                table.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 参数格式化为properties
     *
     * @param configProps
     * @return
     */
    public static Properties getProperties(String configProps) {
        // Expects one key=value per line, split at the first "=", e.g. "a=b=c" gives key "a" and
        // value "b=c"; blank input returns empty Properties.
        Properties props = new Properties();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(configProps)) {
            // Splitting on newline alone leaves a trailing \r on CRLF lines, which the trim below
            // removes.
            String[] propsArray = org.apache.commons.lang3.StringUtils.split(configProps, "\n");
            for (String prop : propsArray) {
                // trim applies to the whole line only, so "k = v" gives key "k " and value " v".
                String item = prop.trim();
                int spos = item.indexOf("=");
                // 跳过不含"="的行
                if (spos < 0) {
                    // Lines without "=" are skipped rather than treated as keys with empty values.
                    continue;
                }
                String key = item.substring(0, spos);
                String value = item.substring(spos + 1, item.length());
                if (key.equals("java.security.auth.login.config") && org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
                    // A non-blank JAAS config path is set as a process-wide system property
                    // instead of being stored; a blank value falls through and is kept in props.
                    System.setProperty("java.security.auth.login.config", value);
                } else {
                    props.put(key, value);
                }
            }
        }
        return props;
    }


}
