/*
 * Picks the gateway route for a request path by testing the path against every cached route
 * pattern. getRouterConfigByUrl removes a route's optional extension suffix, splits the route's
 * pattern list on commas and calls matchUrl for each pattern. Each hit is stored as a clone that
 * records the pattern that matched. A single hit is returned directly, while several go to a
 * gray-release pass that asks each candidate's strategy bean whether this call should use it.
 * matchUrl supports literal segments, "*" for one segment and "**" for a run of segments, and
 * relies on two index helpers for the per-segment lookups.
 */
package cn.dornetec.gateway.dispatcher;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.gateway.base.IGrayReleaseStrategy;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;
import cn.dornetec.gateway.config.service.GatewayGrayReleaseConfigCacheMgr;
import cn.dornetec.gateway.config.service.GatewayRouterConfigCacheMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 路由URL匹配
 * @filename GetewayRouterMatchUrlHandler.java
 */
public class GetewayRouterMatchUrlHandler{
    
    /**
     * Runs the matcher on one sample: path segments [rest, workflow, demo, delete] against rule
     * segments [**, workflow, demo, delete]. The "**" takes "rest" and the three literals take the
     * rest of the path, so this prints true.
     */
    public static void main(String[] args){
        String url="/rest/workflow/demo/delete";
        String ruleUrl="/**/workflow/demo/delete";
        System.out.println(GetewayRouterMatchUrlHandler.matchUrl(url, ruleUrl));
    }
    /**
     * 根据URL，找到对应的路由配置
     * @param url
     * @return
     * @throws Exception
     */
    public static P_GatewayRouterConfig getRouterConfigByUrl(HttpServletRequest request,String url) throws Exception {
        // Hits are gathered from every route before one is chosen, so overlapping patterns lead to
        // the gray-release pass instead of first-match-wins.
        List<P_GatewayRouterConfig> resultRouterConfigs = new ArrayList<P_GatewayRouterConfig>();
        // 读取缓存中的所有路由
        List<P_GatewayRouterConfig> tmpRouterConfigs = GatewayRouterConfigCacheMgr.getAllRouterConfigFromCache();
        
        for (P_GatewayRouterConfig routerConfig : tmpRouterConfigs) {
            String urlExtName = routerConfig.getUrlExtName();
            String routeUrl = url;
            // The suffix is dropped only for matching this route. For example, with extension
            // ".do" the path "/api/user/list.do" is tested as "/api/user/list", and the next route
            // starts again from the unchanged url.
            if(StringUtils.isNotBlank(urlExtName) && url.endsWith(urlExtName)) {
            	routeUrl = url.substring(0,url.length() - urlExtName.length());
            }
        	String ruleUrl = routerConfig.getRouterUrl();
            String[] ruleUrlArray= ruleUrl.split(",");
            for (String ruleUrlItem : ruleUrlArray) {
                boolean matchFlag = matchUrl(routeUrl,ruleUrlItem);
                if(matchFlag) {
                    // Each hit is a clone carrying the exact pattern that matched, so a route that
                    // matches through two of its comma-separated patterns yields two entries.
                    P_GatewayRouterConfig matchRouterConfig = routerConfig.clone();
                    matchRouterConfig.setRealRouterUrl(ruleUrlItem);
                    resultRouterConfigs.add(matchRouterConfig);
                }
            }
        }
        // Zero hits give null, which callers must handle.
        if(resultRouterConfigs.size() >1) return getGatewayRouterConfigFromGrayRelease(resultRouterConfigs);
        else if(resultRouterConfigs.size() == 1) return resultRouterConfigs.get(0);
        else return null;
    }
    
    
    /**
     * Works on a copy, so removing declined candidates leaves the caller's list unchanged.
     * Candidates are tried in list order, and the first whose strategy accepts wins at once. A
     * candidate whose strategy declines is dropped. A candidate with no gray-release id, or whose
     * id is not in the cache, is kept and never asked.
     */
    private static P_GatewayRouterConfig getGatewayRouterConfigFromGrayRelease(List<P_GatewayRouterConfig> routerConfigs) throws Exception {
        List<P_GatewayRouterConfig> myRouterConfigs = new ArrayList<P_GatewayRouterConfig>();
        myRouterConfigs.addAll(routerConfigs);
        for (Iterator<P_GatewayRouterConfig> it = myRouterConfigs.iterator(); it.hasNext();) {
            P_GatewayRouterConfig routerConfig = it.next();
            String grayReleaseConfigId = routerConfig.getGrayReleaseId();
            if(StringUtils.isNotBlank(grayReleaseConfigId)) {
                // 完成灰度，校验是否命中
                P_GrayReleaseConfigEntry  grayReleaseConfigEntry =  GatewayGrayReleaseConfigCacheMgr.getGrayReleaseConfigFromCache(grayReleaseConfigId);
                if(grayReleaseConfigEntry != null) {
                    String beanId = grayReleaseConfigEntry.getBeanId();
                    // The entry's beanId names the strategy bean, and the cast requires that bean
                    // to implement IGrayReleaseStrategy.
                    IGrayReleaseStrategy grayReleaseStrategy = (IGrayReleaseStrategy)BeanFactory.getBean(beanId);
                    boolean grayFlag = grayReleaseStrategy.execute(routerConfig,grayReleaseConfigEntry,"");
                    if(grayFlag) return routerConfig;
                    else it.remove();
                }
            }
        }
        // If no strategy accepted, the first remaining candidate wins, such as a route without
        // gray settings. Null comes back only when every candidate was declined.
        if(myRouterConfigs.size() > 0)  return myRouterConfigs.get(0);
        else {
            LogUtil.info("没有匹配到任何灰度路由....");
            return null;
        }
    }
    
    /**
     * ruleMatchArray has one slot per path segment, and a slot turns non-null once a rule segment
     * has consumed it. The match holds only if the rule segments run out with every slot filled.
     */
    private static boolean matchUrl(String url,String ruleUrl) {
        boolean result = true;
        if(ruleUrl.endsWith("/**") || ruleUrl.endsWith("/*")) {
            int spos = ruleUrl.lastIndexOf("/");
            String startRuleUrl = ruleUrl.substring(0,spos);
            if(url.equalsIgnoreCase(startRuleUrl) ||url.startsWith(startRuleUrl+"/"))
                return true;
        }
        // StringUtils.split drops empty tokens, so leading, trailing or doubled slashes create no
        // empty segments. A pattern with no segments skips the loop and returns true.
        String[] urlFolderArray = StringUtils.split(url, "/");
        String[] ruleUrlArray = StringUtils.split(ruleUrl, "/");
        String[] ruleMatchArray = new String[urlFolderArray.length];
        int index=0;
        // 扫描规则数组
        String nextRuleFolder="";
        
        for (String ruleUrlItem : ruleUrlArray) {
            
            if(index > urlFolderArray.length) {
                result= false;
                break;
            }
            if(ruleUrlItem.equals("**")){
                if(ruleUrlArray.length > (index+1)) {
                    nextRuleFolder = ruleUrlArray[index+1];
                    int ruleMatchArrayIndex = getFolderArrayIndexMore(index,urlFolderArray,nextRuleFolder) ;
                    if(ruleMatchArrayIndex== -1) {
                        result = false;
                        break ;
                    }else{
                        for(int x=0;x<ruleMatchArrayIndex;x++) {
                            ruleMatchArray[x] = urlFolderArray[x];
                        }
                    }
                }else if(ruleUrlArray.length==(index+1)) {
                    boolean haveNullValue=false;
                    for(int i=0;i<ruleMatchArray.length;i++) {
                        if(ruleMatchArray[i] == null) {
                            haveNullValue = true;
                            ruleMatchArray[i]= urlFolderArray[i];
                        }
                    }
                    if(!haveNullValue) {
                    	result = false;
                        break ;
                    }
                }
            }else {
                String currentRuleFolder = ruleUrlArray[index];
                // Literals and "*" always consume the first free slot, so segments match strictly
                // left to right.
                int ruleMatchArrayIndex = getCurrentFolderArrayIndex(ruleMatchArray,index,urlFolderArray,currentRuleFolder);
                if(ruleMatchArrayIndex == -1) {
                    result = false;
                    break ;
                }else {
                    ruleMatchArray[ruleMatchArrayIndex] = urlFolderArray[ruleMatchArrayIndex];
                    // 已经到达终点，则验证
                    if(ruleUrlArray.length == (index +1)) {
                        for(int n=0;n<ruleMatchArray.length;n++) {
                            if(ruleMatchArray[n] ==null) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            }
            index++;
        }
        return result;
    }

    /**
     * Counts the filled slots from the start to find the first free one. It returns that slot when
     * the path segment there equals the rule segment (case-sensitive) or the rule is "*". It
     * returns -1 when the two differ or no path segment is left.
     */
    private static int getCurrentFolderArrayIndex(String[] ruleMatchArray, int startIndex, String[] urlFolderArray,String currentRuleFolder) {
        int j=0;
        int matchArrayStartIndex=0;
        for(j=0;j<ruleMatchArray.length;j++) {
            if(ruleMatchArray[j] !=null) {
                matchArrayStartIndex ++;
            }else break;
        }
        if(urlFolderArray.length > matchArrayStartIndex) {
            if(urlFolderArray[matchArrayStartIndex].equals(currentRuleFolder) || currentRuleFolder.equals("*")) {
                return matchArrayStartIndex;
            }else {
                return -1;
            }
        }
        // 每能匹配到
        return -1;
    }

    private static int getFolderArrayIndexMore(int startIndex, String[] urlFolderArray,String nextRuleFolder) {
        int i=0;
        for(String urlFolder:urlFolderArray){
            if(urlFolder.equals(nextRuleFolder)) {
                if(i > startIndex)
                return i;
            }
            i++;
        }
        // 每能匹配到
        return -1;
    }
}
