/*
 * Declares no members, superclass or Spring stereotype, so it handles nothing.
 */
package cn.dornetec.cdc.debezium.handle;

public class ChangeEventMongoHandler {
}
