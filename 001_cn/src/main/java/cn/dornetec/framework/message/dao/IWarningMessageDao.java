package cn.dornetec.framework.message.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;

import java.util.List;

/**
 * 预警消息Dao
 */
public interface IWarningMessageDao extends IBaseDao<P_WarningMessageEntry> {

	/** 用户userId未读的预警消息 */
	List<P_WarningMessageEntry> listUnReadMessage(String userId) throws Exception;
}
