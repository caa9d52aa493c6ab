package cn.dornetec.etl.common.service;

/***
 * @Description: ETL基础函数类
 *
 */

public class ETLBaseFunction {
}
