/*
 * Supplies the total row count that paged statistics need before fetching a page.
 */
package cn.dornetec.etl.process.monitor.service;

public interface IAggreagePage<T> {

  int getTotalCount(T t) throws Exception;
}
