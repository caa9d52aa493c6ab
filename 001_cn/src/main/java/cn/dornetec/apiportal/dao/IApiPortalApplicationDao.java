/*
 * Declares reads of portal applications, either by a caller-built filter or all of them.
 */
package cn.dornetec.apiportal.dao;

import cn.dornetec.apiportal.model.P_ApiProtalApplication;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.conversions.Bson;

/**
 * API门户应用的Dao
 */
public interface IApiPortalApplicationDao extends IBaseDao<P_ApiProtalApplication> {

	/**
	 * Any BSON filter built by the caller.
	 */
	List<P_ApiProtalApplication> listByFilters(Bson filters) throws Exception;

	List<P_ApiProtalApplication> listAll() throws Exception;
}
