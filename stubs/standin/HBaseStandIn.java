/*
 * Keeps every table in one static in-memory map that all connections share, and answers Admin,
 * TableBuilder, Table and ResultScanner calls through dynamic proxies that dispatch on the method
 * name; methods not handled return null.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for an HBase server (no mini cluster starts here beside the build's HBase client): an
 * in-memory store behind the client's own Connection, chosen by the client setting
 * hbase.client.connection.impl=standin.HBaseStandIn (in an hbase-site.xml on the classpath). It does
 * what the ETL HBase nodes and HbaseUtil call: the Admin's createTable, tableExists and
 * listTableNames, and a Table's put, get and getScanner (start and stop rows, PageFilter,
 * FirstKeyOnlyFilter). Every connection of the JVM shares the one store.
 */
public class HBaseStandIn implements Connection {

	/** table -> row -> "family:qualifier" -> cell */
	private static final Map<TableName, NavigableMap<String, NavigableMap<String, Cell>>> tables = new ConcurrentHashMap<>();

	private final Configuration conf;
	private boolean closed;

	public HBaseStandIn(Configuration conf, ExecutorService pool, User user) {
		this.conf = conf;
	}

	@Override
	public Admin getAdmin() {
		return proxy(Admin.class, (method, args) -> {
			switch (method) {
			case "createTable":
				// An existing table is kept as it is with no error, unlike HBase, whose
				// createTable throws TableExistsException.
				tables.putIfAbsent(((TableDescriptor) args[0]).getTableName(), new ConcurrentSkipListMap<>());
				return null;
			case "tableExists":
				return tables.containsKey((TableName) args[0]);
			case "listTableNames":
				return tables.keySet().toArray(new TableName[0]);
			default:
				return null;
			}
		});
	}

	@Override
	public TableBuilder getTableBuilder(TableName tableName, ExecutorService pool) {
		return proxy(TableBuilder.class, (method, args) -> method.equals("build") ? table(tableName) : null);
	}

	private Table table(TableName tableName) {
		return proxy(Table.class, (method, args) -> {
			NavigableMap<String, NavigableMap<String, Cell>> rows = tables.get(tableName);
			if (rows == null) {
				throw new IOException("table " + tableName + " does not exist");
			}
			switch (method) {
			case "put":
				for (Object put : args[0] instanceof List ? (List<?>) args[0] : List.of(args[0])) {
					for (List<Cell> cells : ((Put) put).getFamilyCellMap().values()) {
						for (Cell cell : cells) {
							rows.computeIfAbsent(Bytes.toString(CellUtil.cloneRow(cell)), row -> new ConcurrentSkipListMap<>()).put(
									Bytes.toString(CellUtil.cloneFamily(cell)) + ":" + Bytes.toString(CellUtil.cloneQualifier(cell)),
									new KeyValue(CellUtil.cloneRow(cell), CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell), cell.getTimestamp(),
											CellUtil.cloneValue(cell)));
						}
					}
				}
				return null;
			case "get":
				// The Get's family and column limits are ignored and the whole row comes back,
				// unlike HBase, which returns only the requested columns.
				NavigableMap<String, Cell> row = rows.get(Bytes.toString(((Get) args[0]).getRow()));
				return Result.create(row == null ? new ArrayList<Cell>() : new ArrayList<Cell>(row.values()));
			case "getScanner":
				return scanner(rows, (Scan) args[0]);
			default:
				return null;
			}
		});
	}

	private static ResultScanner scanner(NavigableMap<String, NavigableMap<String, Cell>> rows, Scan scan) {
		long limit = Long.MAX_VALUE;
		boolean firstKeyOnly = false;
		List<Filter> filters = scan.getFilter() instanceof FilterList ? ((FilterList) scan.getFilter()).getFilters() : new ArrayList<Filter>();
		if (scan.getFilter() != null && filters.isEmpty()) {
			filters.add(scan.getFilter());
		}
		// Filters other than PageFilter and FirstKeyOnlyFilter are ignored here, unlike HBase,
		// which applies every filter of the scan.
		for (Filter filter : filters) {
			limit = filter instanceof PageFilter ? ((PageFilter) filter).getPageSize() : limit;
			firstKeyOnly |= filter instanceof FirstKeyOnlyFilter;
		}
		String start = Bytes.toString(scan.getStartRow());
		String stop = Bytes.toString(scan.getStopRow());
		List<Result> results = new ArrayList<Result>();
		for (NavigableMap<String, Cell> row : (stop.isEmpty() ? rows.tailMap(start, true) : rows.subMap(start, true, stop, false)).values()) {
			if (results.size() < limit) {
				List<Cell> cells = new ArrayList<Cell>(row.values());
				results.add(Result.create(firstKeyOnly ? cells.subList(0, 1) : cells));
			}
		}
		Iterator<Result> it = results.iterator();
		return proxy(ResultScanner.class, (method, args) -> method.equals("iterator") ? it : method.equals("next") && it.hasNext() ? it.next() : null);
	}

	private interface Call {
		Object call(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Call call) {
		return (T) Proxy.newProxyInstance(HBaseStandIn.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("toString") ? type.getSimpleName() : call.call(method.getName(), args));
	}

	@Override
	public Configuration getConfiguration() {
		return conf;
	}

	/**
	 * Throws, unlike HBase, which returns a buffered mutator for the table.
	 */
	@Override
	public BufferedMutator getBufferedMutator(TableName tableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BufferedMutator getBufferedMutator(BufferedMutatorParams params) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RegionLocator getRegionLocator(TableName tableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearRegionLocationCache() {
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void abort(String why, Throwable e) {
		closed = true;
	}

	@Override
	public boolean isAborted() {
		return closed;
	}
}
