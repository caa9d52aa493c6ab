/*
 * Mongo implementation that reads the collection from MongoBaseDao through MongoUtil and maps each
 * document to P_ApiProtalApplication.
 */
package cn.dornetec.apiportal.dao.impl.mongo;

import cn.dornetec.apiportal.dao.IApiPortalApplicationDao;
import cn.dornetec.apiportal.model.P_ApiProtalApplication;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "ApiPortalApplicationDao", beanName = "API门户应用Dao", beanType = "Dao")
public class ApiPortalApplicationDaoImpl extends MongoBaseDao<P_ApiProtalApplication> implements IApiPortalApplicationDao {

	@Override
	public List<P_ApiProtalApplication> listByFilters(Bson filters) throws Exception {
		// The filter goes through unchanged, so the caller decides which fields are matched.
		return MongoUtil.listBeans(getCollection(), filters, P_ApiProtalApplication.class);
	}

	@Override
	public List<P_ApiProtalApplication> listAll() throws Exception {
		// No filter here: every stored application is returned.
		return MongoUtil.listAllBeans(getCollection(), P_ApiProtalApplication.class);
	}
}
