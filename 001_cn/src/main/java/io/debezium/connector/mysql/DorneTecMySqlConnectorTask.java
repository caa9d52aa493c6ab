/*
 * MySQL connector task whose start delegates to the parent and returns the coordinator built from
 * the given configuration.
 */
package io.debezium.connector.mysql;

import io.debezium.config.Configuration;
import io.debezium.pipeline.ChangeEventSourceCoordinator;

public class DorneTecMySqlConnectorTask extends MySqlConnectorTask{
	@Override
	public ChangeEventSourceCoordinator start(Configuration config) {
		return super.start(config);
	}
}
