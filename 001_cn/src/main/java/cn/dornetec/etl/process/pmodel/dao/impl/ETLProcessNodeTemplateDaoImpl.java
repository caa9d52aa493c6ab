/*
 * Looks up, saves and deletes ETL node template records in MongoDB as raw BSON Documents, typed
 * through MongoBaseDao to P_ETLProcessNodeTemplateEntry. Every method passes the collection from
 * getCollection(), with an optional exact-match filter, to a MongoUtil helper, returning its
 * result unchanged and letting its exceptions propagate.
 */
package cn.dornetec.etl.process.pmodel.dao.impl;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeTemplateDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessNodeTemplateEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessNodeTemplateDao", beanName = "流程节点模板Dao实例类", beanType = "Dao",autowired=true,singleton=true,hotMode=true)
public class ETLProcessNodeTemplateDaoImpl extends MongoBaseDao<P_ETLProcessNodeTemplateEntry> implements IETLProcessNodeTemplateDao{

	@Override
	public Document getById(String id) throws Exception {
		return MongoUtil.getDocById(this.getCollection(), id);
	}

	/**
	 * ids is a single String; how it is split into separate ids is left to MongoUtil, and the int
	 * returned is that helper's result.
	 */
	@Override
	public int deleteByIds(String ids) throws Exception {
		return MongoUtil.deleteByIds(this.getCollection(), ids);
	}

	@Override
	public Document save(Document doc) throws Exception {
		return MongoUtil.save(this.getCollection(), doc);
	}

	@Override
	public List<Document> listByCatetoryId(String categoryId)throws Exception {
		// a blank category id lists all templates
		if(StringUtils.isNotBlank(categoryId)){
			Bson filters = Filters.eq("categoryId", categoryId);
			return MongoUtil.listDocs(this.getCollection(), filters);
		}else{
			return MongoUtil.listAllDocs(this.getCollection());
		}
	}

	@Override
	public Document getByTemplateName(String templateName) throws Exception {
		// Returns one Document although nothing here keeps template names unique; with duplicates,
		// which one comes back is up to MongoUtil.getDoc.
		Bson filters = Filters.eq("templateName", templateName);
		return MongoUtil.getDoc(this.getCollection(), filters);
	}

	@Override
	public List<Document> listByIds(String ids) throws Exception {
		return MongoUtil.listDocsByIds(this.getCollection(), ids);
	}
}
