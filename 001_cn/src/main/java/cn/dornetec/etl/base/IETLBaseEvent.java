/*
 * Callback run with the engine, input and node documents, a status and a message; it returns a
 * string.
 */
package cn.dornetec.etl.base;

import org.bson.Document;

public interface IETLBaseEvent {
    String execute(IETLBaseProcessEngine etlBaseProcessEngine,Document indoc,Document nodeDoc,String status,String msg) throws Exception;
}
