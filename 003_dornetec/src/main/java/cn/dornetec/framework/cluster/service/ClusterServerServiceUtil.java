/*
 * Keeps this server's row in a shared cluster status store current, and maintains the cluster's
 * membership and master role from it. updateToClusterServerStatus drives everything: it saves this
 * server's identity, weight and memory history, inserts a status record, deletes peers whose edit
 * time is older than the overdue window, elects a master when none is found, then runs cluster
 * commands. A master change or forced removal posts a JSON text alert to a configured URL when one
 * is set. The synchronized static methods all lock the class object, so these calls run one at a
 * time within a single JVM.
 */
package cn.dornetec.framework.cluster.service;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.cluster.dao.IClientWeightCompute;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusRecordDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.classmonitor.JvmMonitor;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ClusterServerServiceUtil {
    ///超过这个时间，集群服务器将被强制下线
    private static int PRVMINTIME = -Integer.parseInt(ConfigUtil.getLocalConfig("cluster.server.overdue.time","60"));
    //是否同步发现集群服务器
    private static String synchronizedDiscoveryFlag = ConfigUtil.getLocalConfig("cluster.server.sync.discovery","true");

    /**
     * The DAO bean is fetched from BeanFactory on every call rather than kept in a field.
     */
    public static IClusterServerStatusDao getServerStatusDao(){
        return BeanFactory.getBean(IClusterServerStatusDao.class);
    }

    /**
     * selectMasterServer takes a null result here to mean that the current cluster has no master
     * yet.
     */
    public static P_ClusterServerStatusEntry getMasterServer() throws Exception{
        return getServerStatusDao().getClusterMasterServer(ServerContext.getCurrentServerClusterFlag());
    }

    public static List<P_ClusterServerStatusEntry> listClusterServer() throws Exception{
        return getServerStatusDao().listServersByClusterFlag(ServerContext.getCurrentServerClusterFlag());
    }

    ///修改主服务器标志
    public synchronized static void changeMasterServer(String serverId) throws Exception{
        // Every listed server is saved: the entry whose id matches gets "true" and all others get
        // "false". If no entry matches, all end up "false". Only the promoted server triggers an
        // alert.
        List<P_ClusterServerStatusEntry> clusterServers = getServerStatusDao().listServersByClusterFlag(ServerContext.getCurrentServerClusterFlag());
        for (P_ClusterServerStatusEntry clusterServer : clusterServers) {
            if(clusterServer.getServerId().equals(serverId)){
                clusterServer.setMasterServerFlag("true");
                String msg = new StringBuilder("提示:主动切换(").append(clusterServer.getServerId()) .append(")为主服务器!").toString();
                LogUtil.info(msg);
                sendServerOfflineWaring(clusterServer,msg);
            }else{
                clusterServer.setMasterServerFlag("false");
            }
            getServerStatusDao().save(clusterServer);
        }
    }

    /**
     * 更新集群服务器实例的运行状态
     * @throws Exception
     */
    public static synchronized Document updateToClusterServerStatus() throws Exception{
        IClientWeightCompute clientWeightCompute = BeanFactory.getBean(IClientWeightCompute.class);
        String currentServerId = ServerContext.getCurrentServerId();
        // When no row exists yet for this server id, a new entry is built and filled below.
        P_ClusterServerStatusEntry clusterServerObj =  getServerStatusDao().getByServerId(currentServerId);
        if(clusterServerObj==null){
            clusterServerObj = new P_ClusterServerStatusEntry();
        }
        clusterServerObj.setServerId(currentServerId);
        clusterServerObj.setCurrentServerRunAppId(ServerContext.getCurrentServerRunAppId());
        clusterServerObj.setCurrentServerClusterFlag(ServerContext.getCurrentServerClusterFlag());
        clusterServerObj.setServerIP(ServerContext.getCurrentServerIP());
        clusterServerObj.setCurrentServerPort(ServerContext.getCurrentServerPort());
        clusterServerObj.setCurrentServiceName(ServerContext.getCurrentServiceName());
        clusterServerObj.setServerSerialNum(ServerContext.getCurrentServerSerialNum());
        clusterServerObj.setServiceBaseUrl(ServerContext.getCurrentServerHost());
        // The weight arrives as a string, so a non-numeric value throws here and stops the update
        // before anything is saved.
        clusterServerObj.setServerWeight(Integer.parseInt(clientWeightCompute.getWeight()));

        // memoryUsage is a comma-separated history of usage rates. Once it holds more than 720
        // commas, each new value is appended and the oldest is cut off up to the first comma. For
        // example, 721 commas become 722 and then 721 again, so the history stays at 722 values.
        String memoryUsage = clusterServerObj.getMemoryUsage();
        long currentCurrentMemoryUseRate = JvmMonitor.getCurrentMemoryUseRate();//当前内存使用率
        if(StringUtils.countMatches(memoryUsage, ",")>720){//最大保存多次记录
            memoryUsage += ","+currentCurrentMemoryUseRate;
            memoryUsage = StringUtils.substringAfter(memoryUsage, ",");
        }else{
            memoryUsage += ","+currentCurrentMemoryUseRate;
        }
        clusterServerObj.setMemoryUsage(memoryUsage);
        clusterServerObj.setLastMemoryUsage(String.valueOf(currentCurrentMemoryUseRate));//最后一次内存使用率

        // The saved document is this method's return value. The record insert, expiry check,
        // election and commands that follow do not change it.
        Document doc = getServerStatusDao().save(clusterServerObj);
        // 本服务器此时的运行状态记录,服务器状态趋势按小时聚合这些记录
        MongoUtil.insert(BeanFactory.getBean(IClusterServerStatusRecordDao.class).getCollection(),
                JvmMonitor.getServerStatus().append("serverId", currentServerId).append("createTime", DateTimeUtil.getNow()));
        // 获取集群节点列表
        List<P_ClusterServerStatusEntry> allClusterServerObjs = getServerStatusDao().listServersByClusterFlag(ServerContext.getCurrentServerClusterFlag());
        //开始判断集群服务器是否有下线了，最大空闲时间PRVMINTIME 秒没有更新数据库，就判断为下线
        deleteTimeOutClusterServer(allClusterServerObjs);
        //用于重新选举
        selectMasterServer(allClusterServerObjs);//选举主服务器
        // Cluster commands run after the expiry check and the election, so they see the membership
        // as it now stands.
        ClusterCommandUtil.runClusterCommand();
        return doc;
    }

    //重新选择主服务器
    private static synchronized void selectMasterServer(List<P_ClusterServerStatusEntry> allClusterServerObjs) throws Exception {
        //如果该服务器是第一优先调度的话，每次更新状态时都强制选举为主服务器
        if(ConfigUtil.getConfig("masterServer").equals("true")){
            // When this server's masterServer config is "true", it claims the master role on every
            // update, whatever the current state is.
            changeMasterServer(ServerContext.getCurrentServerId());
            return;
        }
        // An election runs only when the store returns no master. An expired master's row is
        // already deleted by deleteTimeOutClusterServer, so it is not found here and a new
        // election follows.
        P_ClusterServerStatusEntry masterServerObj = getMasterServer();
        if(masterServerObj==null){
            // i marks whether a master has been chosen. The first entry in list order with this
            // cluster's flag becomes master, and any later one still flagged "true" is demoted, so
            // one master is left.
            int i=0;
            for (P_ClusterServerStatusEntry clusterServer : allClusterServerObjs) {
                //每个集群只选举一个主服务器
                if(!clusterServer.getCurrentServerClusterFlag().equals(ServerContext.getCurrentServerClusterFlag())){
                    continue;
                }
                if(i==0){
                    ++i;
                    clusterServer.setMasterServerFlag("true");
                    getServerStatusDao().save(clusterServer);
                    String msg = new StringBuilder("集群(").append(clusterServer.getCurrentServerClusterFlag())
                            .append("),重新选举(").append(clusterServer.getServerId()).append(")为主服务器!").toString();
                    LogUtil.info(msg);
                    sendServerOfflineWaring(clusterServer,msg);
                }else{
                    if(clusterServer.getMasterServerFlag().equals("true")){
                        clusterServer.setMasterServerFlag("false");
                        getServerStatusDao().save(clusterServer);
                    }
                }
            }
        }
    }

    /**
     * 删除超时的服务器实例数据(注意:该方法需要系统时间同步)
     * @param allClusterServerObjs
     * @throws Exception
     */
    private static synchronized void deleteTimeOutClusterServer(List<P_ClusterServerStatusEntry> allClusterServerObjs) throws Exception {
        // The cutoff is now plus PRVMINTIME seconds. PRVMINTIME holds the configured overdue time
        // negated, so the default "60" gives -60 and a cutoff 60 seconds in the past. With now at
        // 10:00:00, an entry edited at 09:58:50 is before the 09:59:00 cutoff and is removed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateTimeUtil.getNowDate());
        calendar.add(Calendar.SECOND,PRVMINTIME);
        Date endDateTime = calendar.getTime();
        Iterator<P_ClusterServerStatusEntry> it= allClusterServerObjs.iterator();
        while (it.hasNext()) {
            P_ClusterServerStatusEntry clusterServerItem = it.next();
            //利用记录的最后修改时间进行判断
            String editTime = clusterServerItem.getEditTime();
            Date lastUpdateDateTime = DateTimeUtil.string2Date(editTime,"");
            if(lastUpdateDateTime.getTime()<endDateTime.getTime()){
                String msg = new StringBuilder("集群服务器(").append(clusterServerItem.getServerId())
                                             .append(")超过").append(-PRVMINTIME)
                                             .append("秒没有更新状态，被强制下线!").toString();
                LogUtil.info(msg);
                // The row is deleted from the store and also removed from the shared list through
                // the iterator. This avoids a ConcurrentModificationException and keeps
                // selectMasterServer from choosing a server that was just removed.
                getServerStatusDao().deleteByIds(clusterServerItem.getId());
                it.remove();
                sendServerOfflineWaring(clusterServerItem,msg);
            }
        }
    }

    /**
     * 服务器变动时发送事件信息到配置的预警地址
     */
    private static synchronized void sendServerOfflineWaring(P_ClusterServerStatusEntry clusterServerItem,String msg){
        // Without a configured URL no alert is sent and the method returns quietly.
        String eventUrl = ConfigUtil.getConfig("server.offline.waring.url");
        if(StringUtils.isBlank(eventUrl)){
            return;
        }
        StringBuilder eventBodyStr = new StringBuilder();
        // The body has the form {"msgtype":"text","text":{"content":"..."}}. The content is built
        // separately so it can be escaped as a JSON string before it is inserted.
        eventBodyStr.append("{\"msgtype\":\"text\",\n");
        eventBodyStr.append("\"text\":{\n");
        eventBodyStr.append("\"content\":\"");
        StringBuilder contentStr = new StringBuilder();
        contentStr.append("服务器变动预警:\n");
        contentStr.append("服务器Id:").append(clusterServerItem.getServerId()).append("\n");
        contentStr.append("服务器IP:").append(clusterServerItem.getServerIP())
                .append(",端口:").append(clusterServerItem.getCurrentServerPort()).append("\n");
        contentStr.append("原因:").append(msg).append("\n");
        contentStr.append("检测时间:").append(DateTimeUtil.getNow()).append("\n");
        contentStr.append("服务器最后更新时间:").append(clusterServerItem.getEditTime());
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled. Newlines become \n so the content stays one JSON string.
        eventBodyStr.append(contentStr.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"").append("}}");
        // Any failure in sending is logged and swallowed, so a failed alert never aborts the
        // removal loop, the election or the status update that called it.
        try{
            RestClient restClient = RestClient.getInstance();
            String responseBody = restClient.setUrl(eventUrl).addHeaders("Content-Type","application/json;charset=utf-8")
                                                .setRequestBody(true)
                                                .setRequestBodyStr(eventBodyStr.toString())
                                                .addToken(false).post().getResponseBody();
            LogUtil.info("服务器下线事件触发结果:"+responseBody);
        }catch (Exception ex){
            ExceptionUtil.log(ex);
        }
    }

}
