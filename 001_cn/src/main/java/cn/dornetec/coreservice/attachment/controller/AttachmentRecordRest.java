/*
 * REST controller under /rest/base/files for attachment records: paged listing, listing by parent
 * document, deletion by ids, lookup by id, uploads and downloads. Uploads go through
 * AttachmentUtil.uploadFile with different targets (resource path, MongoDB, attachments path), and
 * MongoDB downloads read the stored file path from the record. Lookups and deletes go through one
 * DAO taken from AttachmentUtil, and every result is wrapped by ViewUtil as a JSON, error or
 * file-stream view.
 */
package cn.dornetec.coreservice.attachment.controller;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * Registered as a singleton, so the dao field below is shared by all requests.
 */
@BeanConfig(appId = "base", beanId = "AttachmentRecordRest", beanName = "附件上传下载服务类", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base/files")
public class AttachmentRecordRest{

    /**
     * Fetched once when the controller is built, not per request.
     */
    private IAttachmentRecordDao dao = AttachmentUtil.getDao();

    @RestHelp(value = "分页列出所有附件配置列表")
    @RestConfig(configName = "分页列出所有附件配置列表", method = "GET", url = "/list")
    public DocAndView listByPage() throws Exception {
        // The paged result is serialized with its own toJson before being wrapped.
        return ViewUtil.getJsonView(dao.listByPage().toJson());
    }

    @RestHelp(value = "根据主文档id列出此文档的所有附件")
    @RestConfig(configName = "根据主文档id列出所有附件资源", method = "GET", url = "/list/{id}")
    @Params({@Param(id = "id", name = "主文档id", required = true)})
    public DocAndView listByParentDocId() throws Exception {
        // The id comes from the {id} path segment of /list/{id}.
        String parentDocId = RequestUtil.getString("id");
        return ViewUtil.getJsonView(JsonUtil.docs2Json(AttachmentUtil.listAllFiles(parentDocId)));
    }

    @RestHelp(value = "根据主文档id删除附件")
    @RestConfig(configName = "删除附件或资源文件", method = "POST", url = "/delete")
    @Params({@Param(id = "ids", name = "主文档id多个用逗号", required = true)})
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The parameter takes ids separated by commas; the DAO's return value is reported to the
        // client as "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestConfig(configName = "根据id获取附件记录的配置信息", method = "POST", url = "/getById")
    @Params({@Param(id = "id", name = "主文档id", required = true)})
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        P_AttachmentRecordEntry actionConfig = dao.getById(id);
        DocAndView dv;
        // A missing record gives an error view whose message includes the requested id.
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestHelp(value = "资源文件上传到指定应用下返回上传成功文件的json,文件可直接访问")
    @RestConfig(configName = "资源文件上传服务", method = "POST", url = "/resource/upload")
    @Params({@Param(id = "appId", name = "上传的应用appId", required = true)})
    public DocAndView uploadResource() throws Exception {
        String appId = RequestUtil.getString("appId");
        // parentDocId is not declared as required, so it can be absent from the request.
        String parentDocId = RequestUtil.getString("parentDocId");
        String uploadFileJson = AttachmentUtil.uploadFile(appId, parentDocId, AppContext.getRequest(), "ResourcePath");
        // "[]" means nothing was stored; e.g. a file type that is not allowed yields "[]" and a
        // 500 error view instead of an empty list.
        if (uploadFileJson.equals("[]")) {
            return ViewUtil.getErrorView("文件上传失败或禁止上传此类文件!", 500);
        }
        return ViewUtil.getJsonView(uploadFileJson);
    }

    @RestConfig(configName = "上传文件到MongoDB中", method = "POST", url = "/mgdb/upload")
    public DocAndView uploadToMongoDb() throws Exception {
        String parentDocId =  RequestUtil.getString("parentDocId");
        // The app id is empty and the MONGOFILE target is used; there is no "[]" check, so an
        // empty result is returned as a normal JSON view.
        String uploadFileJson = AttachmentUtil.uploadFile("",parentDocId, AppContext.getRequest(), AttachmentUtil.MONGOFILE);
        return ViewUtil.getJsonView(uploadFileJson);
    }

    @RestAuthType(value = "0")
    @RestConfig(configName = "附件下载服务", method = "GET", url = "/mgdb/download/{id}")
    public DocAndView downloadFromMongoDB() throws Exception {
        String id = RequestUtil.getString("id");
        // The path id selects the attachment record, which supplies both the download name and the
        // MongoDB file path.
        P_AttachmentRecordEntry fileObj = dao.getById(id);
        if(fileObj == null){
            return ViewUtil.getErrorView("文件不存在!");
        }
        // The file is read from the system file database by the stored filePath and streamed back
        // under the record's fileName.
        return ViewUtil.getFileStreamView(fileObj.getFileName(), MongoUtil.getFile(AppContext.getSystemFileDbName(),fileObj.getFilePath()).getInputStream());
    }


    @RestHelp(value = "附件上传到指定应用下返回上传成功后的附件json,文件受保护必须使用download方法下载")
    @RestConfig(configName = "附件上传服务", method = "POST", url = "/attachment/upload")
    @Params({@Param(id = "appId", name = "指定要上传的应用Id", required = true)})
    public DocAndView uploadFile() throws Exception {
        String appId = RequestUtil.getString("appId");
        // parentDocId is passed as an empty string, so these uploads are not linked to a parent
        // document.
        String uploadFileJson = AttachmentUtil.uploadFile(appId, "", AppContext.getRequest(), AttachmentUtil.ATTACHMENTSPATH);
        return ViewUtil.getJsonView(uploadFileJson);
    }

    @RestHelp(value = "根据附件数据表的记录id下载或显示附件")
    @RestConfig(configName = "附件下载服务", method = "GET", url = "/download/{id}")
    public DocAndView download() throws Exception {
        String id = RequestUtil.getString("id");
        // Lookup, missing-record handling and streaming are all left to
        // AttachmentUtil.downloadFile.
        return AttachmentUtil.downloadFile(id);
    }
}
