/*
 * Sends one downstream HTTP request through ClientUtil inside a Hystrix command, and sorts the
 * outcome for the circuit breaker. run() returns successful responses and throws a timeout when
 * the body reports a connect timeout. Other failures are thrown as HystrixBadRequestException,
 * which Hystrix neither counts nor answers with a fallback. getFallback() returns a synthetic 500
 * response with a small JSON error body.
 */
package cn.dornetec.framework.client.hystrix;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;

import com.alibaba.fastjson.JSON;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.exception.HystrixBadRequestException;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * 网关 Hystrix熔断器
 * 调用下级服务，连接超时时抛出异常计入熔断器的故障统计，达到统计阈值时由Hystrix进行熔断处理。
 */
public class GatewayHystrixHttpCommand extends HystrixCommand<ClientResponseEntry> {
    /**
     * getFallback() also reads this to copy the URL into the synthetic response.
     */
    private ClientRequestEntry clientRequestEntry;

    public GatewayHystrixHttpCommand(Setter setter, ClientRequestEntry clientRequestEntry) {
        super(setter);
        this.clientRequestEntry = clientRequestEntry;
    }

    @Override
    protected ClientResponseEntry run() throws Exception, HystrixRuntimeException {
        ClientResponseEntry responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
        //状态失败且响应码非200，则认为发生故障
        if (!responseEntry.getState() && responseEntry.getResponseCode() != 200) {
            //连接超时计入熔断器故障统计，其余错误以HystrixBadRequestException抛出
            if (responseEntry.getBody().equalsIgnoreCase("connect timed out")) {
                throw new HystrixTimeoutException();
            } else {
                // This exception reaches the caller of execute() as it is, so non-timeout
                // downstream errors never open the circuit.
                throw new HystrixBadRequestException(responseEntry.getBody());
            }
        }
        //需要关闭链接
        responseEntry.setBodyClosed(true);
        return responseEntry;
    }

    @Override
    protected ClientResponseEntry getFallback() {
        ClientResponseEntry responseEntry = new ClientResponseEntry();
        responseEntry.setResponseCode(500);
        responseEntry.setState(false);
        responseEntry.setRequestUrl(clientRequestEntry.getUrl());
        // A timeout thrown by run() carries no message, so it falls to the default text.
        if (this.getExecutionException() != null) {
            String msg = this.getExecutionException().getMessage();
            if (StringUtils.isNotBlank(msg)) {
                // The exception message is escaped and placed inside the msg field.
                responseEntry.setBody("{\"state\":false,\"msg\":"+JSON.toJSONString(msg)+"}");
            } else {
                responseEntry.setBody("{\"state\":false,\"msg\":\"服务异常或不可用,已由熔断器进行处理,可稍后再试\"}");
            }
        } else {
            responseEntry.setBody("{\"state\":false,\"msg\":\"服务异常或不可用,已由熔断器进行处理,可稍后再试\"}");
        }
        responseEntry.setResponseCode(500);
        responseEntry.setBodyClosed(true);
        return responseEntry;
    }
}
