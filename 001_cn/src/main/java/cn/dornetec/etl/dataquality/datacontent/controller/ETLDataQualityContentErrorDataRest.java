/*
 * Exposes REST endpoints for records flagged by a content-quality rule, each keyed by the rule's
 * parentId. They offer a paged JSON listing, a bulk clear that reports how many records were
 * deleted, and an Excel export. The export writes a file under the attachment base directory and
 * returns the file's relative path rather than its content.
 */
package cn.dornetec.etl.dataquality.datacontent.controller;

import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentErrorData;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.EasyExcelUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.util.List;

import org.bson.Document;

@BeanConfig(
        appId = "etl",
        beanId = "ETLDataQualityContentErrorDataRest",
        beanName = "数据质量分析出的错误数据",
        beanType = "Controller",
        autowired = true
)
@RestConfig(url = "/rest/etl/dataquality/datacontent/errordata")
public class ETLDataQualityContentErrorDataRest {

    private IETLDataQualityContentErrorData  dao;

    @RestConfig(configName = "分页列出所有错误数据", method = "GET", url = "/list")
    @Params({
            @Param(id = "parentId", name = "规则的唯一Id", required = false)
    })
    public DocAndView listByPage(String parentId) throws Exception {
        return ViewUtil.getJsonView(dao.listByPage(parentId));
    }

    @RestConfig(configName = "清空记录", method = "POST", url = "/delete")
    @Params({
            @Param(id = "parentId", name = "规则的唯一Id", required = false)
    })
    public DocAndView deleteByRuleId(String parentId) throws Exception {
        // The success message embeds the count the DAO returns, such as 3 deleted records giving
        // "共删除(3)条记录!".
        int i =dao.deleteByParentId(parentId);
        return ViewUtil.getSuccessView("共删除("+i+")条记录!");
    }



    @RestConfig(configName = "导出到Excel", method = "GET", url = "/excel")
    @Params({
            @Param(id = "parentId", name = "规则的唯一Id", required = false)
    })
    public DocAndView excel(String parentId) throws Exception {
        // Loads all error rows for the rule at once, without paging, so the sheet holds every
        // matching record.
        List<Document> docs  = dao.listAll(parentId);
        String baseDir = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH);
        String fileName = "错误数据.xls";
        // Each export gets a folder named by the current time to the second, so two exports
        // collide only if they start within the same second.
        String filePath = "/etl/" + DateTimeUtil.getNow("yyyyMMddHHmmss");

        String folderPath = baseDir + filePath;
        File file = new File(folderPath);
        if (!file.exists()) {
            // Creates any missing parent folders as well, since the time-stamped folder is new on
            // almost every call.
            file.mkdirs();
        }
        filePath = filePath + "/" + fileName;
        LogUtil.info("导出文件到:" + baseDir + filePath);
        EasyExcelUtil.docs2Excel(docs, null, baseDir + filePath, "错误数据");
        // The returned path is relative to baseDir, so callers must resolve it against the
        // attachment resource location.
        return ViewUtil.getSuccessView(filePath);
    }


}
