package cn.dornetec.framework.core.base;

/**
 * 消息监听器收到消息时调用的服务
 */
public interface IMessageReceived {

	/**
	 * @param messageBody 消息内容
	 * @param defaultParams 监听器配置的缺省参数
	 * @return 处理结果
	 */
	String receive(String messageBody, String defaultParams);
}
