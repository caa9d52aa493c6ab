/*
 * Checked exception that carries only a text message, with no cause attached.
 */
package com.huawei.it.eip.ump.common.security;

public class EncryptorException extends Exception{
  public EncryptorException(String msg){
    super(msg);
  }

}
