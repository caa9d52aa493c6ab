package com.huawei.it.eip.ump.common.util;

/**
 * Clock abstraction so callers read time, sleep and wait through one interface.
 */
public interface Time {

  long milliseconds();

  long nanoseconds();

  void sleep(long ms);

  /**
   * Wait using the monitor on a given object
   *
   * @param obj the object to wait on
   * @param timeoutMs the maximum time to wait
   * @throws InterruptedException If the thread is interrupted while waiting
   */
  void waitOn(Object obj, long timeoutMs) throws InterruptedException;

}
