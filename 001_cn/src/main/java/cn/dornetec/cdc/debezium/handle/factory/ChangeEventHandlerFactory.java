/*
 * Resolves a database type name to the Spring-managed change-event handler bean for that database.
 */
package cn.dornetec.cdc.debezium.handle.factory;

import cn.dornetec.cdc.debezium.handle.AbstractChangeEventHandler;
import cn.dornetec.cdc.debezium.handle.ChangeEventMssqlHandler;
import cn.dornetec.cdc.debezium.handle.ChangeEventMysqlHandler;
import cn.dornetec.cdc.debezium.handle.ChangeEventOracleHandler;
import cn.dornetec.cdc.debezium.handle.ChangeEventPgHandler;
import cn.dornetec.springboot.init.SpringbootUtil;

import org.springframework.stereotype.Service;

@Service
public class ChangeEventHandlerFactory {

    /**
     * Names match ignoring case, so "MySQL" and "mysql" both give the MySQL handler. Null, or any
     * other name such as "mongodb", throws because no branch covers it.
     */
    public AbstractChangeEventHandler switchEventHandler(String dbType) throws Exception {
        if ("mysql".equalsIgnoreCase(dbType)) {
            return SpringbootUtil.getBean(ChangeEventMysqlHandler.class);
        } else if ("postgresql".equalsIgnoreCase(dbType)) {
            return SpringbootUtil.getBean(ChangeEventPgHandler.class);
        } else if ("sqlserver".equalsIgnoreCase(dbType)) {
            return SpringbootUtil.getBean(ChangeEventMssqlHandler.class);
        } else if ("oracle".equalsIgnoreCase(dbType)) {
            return SpringbootUtil.getBean(ChangeEventOracleHandler.class);
        } else {
            throw new Exception("未正确实例化处理器");
        }

    }
}
