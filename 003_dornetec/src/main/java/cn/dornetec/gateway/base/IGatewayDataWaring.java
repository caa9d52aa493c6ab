package cn.dornetec.gateway.base;

import org.bson.Document;

/**
 * 远程调用报警代码
 * 
 *
 */
public interface IGatewayDataWaring {
	/**
	 * 接口调用报警代码
	 * @param view
	 * @param executeParams 执行参数
	 * @return 返回0代表处理了负责要是返回大于0的数字则代表已经有人处理不再重复处理
	 * @throws Exception
	 */
	public int run(Document view,Document executeParams) throws Exception;
}
