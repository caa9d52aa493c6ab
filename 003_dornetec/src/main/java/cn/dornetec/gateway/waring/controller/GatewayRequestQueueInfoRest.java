/*
 * Streams live gateway traffic figures as server-sent events, reading the request queue held by
 * the shared API request cache. Both endpoints take over the servlet response and write one
 * "data:" frame per second for 120 rounds, about two minutes. They then close the writer and
 * return a blank view. Each round copies the queue and walks it from its last entry backwards, so
 * entries at the end are treated as the newest. One endpoint reduces the recent window to a count,
 * an average response time and the overall access total; the other sends up to 60 raw entries.
 */
package cn.dornetec.gateway.waring.controller;

import cn.dornetec.framework.analysis.apiqueue.IAPIRequestInfoQueueCache;
import cn.dornetec.framework.analysis.apiqueue.impl.APIRequestInfoQueueCacheImpl;
import cn.dornetec.framework.analysis.service.UrlPerformanceAndAccessLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.LimitedLinkedList;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.bson.Document;

/**
 * 缓存及其他数据信息的获取
 * 
 *
 */
@BeanConfig(appId="core",beanId="GatewayRequestQueueInfoRest", beanName = "网关当前状态信息获取",beanType = "Controller",autowired = true,singleton = true,hotMode=true)
@RestConfig(url = "/rest/core/health")
public class GatewayRequestQueueInfoRest {
	/**
	 * Shared cache instance from getInstance; both streams only read it, once per round.
	 */
	private IAPIRequestInfoQueueCache apiRequestInfoQueueCache=APIRequestInfoQueueCacheImpl.getInstance();
	
	/**
	 * Each round counts entries whose requestTime (epoch milliseconds) is within the last 1005 ms,
	 * slightly longer than the one-second sleep between rounds.
	 */
	@SuppressWarnings({ "unchecked"})
	@RestConfig(configName = "获取当前的qps信息", method = "GET", url = "/qps")
	public  DocAndView getCurrentQps() throws Exception{
		int totalCount=0;
		long totalResponseTime=0;
		int max=0;
		// Reused across rounds; all three keys are overwritten before each frame is written.
		Document returndoc=new Document();
		HttpServletResponse response=AppContext.getResponse();
		PrintWriter writer=response.getWriter();
		response.setHeader("Content-Type","text/event-stream;charset=UTF-8");
		response.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		try{
			while(max<120)   
		    {  
				totalCount=0;
				totalResponseTime=0;
				LimitedLinkedList reqeustQueueList=apiRequestInfoQueueCache.getAllRequestQueue();
				if(reqeustQueueList!=null){
					// The loop indexes a copy, so entries the cache adds meanwhile do not affect
					// it.
					List<Object> queueCopyItemsList=reqeustQueueList.getCopyList();
					Date nowDate=DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), Calendar.MILLISECOND, -1005);
					long nowDataTime=nowDate.getTime();
					int maxNum=queueCopyItemsList.size();
					if(maxNum==0){
						totalCount=0;
					}
					// Stopping at the first entry older than the cutoff counts only the trailing
					// run of recent entries; one old entry placed after newer ones ends the count
					// early.
					for(int x=maxNum;x>0;x--){
						HashMap<String,Object> requestInfoMap=(HashMap<String, Object>) queueCopyItemsList.get(x-1);
						long requestTime=(long) requestInfoMap.get("requestTime");
						//只计算1秒之内的，超过之外，直接退出循环
						if(requestTime<nowDataTime){
							break;
						}
						totalResponseTime+=(long) requestInfoMap.get("responseTime");
						totalCount++;
					}
				}				
				returndoc.put("qps", totalCount);
				long avgTime=0;
				// Integer division: 4 requests totalling 210 ms give 52. With no requests avgTime
				// stays 0 and nothing is divided.
				if(totalCount>0&&totalResponseTime>0){
					avgTime=totalResponseTime/totalCount;
				}
				returndoc.put("responseTime", avgTime);
				returndoc.put("totalAccessNum", UrlPerformanceAndAccessLog.getTotalAccessNum().get("totalAccessNum"));
				// "data: <json>" plus a blank line is one event-stream record; flush sends it at
				// once.
				writer.print("data: " + JsonUtil.doc2Json(returndoc) + "\n\n");
				writer.flush();
				Thread.sleep(1000);
				max++;
		    }
		}catch (Exception e) {
			ExceptionUtil.log(e);
		}finally{
			writer.close();
		}
		return ViewUtil.getBlankView();	
	}
	
	/**
	 * 获取最新60个API的请求信息
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@RestConfig(configName = "获取最新30个API请求信息", method = "GET", url = "/requestinfo")
	public  DocAndView getAPIRequestInfo() throws Exception{
		// Same stream protocol as the qps endpoint, but each frame is a JSON array of at most 60
		// entries, newest first.
		int totalCount=0;
		int max=0;
		HttpServletResponse response=AppContext.getResponse();
		PrintWriter writer=response.getWriter();
		response.setHeader("Content-Type","text/event-stream;charset=UTF-8");
		response.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		try{
			while(max<120)   
		    {
				totalCount=0;
				List<Map<String,Object>> returnRequestList=new ArrayList<Map<String,Object>>();
				LimitedLinkedList reqeustQueueList=apiRequestInfoQueueCache.getAllRequestQueue();
				if(reqeustQueueList!=null){
					Date nowDate=DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), Calendar.MILLISECOND, -1005);
					long nowDataTime=nowDate.getTime();
					List<Object> queueCopyItemsList=reqeustQueueList.getCopyList();
					int maxNum=queueCopyItemsList.size();
					// totalCount is also the output position, so the newest entry gets id 0; a
					// queue of 25 yields ids 0 to 24, and a longer one stops at 59.
					for(int x=maxNum;x>0&&totalCount<60;totalCount++,x--){
						HashMap<String,Object> itemmap=new HashMap<String,Object>();
						HashMap<String,Object> requestInfoMap=(HashMap<String, Object>) queueCopyItemsList.get(x-1);
						itemmap.putAll(requestInfoMap);
						long requestTime=(long) requestInfoMap.get("requestTime");
						// Entries from the last 1005 ms get "new": true; older ones lack the key
						// rather than holding false.
						if(requestTime>=nowDataTime){
							itemmap.put("new", true);
						}
						// The raw millisecond value is used for the check above before being
						// replaced by a formatted date string.
						itemmap.put("requestTime",DateTimeUtil.long2dateString(requestTime, ""));
						itemmap.put("id", totalCount);
						returnRequestList.add(itemmap);
					}
				}				
				writer.print("data: " +  JsonUtil.getGson().toJson(returnRequestList) + "\n\n");
				writer.flush();  
				Thread.sleep(1000);  
				max++;
			}
		}catch (Exception e) {
			ExceptionUtil.log(e);
		}finally{
			writer.close();
		}
		return ViewUtil.getBlankView();
	}
}
