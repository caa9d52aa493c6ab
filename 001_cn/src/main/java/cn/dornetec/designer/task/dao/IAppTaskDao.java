package cn.dornetec.designer.task.dao;

import java.util.List;

import org.bson.Document;

/**
 * 任务看板中的任务Dao
 */
public interface IAppTaskDao {

	/** 任务看板: 状态为state的最新topNum个任务 */
	List<Document> listAllTaskForBoard(int topNum, String state) throws Exception;
}
