/*
 * Stores change-history log records in the MongoDB collection supplied by the base DAO, handing
 * each operation to MongoUtil or MongoPageUtil. Records are grouped under their rule through the
 * parentId field, which both the paging query and the bulk delete filter on.
 */
package cn.dornetec.etl.dataquality.datachange.dao.impl;

import cn.dornetec.etl.dataquality.datachange.dao.IETLDataQualityChangeHistoryDao;
import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeHistoryLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @Title: 数据接口
 */
@BeanConfig(
		appId = "etl",
		beanId = "ETLDataQualityChangeHistoryDao",
		beanName = "ETL数量异常监控历史记录",
		beanType = "Dao",
		autowired = false
)
public class ETLDataQualityChangeHistoryDaoImpl extends MongoBaseDao<P_ETLDataQualityChangeHistoryLog>  implements IETLDataQualityChangeHistoryDao{


    public Document save(P_ETLDataQualityChangeHistoryLog obj) throws Exception {
		return MongoUtil.save(this.getCollection(), obj);
	}

   /**
    * 根据ID删除
    * @param _id
    * @return
    * @throws Exception
    */
   public int deleteById(String _id)    throws  Exception{
	   return MongoUtil.deleteById(this.getCollection(), _id);
   }


	@Override
	public int deleteByIds(String _ids) throws Exception {
		int i=0;
		// Splits on commas with no trimming, so "a, b" passes " b" with its leading space; the
		// count grows only for ids where deleteById returns more than zero.
		String idArray[] = _ids.split(",");
		for (String id : idArray) {
			if (deleteById(id) > 0)
				i++;
		}
		return i;
	}

	@Override
	public int delete(P_ETLDataQualityChangeHistoryLog obj) throws Exception {
		return MongoUtil.deleteByBean(getCollection(),obj);
	}
   
	/**
	 * 列出分页数据
	 * @return
	 * @throws Exception
	 */
	@Override
	public IBasePageBean<P_ETLDataQualityChangeHistoryLog>  listByPage(String parentId)throws Exception{
		// The paging filter is fixed to one rule's records and built here, unlike the rule DAO,
		// whose caller supplies the filter.
		return MongoPageUtil.listByPage(this, Filters.eq("parentId",parentId));
	}


	@Override
	public int deleteByParentId(String parentId) throws Exception {

		// Matches every record whose parentId equals the given value; the return is what
		// deleteByFilters reports.
		Bson filters = Filters.eq("parentId",parentId);
		return MongoUtil.deleteByFilters(getCollection(), filters);
	}


}
