/*
 * Implements the data file DAO on MongoDB. Most operations pass the collection from the inherited
 * getCollection() to a MongoUtil helper. Paging instead hands the whole DAO to MongoPageUtil, and
 * deleteByIds loops over deleteById. Results come back either as P_ETLDataFileEntry beans or as
 * raw BSON Documents.
 */
package cn.dornetec.etl.datafile.dao.impl.mongo;

import cn.dornetec.etl.datafile.dao.IETLDataFileDao;
import cn.dornetec.etl.datafile.model.P_ETLDataFileEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLDataFileDao", beanName = "ETL数据文件Dao类", beanType = "Dao", autowired = false)
public class ETLDataFileDaoImpl extends MongoBaseDao<P_ETLDataFileEntry> implements IETLDataFileDao {

    public ETLDataFileDaoImpl() {
    }

    public P_ETLDataFileEntry getById(String id) throws Exception {

        return MongoUtil.getBeanById(this.getCollection(), id, P_ETLDataFileEntry.class);
    }

    public Document save(P_ETLDataFileEntry obj) throws Exception {

        return MongoUtil.save(this.getCollection(), obj);
    }

    /**
     * Not part of IETLDataFileDao; deleteByIds relies on it and counts any result above zero as
     * one removal.
     */
    public int deleteById(String _id) throws Exception {
        return MongoUtil.deleteById(this.getCollection(), _id);
    }

    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Splitting does no trimming, so "a, b" passes " b" with its leading space. Trailing
        // commas add nothing, a leading comma yields an empty id, and a null string throws
        // NullPointerException.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            // This counts documents removed. For example, "a,a" returns 1.
            if (this.deleteById(id) > 0)
                i++;
        }
        return i;
    }

    public int delete(P_ETLDataFileEntry obj) throws Exception {

        return MongoUtil.deleteByBean(this.getCollection(), obj);
    }

    @Override
    public IBasePageBean<Document> listDocsByPage(Bson filters) throws Exception {
        return MongoPageUtil.listDocsByPage(this, filters);
    }

    @Override
    public List<P_ETLDataFileEntry> getDataFileAll() throws Exception {
        return MongoUtil.listAllBeans(this.getCollection(), P_ETLDataFileEntry.class);
    }


}
