/*
 * Entry servlet that removes the deployment prefix from each request URI and hands the remaining
 * path to an ActionDispatcher. GET, POST, PUT and DELETE all take the same path through doGet.
 * When async.supported is exactly "true", the request is put into async mode and a new
 * ActionDispatcher is queued on a class-wide scheduled pool that the static block builds once.
 * Otherwise a new dispatcher runs the request on the calling thread. All settings are read once at
 * class load, so changing them takes a restart.
 */
package cn.dornetec.springboot.init;

import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.dispatcher.ActionDispatcher;
import cn.dornetec.springboot.config.SpringbootWebMvcConfig;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * @description RESTCloud专用servlet，根据URL地址类型，分发服务映射或者资源请求
 */
public class DorneTecServlet extends HttpServlet{
	
	private static final long serialVersionUID = 1L;
	private String prefixPath = SpringbootWebMvcConfig.getRootPath();//前缀路径串
	public static String asyncsupported = ConfigUtil.getLocalConfig("async.supported", "false");//是否开启异步处理
	public static String asyncThreadNum = ConfigUtil.getLocalConfig("async.thread.maxnum","100");//异步线程最大数量
	public static String asyncTimeOut = ConfigUtil.getLocalConfig("async.thread.timeout","300000");//异步处理超时时间 毫秒
	private static ScheduledThreadPoolExecutor  scheduledThreadPoolExecutor=null;
	private static String webappsProjectName = ConfigUtil.getLocalConfig("webapps.project.name", "");//在tomcat发布的项目名
	
	static{
		// A non-numeric async.thread.maxnum makes parseInt throw here, which fails class
		// initialization. The value sets the pool's core thread count.
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(Integer.parseInt(asyncThreadNum));
	}
	/**
	 * @description 动作和资源请求分发调用
	 * @return
	 */
	private ActionDispatcher getActionDispatcher() {
		return new ActionDispatcher();
	}
	public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
		return scheduledThreadPoolExecutor;
	}
	@Override
	protected void doGet(final HttpServletRequest request,final HttpServletResponse response)
			throws ServletException, IOException {
		String requestUrl = this.getRequestUrl(request);
        // The comparison is case-sensitive, so only the lowercase string enables async mode.
        if(asyncsupported.equals("true")) {
            AsyncContext asyncContext = request.startAsync(request,response);
            // The timeout is in milliseconds. A non-numeric async.thread.timeout throws
            // NumberFormatException on every async request.
            asyncContext.setTimeout(Integer.parseInt(asyncTimeOut));
            getScheduledThreadPoolExecutor().execute(new ActionDispatcher(asyncContext,requestUrl));
        }else {
        	this.getActionDispatcher().execute(request, response, false, requestUrl, "", null);
        }
	}
	
	@Override
	protected void doPost(final HttpServletRequest request,final HttpServletResponse response)
			throws ServletException, IOException {
		this.doGet(request, response);
	}
	@Override
	protected void doDelete(final HttpServletRequest request,final HttpServletResponse response)
			throws ServletException, IOException {
		this.doGet(request, response);
	}
	@Override
	protected void doPut(final HttpServletRequest request,final HttpServletResponse response)
			throws ServletException, IOException {
		this.doGet(request, response);
	}
	
	/**
	 * 方法用途: 返回请求地址<br>
	 * @param request
	 * @return
	 */
	public String getRequestUrl(HttpServletRequest request){
		// Doubled slashes are collapsed first. For example, "/api//user/list" becomes
		// "/api/user/list", and with a root path of "/api" the substring step then yields
		// "/user/list".
		String url = request.getRequestURI().replace("//", "/");
		if(StringUtils.isBlank(webappsProjectName)){
			// Only the prefix length is used, not its content, so the URI is assumed to start with
			// the prefix. A URI shorter than the prefix throws StringIndexOutOfBoundsException.
			url = url.substring(prefixPath.length(),url.length());
		}else{
			url = url.substring(webappsProjectName.length(),url.length());
		}
		return url;
	}
	protected static String getWebappsProjectName() {
		return webappsProjectName;
	}

}
