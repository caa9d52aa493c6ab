/*
 * Debezium MySQL connector that uses DorneTecMySqlConnectorTask wherever the parent would use the
 * standard MySqlConnectorTask. Any other task class is returned unchanged.
 */
package io.debezium.connector.mysql;

import org.apache.kafka.connect.connector.Task;

public class DorneTecMySqlConnector extends MySqlConnector {
	@Override
	public Class<? extends Task> taskClass() {
    	Class<? extends Task> task=super.taskClass();
    	if(task==MySqlConnectorTask.class) {
    		return DorneTecMySqlConnectorTask.class;
    	}else {
    		return task;
    	}
    }
}
