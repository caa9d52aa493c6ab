package cn.dornetec.framework.attachment.dao.impl.mongo;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

/**
 * 附件记录Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "AttachmentRecordDao", beanName = "附件记录Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AttachmentRecordDaoImpl extends MongoBaseDao<P_AttachmentRecordEntry> implements IAttachmentRecordDao {

	@Override
	public List<P_AttachmentRecordEntry> listAll(String parentDocId) throws Exception {
		return MongoUtil.listBeans(getCollection(), Filters.eq("parentDocId", parentDocId), P_AttachmentRecordEntry.class);
	}

	@Override
	public P_AttachmentRecordEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_AttachmentRecordEntry.class);
	}
}
