package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

/**
 * Flows of file nodes in a straight line, on files in a folder of each test.
 */
public abstract class ETLFileFlowTestBase extends ETLFlowTestBase {

	@TempDir
	protected Path dir;

	/** start -> T1 -> ... -> Tn -> end (Ti of the i-th node type), run */
	protected JSONObject runLine(String processId, String... nodeTypes) {
		String[] nodes = new String[nodeTypes.length + 2];
		String[] links = new String[nodeTypes.length + 1];
		nodes[0] = "E1:start";
		nodes[nodes.length - 1] = "E2:end";
		for (int i = 0; i <= nodeTypes.length; i++) {
			if (i < nodeTypes.length) {
				nodes[i + 1] = "T" + (i + 1) + ":" + nodeTypes[i];
			}
			links[i] = "R" + (i + 1) + ":" + (i == 0 ? "E1" : "T" + i) + ":" + (i == nodeTypes.length ? "E2" : "T" + (i + 1));
		}
		assertTrue(saveModel(processId, model(nodes, links)).getBooleanValue("state"));
		return run(processId);
	}

	protected String path(String name) {
		return dir.resolve(name).toString();
	}

	protected String write(String name, String content) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	protected String read(String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	/** a node writing the flow's rows as text, without header, to out/<fileName> */
	protected void txtWrite(String processId, String nodeId, String fileName, String... colIds) {
		node(processId, nodeId, "txtFileWriteNode", "dataType", "txt", "outputHeader", "0", "filePath", path("out"), "fileName", fileName,
				"tableColumns", columns(colIds));
	}
}
