package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

@BeanConfig(appId = "core", beanId = "ApplicationConfigDao", beanName = "应用配置Dao", beanType = "Dao")
public class ApplicationConfigDaoImpl extends MongoBaseDao<P_ApplicationConfigEntry> implements IApplicationConfigDao {

	@Override
	public List<P_ApplicationConfigEntry> listAllApps() throws Exception {
		return MongoUtil.listAllBeans(getCollection(), P_ApplicationConfigEntry.class);
	}

	@Override
	public boolean isDesignerUser(P_ApplicationConfigEntry appConfig) throws Exception {
		return AppContext.getUserContext().isSystemSuperAdmin() || AppContext.getUserId().equals(appConfig.getCreator());
	}
}
