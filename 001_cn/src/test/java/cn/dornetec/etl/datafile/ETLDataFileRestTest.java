/*
 * Integration test of a monitored data file folder. It builds a flow that reads a text file and
 * writes it to out/got.csv, registers /inbox as the folder for that flow, and starts the monitor.
 * It then drops a CSV in, waits for the output, stops the monitor and deletes the folder. The
 * etl.file.basepath property places the service's folders under the test's temporary dir.
 */
package cn.dornetec.etl.datafile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.init.ETLInitConfig;
import cn.dornetec.etl.process.ETLFileFlowTestBase;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/**
 * A data file folder whose monitor, started as the program's start starts it, runs the folder's process for each
 * file dropped into it; the folder and its files through /rest/etl/datafile.
 */
class ETLDataFileRestTest extends ETLFileFlowTestBase {

	@Test
	void aFileDroppedIntoAMonitoredFolderRunsItsProcess() throws Exception {
		// Set before the folder is saved, so the saved filePath /inbox is created under this base,
		// in the admin user's subfolder files/admin/inbox.
		System.setProperty("etl.file.basepath", Files.createDirectories(dir.resolve("files")).toString());
		String processId = newProcess("datafile");
		// The reader gets no path or file name. The file it reads is the one dropped into the
		// monitored folder.
		node(processId, "T1", "txtFileReadNode", "readType", "4", "filePath", "", "fileName", "");
		txtWrite(processId, "T2", "got.csv", "id", "name");
		assertTrue(saveModel(processId, model(new String[] { "E1:start", "T1:txtFileReadNode", "T2:txtFileWriteNode", "E2:end" }, "R1:E1:T1",
				"R2:T1:T2", "R3:T2:E2")).getBooleanValue("state"));
		// state 1 saves the folder as enabled. applicationId app8 is the key the list calls filter
		// on.
		assertTrue(post("/rest/etl/datafile/save", form("filePath", "/inbox", "processId", processId, "interval", "100", "state", "1",
				"applicationId", "app8"), login()).getBody().getBooleanValue("state"));
		String inbox = path("files/admin/inbox");
		assertTrue(new File(inbox).isDirectory());

		// Started after the folder is saved; the listed status 1 then shows the folder is being
		// watched.
		ETLInitConfig.startDataFileMonitor();
		JSONObject folder = get("/rest/etl/datafile/list?applicationId=app8", login()).getBody().getJSONArray("rows").getJSONObject(0);
		assertEquals("1", folder.getString("status"));
		// Written outside the folder and moved in atomically, so the folder never holds a partly
		// written new.csv.
		Files.move(Files.write(dir.resolve("new.csv"), "id,name\n7,g".getBytes()), dir.resolve("files/admin/inbox/new.csv"),
				StandardCopyOption.ATOMIC_MOVE);
		// Polls up to 100 times at 100 ms, about ten seconds, until the written file appears.
		for (int i = 0; i < 100 && !new File(path("out/got.csv")).exists(); i++) {
			Thread.sleep(100);
		}
		// The output holds just the data row 7,g from the dropped file.
		assertEquals("7,g", read("out/got.csv"));
		// The folder's file list records the processed file by name under the folder's id.
		JSONObject files = get("/rest/etl/datafile/list/files?id=" + folder.getString("id"), login()).getBody();
		assertEquals("new.csv", files.getJSONArray("rows").getJSONObject(0).getString("fileName"));

		// Stopping the monitor switches the listed status from 1 to 0.
		assertTrue(post("/rest/etl/datafile/monitor/stop", form("id", folder.getString("id")), login()).getBody().getBooleanValue("state"));
		folder = get("/rest/etl/datafile/list?applicationId=app8", login()).getBody().getJSONArray("rows").getJSONObject(0);
		assertEquals("0", folder.getString("status"));

		// deleting the folder removes it from the disk with the files it still holds
		assertEquals(1, post("/rest/etl/datafile/delete", form("ids", folder.getString("id")), login()).getBody().getIntValue("number"));
		assertFalse(new File(inbox).exists());
	}
}
