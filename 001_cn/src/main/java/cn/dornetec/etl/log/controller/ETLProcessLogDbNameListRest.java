/*
 * Lists the databases on the log MongoDB client whose names mark them as ETL log stores, returning
 * each as a text/value document for a selection list.
 */
package cn.dornetec.etl.log.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLProcessLogDbNameListRest",beanName = "ETL日记库列表",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
@RestConfig(url = "/rest/etl/log")
public class ETLProcessLogDbNameListRest {

    @RestConfig(configName = "列出所有ETL日志库",method = "GET",url = "/dbname/select")
    public List<Document> listAllEtlLogDb() throws Exception{
        List<Document> docs = new ArrayList<>();
        List<String> allDbNames = MongoUtil.getLogMongoClient().getDatabaseNames();
        for (String dbName : allDbNames) {
            // The match is case-insensitive and anywhere in the name, so "ETLLog_2" and
            // "my_etllog" both qualify.
            if (dbName.toLowerCase().contains("etllog")){
                Document doc = new Document();
                doc.put("text",dbName);
                doc.put("value",dbName);
                docs.add(doc);
            }
        }
        return docs;
    }

}
