/*
 * Declares the storage operations for folder entries (P_ETLDataFileEntry): lookup by id or of all
 * entries, saving, deletion, and paged listing of raw documents filtered by a BSON expression.
 */
package cn.dornetec.etl.datafile.dao;

import cn.dornetec.etl.datafile.model.P_ETLDataFileEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLDataFileDao extends IBaseDao<P_ETLDataFileEntry> {
    P_ETLDataFileEntry getById(String id) throws Exception;

    List<P_ETLDataFileEntry> getDataFileAll() throws Exception;

    int delete(P_ETLDataFileEntry obj) throws Exception;

    /**
     * ids is a single comma-separated string, and the result counts the ids whose deletion removed
     * something.
     */
    int deleteByIds(String ids) throws Exception;

    Document save(P_ETLDataFileEntry obj) throws Exception;

    IBasePageBean<Document> listDocsByPage(Bson filters) throws Exception;

    String getTableName();
}
