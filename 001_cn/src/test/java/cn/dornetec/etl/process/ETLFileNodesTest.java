/*
 * Each test writes its input files into the JUnit temporary folder, saves the nodes' properties,
 * then draws and runs a straight flow with runLine, checking resultCode 1 and the files or table
 * the flow leaves. Nodes hand files on by name: a fileVariableId set by one node is read as
 * prevNodeReadFileId by a later one, or a readFileNodeId names the node whose list is used.
 * txtWrite puts rows out as plain text without a header, and the last test expects resultCode 0
 * and a message starting with the failing node's id.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.coreservice.attachment.AttachmentRestTest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

/**
 * The local file nodes, each in a flow that /rest/etl/process/run runs, on files made here.
 */
class ETLFileNodesTest extends ETLFileFlowTestBase {

	@Test
	void txtFileIsReadAndWritten() throws Exception {
		// The quoted "x,y" is one CSV field; it is written back unquoted, so the second output
		// line reads 1,x,y.
		write("in/a.csv", "id,name\n1,\"x,y\"\n2,b");
		String processId = newProcess("txt");
		node(processId, "T1", "txtFileReadNode", "readType", "1", "filePath", path("in"), "fileName", "a.csv");
		// Unlike txtWrite, this node leaves outputHeader unset, so the header line id,name is
		// written too.
		node(processId, "T2", "txtFileWriteNode", "dataType", "txt", "filePath", path("out"), "fileName", "b.csv", "tableColumns",
				columns("id", "name"));
		JSONObject result = runLine(processId, "txtFileReadNode", "txtFileWriteNode");
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		assertEquals("id,name\n1,x,y\n2,b", read("out/b.csv"));
	}

	@Test
	void bigTxtFileIsReadPageByPage() throws Exception {
		sql(pg(), "drop table if exists etl_big", "create table etl_big(id int primary key, name varchar(20))");
		// The five lines are split on | into id and name and read two at a time, in pages of 2, 2
		// and 1, and every page must reach PostgreSQL.
		write("big.txt", "1|a\n2|b\n3|c\n4|d\n5|e\n");
		dataSources();
		String processId = newProcess("bigtxt");
		node(processId, "T1", "readBigTxtFileNode", "readType", "1", "fileName", path("big.txt"), "separator", "|", "pageSize", "2",
				"tableColumns", columns("id", "name"));
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_big", "writeType", "2", "tableColumns", columns("id*", "name"));
		JSONObject result = runLine(processId, "readBigTxtFileNode", "jdbcWriteNode");
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		// The count 5 followed by the names joined in id order gives 5abcde.
		try (ResultSet rs = pg().createStatement().executeQuery("select count(*), string_agg(name, '' order by id) from etl_big")) {
			rs.next();
			assertEquals("5abcde", rs.getInt(1) + rs.getString(2));
		}
	}

	@Test
	void excelIsWrittenAndReadBack() throws Exception {
		// the first row's name is a blank cell of the workbook
		write("in/a.csv", "id,name\n1,\n2,b");
		Files.createDirectories(dir.resolve("xls"));
		String processId = newProcess("excel");
		node(processId, "T1", "txtFileReadNode", "readType", "1", "filePath", path("in"), "fileName", "a.csv");
		// fileVariableId xlsFiles names the written workbook so that T3, with readType 5, reads it
		// back from that variable.
		node(processId, "T2", "excelWriteNode", "filePath", path("xls"), "fileName", "a.xlsx", "fileVariableId", "xlsFiles", "tableColumns",
				columns("id", "name"));
		node(processId, "T3", "excelReadNode", "readType", "5", "prevNodeReadFileId", "xlsFiles", "headerFromType", "1");
		txtWrite(processId, "T4", "c.csv", "id", "name");
		JSONObject result = runLine(processId, "txtFileReadNode", "excelWriteNode", "excelReadNode", "txtFileWriteNode");
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		assertTrue(new File(path("xls/a.xlsx")).length() > 0);
		// The blank name of the first row comes back as an empty field, so that line is 1 with
		// nothing after the comma.
		assertEquals("1,\n2,b", read("out/c.csv"));
	}

	@Test
	void dbfFileIsRead() throws Exception {
		// CODE is text of up to 10 characters, and AMOUNT is numeric of width 8 with 2 decimals,
		// which keeps 1.50 and 20.25 as written.
		DBFField code = new DBFField("CODE", DBFDataType.CHARACTER, 10);
		DBFField amount = new DBFField("AMOUNT", DBFDataType.NUMERIC, 8, 2);
		Files.createDirectories(dir.resolve("dbf"));
		// Closing the writer in the try block finishes the file before the flow reads it.
		try (DBFWriter writer = new DBFWriter(new FileOutputStream(path("dbf/a.dbf")), StandardCharsets.UTF_8)) {
			writer.setFields(new DBFField[] { code, amount });
			writer.addRecord(new Object[] { "A1", new BigDecimal("1.50") });
			writer.addRecord(new Object[] { "B2", new BigDecimal("20.25") });
		}
		String processId = newProcess("dbf");
		node(processId, "T1", "dbfFileReadNode", "readType", "1", "filePath", path("dbf"), "fileName", "a.dbf", "headerFromType", "1");
		txtWrite(processId, "T2", "d.csv", "CODE", "AMOUNT");
		JSONObject result = runLine(processId, "dbfFileReadNode", "txtFileWriteNode");
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		// The amounts keep both decimals, so the first row is A1,1.50.
		assertEquals("A1,1.50\nB2,20.25", read("out/d.csv"));

		// the designer's column analysis of an uploaded DBF file: names and types from its first record
		String fileId = JSON.parseArray(AttachmentRestTest.upload("/rest/base/files/attachment/upload", "a.dbf",
				Files.readAllBytes(dir.resolve("dbf/a.dbf")), login(), "appId", "etl")).getJSONObject(0).getString("id");
		HttpHeaders headers = new HttpHeaders();
		headers.set("identitytoken", login());
		// The head url gets the uploaded attachment's id as fileList, with the identitytoken
		// header set by hand, and its answer is parsed as a JSON array of columns.
		JSONArray head = JSON.parseArray(rest.postForObject("/rest/etl/process/dbffilereadnode/head", new HttpEntity<Object>(form("fileList", fileId),
				headers), String.class));
		assertEquals("CODE varchar AMOUNT decimal", head.getJSONObject(0).getString("colId") + " " + head.getJSONObject(0).getString("colType") + " "
				+ head.getJSONObject(1).getString("colId") + " " + head.getJSONObject(1).getString("colType"));
	}

	/** readType 5: the rows of every file of an earlier node's list */
	@Test
	void dbfFilesOfAnEarlierNodesListAreAllRead() throws Exception {
		DBFField code = new DBFField("CODE", DBFDataType.CHARACTER, 10);
		Files.createDirectories(dir.resolve("dbfs"));
		for (String name : new String[] { "A", "B" }) {
			try (DBFWriter writer = new DBFWriter(new FileOutputStream(path("dbfs/" + name + ".dbf")), StandardCharsets.UTF_8)) {
				writer.setFields(new DBFField[] { code });
				writer.addRecord(new Object[] { name });
			}
		}
		String processId = newProcess("dbflist");
		// readType 3 lists the folder's dbf files into the variable dbfFiles, and T2 with readType
		// 5 reads the rows of each file in that list.
		node(processId, "T1", "readFilePathNode", "readType", "3", "filePath", path("dbfs"), "fileExtension", "dbf", "fileVariableId", "dbfFiles");
		node(processId, "T2", "dbfFileReadNode", "readType", "5", "prevNodeReadFileId", "dbfFiles", "headerFromType", "1");
		txtWrite(processId, "T3", "e.csv", "CODE");
		JSONObject result = runLine(processId, "readFilePathNode", "dbfFileReadNode", "txtFileWriteNode");
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		String out = read("out/e.csv");
		// The order of the folder listing is not fixed, so both orders of the two rows are
		// accepted.
		assertTrue(out.equals("A\nB") || out.equals("B\nA"), out);
	}

	@Test
	void folderPathsAreReadAndTheFilesMoved() throws Exception {
		write("in/a.txt", "a");
		write("in/sub/b.txt", "b");
		write("in/c.log", "c");
		String processId = newProcess("paths");
		// Only .txt files are listed, in/sub/b.txt in the subfolder included, while c.log is left
		// out.
		node(processId, "T1", "readFilePathNode", "readType", "3", "filePath", path("in"), "fileExtension", "txt");
		// actionFlag 0 moves the files: a.txt is gone from in afterwards, and the moved files land
		// flat in moved, b.txt without its sub folder.
		node(processId, "T2", "moveFileNode", "actionFlag", "0", "fileSourceType", "0", "readFileNodeId", "T1", "targetFilePath", path("moved"));
		JSONObject result = runLine(processId, "readFilePathNode", "moveFileNode");
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		assertEquals("a b", read("moved/a.txt") + " " + read("moved/b.txt"));
		assertFalse(new File(path("in/a.txt")).exists());
		assertTrue(new File(path("in/c.log")).exists());
	}

	@Test
	void filesAreZippedAndUnzipped() throws Exception {
		write("src/a.txt", "a");
		write("src/b.txt", "bb");
		write("src/sub/c.txt", "c");
		Files.createDirectories(dir.resolve("zip"));
		String processId = newProcess("zip");
		// zipFileFrom 0 zips the folder src and names the archive in zipFiles, and T2 with
		// zipFileFrom 1 takes the archive from that variable.
		node(processId, "T1", "zipFileNode", "zipFileFrom", "0", "sourceFilePath", path("src"), "targetFilePath", path("zip/all.zip"),
				"fileVariableId", "zipFiles");
		node(processId, "T2", "unZipFileNode", "zipFileFrom", "1", "prevNodeReadFileId", "zipFiles", "targetFilePath", path("unzipped"),
				"fileVariableId", "unzipFiles");
		JSONObject result = runLine(processId, "zipFileNode", "unZipFileNode");
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		// The sub folder keeps its path inside the archive, so c.txt comes back under
		// unzipped/sub.
		assertEquals("a bb c", read("unzipped/a.txt") + " " + read("unzipped/b.txt") + " " + read("unzipped/sub/c.txt"));
	}

	@Test
	void aMonitoredFolderWaitsForNewFiles() throws Exception {
		Files.createDirectories(dir.resolve("watch"));
		String processId = newProcess("monitor");
		// T1 watches the folder for csv files with a sleep of 100, and the flow only finishes once
		// such a file has appeared and T2 has moved it.
		node(processId, "T1", "monitorFileNode", "monitorFilePath", path("watch"), "sleep", "100", "fileExtension", "csv");
		node(processId, "T2", "moveFileNode", "actionFlag", "0", "fileSourceType", "0", "readFileNodeId", "T1", "targetFilePath", path("done"));
		// After one second the thread writes a .tmp file and then the .csv file, so the node must
		// pass over the wrong extension; x.tmp is still in watch at the end.
		Thread dropper = new Thread(() -> {
			try {
				Thread.sleep(1000);
				write("watch/x.tmp", "ignored");
				write("watch/new.csv", "new");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		dropper.start();
		JSONObject result = runLine(processId, "monitorFileNode", "moveFileNode");
		// join waits for the thread to finish before the checks read the folders.
		dropper.join();
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		assertEquals("new", read("done/new.csv"));
		assertTrue(new File(path("watch/x.tmp")).exists());
	}

	/** a missing file stops the flow with the reading node's failed assertion */
	@Test
	void missingFilesGiveTheNodesErrorResult() throws Exception {
		String processId = newProcess("missing");
		// The folder none does not exist, and assertAction 1 stops the flow at T1, so T2 never
		// writes never.csv.
		node(processId, "T1", "txtFileReadNode", "readType", "1", "filePath", path("none"), "fileName", "a.csv", "assertAction", "1");
		txtWrite(processId, "T2", "never.csv", "id");
		JSONObject result = runLine(processId, "txtFileReadNode", "txtFileWriteNode");
		assertEquals(0, result.getIntValue("resultCode"), result.toJSONString());
		assertTrue(result.getString("msg").startsWith("T1:"), result.toJSONString());
		assertFalse(new File(path("out/never.csv")).exists());

		processId = newProcess("missingzip");
		// A missing archive gives the same failed result, here in a flow with a single node.
		node(processId, "T1", "unZipFileNode", "zipFileFrom", "0", "sourceFilePath", path("none.zip"), "targetFilePath", path("unzipped"),
				"exceptionAssert", "0", "assertAction", "1");
		result = runLine(processId, "unZipFileNode");
		assertEquals(0, result.getIntValue("resultCode"), result.toJSONString());
	}
}
