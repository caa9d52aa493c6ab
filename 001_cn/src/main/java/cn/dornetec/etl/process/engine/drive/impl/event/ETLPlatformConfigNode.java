/*
 * Writes one application configuration value from a flow node. It reads configId, configValue and
 * configName (defaulting to configId) from the node model and expands process variables inside
 * configValue. It then loads the entry by configId and saves it. When no entry exists, a new one
 * is created for the process's application id, with environment "ALL", not flagged as a password,
 * and named configName. An existing entry keeps its name and other settings; only its value and id
 * are overwritten. The node always continues to the next router afterwards.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.setting.dao.IAppPropertiesDao;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;

import org.bson.Document;

/**
 * 功能描述：修改平台公共配置变量
 **/
@BeanConfig(appId = "etl", beanId = "etl.drive.platformConfigNode", beanName = "修改平台中的公共配置变量", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLPlatformConfigNode extends AbsETLBaseNodeDrive {
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");

        String configId = DocumentUtil.getString(modelNodeDoc, "configId");
        String configValue = DocumentUtil.getString(modelNodeDoc, "configValue");
        String configName = DocumentUtil.getString(modelNodeDoc, "configName", configId);

        //预处理configValue 中的参数变量
        Document varDoc = this.getParamsVariantDoc(engine, indoc, false);
        // Variables are substituted before saving, so the stored value is the resolved text rather
        // than the placeholders.
        configValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, configValue, varDoc);
        //初始化节点信息
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        IAppPropertiesDao dao = BeanFactory.getBean(IAppPropertiesDao.class);
        P_AppPropertiesEntry platformConfigEntry = dao.getBeanByConfigId(configId);
        if (platformConfigEntry == null) {
            platformConfigEntry = new P_AppPropertiesEntry();
            platformConfigEntry.setAppId(engine.getProcessNodeConfig().getApplicationId());
            platformConfigEntry.setApplicationId(engine.getProcessNodeConfig().getApplicationId());
            platformConfigEntry.setEnvironment("ALL");
            platformConfigEntry.setPasswordValue(false);
            platformConfigEntry.setConfigName(configName);
        }
        // configName only affects newly created entries. For an existing entry, only the value and
        // the id set here change.
        platformConfigEntry.setConfigValue(configValue);
        platformConfigEntry.setConfigId(configId);
        dao.save(platformConfigEntry);
        //结束节点
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);
        // startNode always passes true here, so after a save this node routes onward.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }
}
