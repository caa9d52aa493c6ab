/*
 * Runs one reflective call on a business object inside a Hystrix command, so that failed views
 * count toward the circuit breaker. run() turns a DocAndView whose code is not 200 into a thrown
 * exception. Hystrix records that exception as a failure and calls getFallback(). getFallback()
 * tries a fallBack method on the same object and otherwise builds a 500 error view.
 * ClientHystrixUtil.execute builds and runs each instance once.
 */
package cn.dornetec.framework.client.hystrix;

import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务端Hystrix熔断器,Hystrix支持Command Key进行分组，这样，Hystrix会自动统计相同CommandKey下的健康度情况并进行熔断处理
 */
public class ClientHystrixHttpCommand extends HystrixCommand<Object> {
    //业务类
    private Object beanObj;
    //调用的方法名
    private String methodName;
    //调用参数
    private Object[] params;

    public ClientHystrixHttpCommand(Setter setter, Object beanObj, String methodName, Object[] params) {
        super(setter);
        this.beanObj = beanObj;
        this.methodName = methodName;
        this.params = params;
    }

    /*
     * 调用业务类的方法，返回结果为DocAndView且响应码非200时抛出异常，计为故障。
     * */
    @Override
    protected Object run() throws Exception, HystrixRuntimeException {
        Object obj = BeanEngine.call(beanObj, methodName, params);
        if (obj instanceof DocAndView) {
            DocAndView dv = (DocAndView) obj;
            // Results that are not a DocAndView are returned as they are, so only views can trip
            // the breaker.
            if (dv.getResponseCode() != 200) {
                //响应码非200则抛出异常，使其计入熔断器故障统计
                if (dv.toString().indexOf("connect timed out") != -1) {
                    throw new HystrixTimeoutException();
                } else {
                    throw new Exception(dv.toString());
                }
            }
        }
        return obj;
    }

    @Override
    protected Object getFallback() {
        //业务类定义了fallBack方法时，通过反射调用
        List<Method> methods = BeanUtil.getAllMethods(beanObj);
        for (Method method : methods) {
            if (method.getName().equalsIgnoreCase("fallBack")) {
                try {
                    // The execution exception is the only argument. If this call throws, the trace
                    // is printed and the loop goes on. When no call succeeds, the error view below
                    // is returned.
                    return BeanEngine.call(beanObj, "fallBack", getExecutionException());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        DocAndView dv = null;
        if (this.getExecutionException() != null) {
            String msg = this.getExecutionException().getMessage();
            if (StringUtils.isNotBlank(msg)) {
                dv = ViewUtil.getErrorView(msg);
            }
        }
        if (dv == null) {
            dv = ViewUtil.getErrorView("服务异常或不可用,已由熔断器进行处理,可稍后再试");
        }
        // This replaces whatever code getErrorView set, so this path always reports 500.
        dv.setResponseCode(500);
        return dv;
    }
}
