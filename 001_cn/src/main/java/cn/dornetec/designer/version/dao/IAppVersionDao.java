package cn.dornetec.designer.version.dao;

/**
 * 应用版本Dao
 */
public interface IAppVersionDao {

	/** 应用的版本数 */
	long getCountByAppId(String appId) throws Exception;
}
