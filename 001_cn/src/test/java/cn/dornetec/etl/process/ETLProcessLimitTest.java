package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Without an SN no licensed process number is known, so the designer's default of 20 processes holds: the
 * model of a process is saved while there are 20, and refused once there are 21.
 */
class ETLProcessLimitTest extends ETLFlowTestBase {

	@Test
	void withoutAnSnTheModelIsRefusedOnceThereAreMoreThan20Processes() {
		String model = model(new String[] { "E1:start", "E2:end" }, "R1:E1:E2");
		String processId = null;
		while (mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessModelConfig").countDocuments() < 20) {
			processId = newProcess("limit");
		}
		assertTrue(saveModel(processId, model).getBooleanValue("state"));
		String process21 = newProcess("limit21");
		assertEquals("保存失败,因为已超过最大可用流程数!", saveModel(process21, model).getString("msg"));
		assertEquals("0", get("/rest/etl/process/list", login()).getBody().getString("customArgs"));
	}
}
