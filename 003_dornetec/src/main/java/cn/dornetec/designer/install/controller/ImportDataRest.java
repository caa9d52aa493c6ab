/*
 * Imports a design-data package that was uploaded earlier as an attachment. The fileList parameter
 * is used as the attachment id, and its GridFS file is read as UTF-8 JSON array text and parsed
 * into Documents. ImportDataService.importData then applies them according to installOption. After
 * the import, both the stored file and its attachment record are removed, and the imported count
 * is reported.
 */
package cn.dornetec.designer.install.controller;

import cn.dornetec.designer.install.service.ImportDataService;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.gridfs.GridFSDBFile;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ImportDataRest", beanName = "导入设计数据", beanType = "Controller")
public class ImportDataRest {


    @RestConfig(configName = "导入设计数据包", method = "POST", url = "/rest/core/import/bson")
    public DocAndView importDataFromBson() throws Exception {
        int importCount = 0;
        String fileList = RequestUtil.getString("fileList");
        String installOption = RequestUtil.getString("installOption");
        // A blank fileList returns an error view and touches no storage.
        if (StringUtils.isNotBlank(fileList)) {
            P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
            GridFSDBFile gf = MongoUtil.getFile(AppContext.getSystemFileDbName(), attachObj.getFilePath());
            String jsonStr = CommonUtil.streamToString(gf.getInputStream(), "utf-8");
            List<Document> indocs = JsonUtil.jsonArray2docs(jsonStr);
            importCount = ImportDataService.importData(installOption, indocs);
            // 删除文件
            MongoUtil.deleteFile(AppContext.getSystemFileDbName(), attachObj.getFilePath());
            AttachmentUtil.getDao().delete(attachObj);
            return ViewUtil.getSuccessView("成功导入(" + importCount + ")条数据,运行时需要清理缓存才能生效!");
        } else {
            return ViewUtil.getErrorView("未发现要导入的数据包文件,请重新上传!");
        }
    }


}
