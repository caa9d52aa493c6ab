/*
 * Spring service bean for PostgreSQL events; it adds nothing to inherited conversion.
 */
package cn.dornetec.cdc.debezium.handle;

import org.springframework.stereotype.Service;

@Service
public class ChangeEventPgHandler extends AbstractChangeEventHandler {
}
