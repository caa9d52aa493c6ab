package cn.dornetec.designer.notice.dao;

import cn.dornetec.designer.notice.model.P_AppNoticesEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

/**
 * 通知消息Dao
 */
public interface IAppNoticesDao extends IBaseDao<P_AppNoticesEntry> {

	/** 用户userId可见的最新topNum条消息(通知消息发给所有用户) */
	List<P_AppNoticesEntry> listTopNews(String userId, int topNum) throws Exception;
}
