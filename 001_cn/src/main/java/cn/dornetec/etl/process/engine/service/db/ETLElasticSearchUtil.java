/*
 * Wraps an Elasticsearch cluster described by a stored data-source record, offering index
 * management, document writes, searches, counts and mapping inspection that return results as BSON
 * Documents. getInstance loads the record, decrypts its password, copies the host list and port,
 * and builds a RestHighLevelClient that every other method except deleteQuery uses through the
 * instance; callers should call close when done. Writes take the document id from a key field
 * looked up case-insensitively, letting Elasticsearch generate one when the value is blank. Search
 * filters are maps turned into exact term clauses, and mapping reads parse the response JSON to
 * handle both typed and typeless layouts, with isHeightVersion choosing the path in listTypes.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.carrotsearch.hppc.ObjectLookupContainer;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.elasticsearch.Version;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.client.core.MainResponse;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ETLElasticSearchUtil {
    /**
     * Resolved once from the bean container when the class loads, so the container must be ready
     * before this class is first used; all instances share it.
     */
    private static IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
    public static final String KEYWORD = ".keyword";
    /**
     * Set by getRestClient during getInstance; every request method except deleteQuery sends
     * through it, and close releases it.
     */
    public RestHighLevelClient restHighLevelClient;
    public String dataSourceId;
    private final RequestOptions options = RequestOptions.DEFAULT;
    /**
     * These defaults are overwritten by getInstance from the data-source record; the single port
     * is applied to every host listed in hosts.
     */
    private int port = 9300;
    /**
     * Comma-separated host names without scheme or port, e.g. "es1,es2" becomes two http hosts
     * sharing the port field.
     */
    private String hosts = "";
    private String userName = "elastic";
    private String password = "";


    /**
     * The only way to build an instance, since the constructor is private. Throws when no record
     * matches the id; otherwise the record's user id, decrypted password, port and the host list
     * kept in its JDBC URL field fill the connection settings before the client is built.
     */
    public static ETLElasticSearchUtil getInstance(String dataSourceId)throws Exception{
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        if(dataSourceConfig==null){
            throw new Exception("数据源("+dataSourceId+")不存在!");
        }
        ETLElasticSearchUtil ins = new ETLElasticSearchUtil();
        ins.dataSourceId = dataSourceId;
        ins.userName = dataSourceConfig.getUserId();
        // The stored password is DES-encrypted and must be decrypted before it can be used in
        // credentials or the basic auth header.
        ins.password = DesUtil.decrypt(dataSourceConfig.getPassword());
        ins.port = dataSourceConfig.getPort();
        ins.hosts = dataSourceConfig.getJdbcUrl();
        // Builds the client immediately, so the returned instance is ready for requests and owns a
        // client the caller must close.
        ins.getRestClient();
        return ins;
    }

    private ETLElasticSearchUtil(){
    }

    /**
     * Releases the client's connections and I/O threads; later requests through this instance's
     * client will fail.
     */
    public void close() throws IOException {
        this.restHighLevelClient.close();
    }

    /**
     * get RestHighLevelClient
     *
     * @return RestHighLevelClient
     */
    public RestHighLevelClient getRestClient() {
        // Rebuilds the client from the current settings and stores it in the field. With both user
        // name and password blank, only the first host is used with builder defaults; if either is
        // set, every listed host is used with basic credentials and changed timeouts.
        String[] hostArray = hosts.split(",");
        if (StringUtils.isBlank(password) && StringUtils.isBlank(userName)) {
            restHighLevelClient = new RestHighLevelClient(
                    RestClient.builder(new HttpHost(hostArray[0], port,  "http")));
        } else {
            HttpHost[] httpHosts = new HttpHost[hostArray.length];
            for (int i=0;i<hostArray.length;i++) {
                httpHosts[i] = new HttpHost(hostArray[i], port,  "http");
            }
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
            RestClientBuilder builder = RestClient.builder(httpHosts).setRequestConfigCallback(
                new RestClientBuilder.RequestConfigCallback() {
                    @Override
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                        // -1 replaces the REST client builder's default connect, socket and
                        // connection-pool timeouts with an undefined value, so HttpClient falls
                        // back to system defaults rather than the builder's limits.
                        requestConfigBuilder.setConnectTimeout(-1);
                        requestConfigBuilder.setSocketTimeout(-1);
                        requestConfigBuilder.setConnectionRequestTimeout(-1);
                        return requestConfigBuilder;
                    }
                }
            ).setHttpClientConfigCallback(
                new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        // With auth caching off, each request answers the server's authentication
                        // challenge from the provider instead of reusing a cached auth scheme.
                        httpClientBuilder.disableAuthCaching();
                        return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    }
                }
            );
             restHighLevelClient = new RestHighLevelClient(builder);
        }
        return restHighLevelClient;
    }

    /**
     * Returns false without sending a create request when the index already exists; otherwise
     * creates it with default settings and mappings and returns whether the cluster acknowledged
     * it.
     */
    public boolean createIndex(String index) throws IOException {
        //创建索引前，先判断索引是否已存在。索引存在，则返回false
        if(isIndexExist(index)) {
            LogUtil.info("Index is exits!");
            return false;
        }
        CreateIndexRequest request = new CreateIndexRequest(index);
        CreateIndexResponse response = this.restHighLevelClient.indices().create(request, this.options);
        LogUtil.info("创建索引{}成功",index);
        return response.isAcknowledged();
    }

    /**
     * Mirrors createIndex: false when the index is absent, otherwise the acknowledgement of the
     * delete.
     */
    public boolean deleteIndex(String index) throws IOException {
        if(!isIndexExist(index)) {
            LogUtil.info("Index is not exits!");
            return false;
        }
        DeleteIndexRequest request = new DeleteIndexRequest(index);
        AcknowledgedResponse delete = this.restHighLevelClient.indices().delete(request, this.options);
        LogUtil.info("删除索引{}成功",index);
        return delete.isAcknowledged();
    }

    /**
     * Sends data as the raw JSON body of a _delete_by_query call, e.g.
     * {"query":{"term":{"status":"x"}}}, against the first host only, using a plain HTTP client
     * created for this call. Returns true whenever any HTTP response arrives, whatever its status,
     * and false only when the call throws an IOException; the status decides only what is logged.
     */
    public boolean deleteQuery(String index,String data) {
        String url = "http://" + hosts.split(",")[0] + ":" + port + "/" + index + "/_delete_by_query";
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
        // The basic auth header is built from the instance's user name and password whether or not
        // they are blank.
        post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes()));
        StringEntity entity = new StringEntity(data.toString(), "UTF-8");
        CloseableHttpClient client = HttpClients.createDefault();
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        post.setEntity(entity);
        JSONObject result = new JSONObject();
        try {
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                result = JSON.parseObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                LogUtil.info("删除索引{}成功",index);
            } else {
                LogUtil.info("删除索引失败:" + response.toString());
                // Consuming the body releases the connection before the client is closed.
                EntityUtils.consume(response.getEntity());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            result.put("error", "连接错误！");
            return false;
        } finally {
            try {
                // The client is created per call, so it is closed here on both the success and the
                // IOException path.
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * createIndex and deleteIndex use this check to decide whether to send their request at all.
     */
    public boolean isIndexExist(String index) throws IOException {
        GetIndexRequest request = new GetIndexRequest(index);
        boolean exists = this.restHighLevelClient.indices().exists(request, RequestOptions.DEFAULT);
        return exists;
    }


    /**
     * 单条插入
     */
    public boolean insert(String indexName, String typeName, String keyId, Document doc) throws Exception {
        // Single document sent as a one-item bulk. The key field is looked up ignoring case; a
        // blank or missing value becomes null so Elasticsearch assigns a generated id.
        String id = DocumentUtil.getStringIgnoreCase(doc, keyId);
        if(StringUtils.isBlank(id)) {
            id = null;
        }
        BulkRequest request = new BulkRequest();
        // Create op type: if a document with this id already exists the item fails, the bulk
        // reports failures and this returns false; with a generated id a new document is always
        // created.
        request.add(new IndexRequest(indexName, typeName).id(id)
                .opType("create").source(doc, XContentType.JSON));
        return !this.restHighLevelClient.bulk(request, this.options).hasFailures();
    }


    /**
     * All docs go into one bulk request with the INDEX op, which creates new ids and overwrites
     * existing documents whole. An empty list returns true without contacting the cluster, and a
     * single failed item makes the result false even though the other items may already be
     * written.
     */
    public boolean saveDocs(String indexName, String typeName, String keyId, List<Document> docs) throws IOException {
        BulkRequest request = new BulkRequest();
        for(Document doc : docs) {
            String id = DocumentUtil.getStringIgnoreCase(doc, keyId);
            if(StringUtils.isBlank(id)) {
                id = null;
            }
            request.add(new IndexRequest(indexName, typeName).id(id)
                    .opType(DocWriteRequest.OpType.INDEX).source(doc, XContentType.JSON));
        }
        if(request.numberOfActions() == 0) {
            return true;
        }
        return !this.restHighLevelClient.bulk(request, this.options).hasFailures();
    }

    /**
     * 批量插入
     */
    public boolean batchInsert(String indexName, String typeName, String keyId, List<Document> docs) throws Exception {
        // Same as saveDocs but with CREATE, so documents whose id already exists are rejected item
        // by item; e.g. three docs where one id already exists leaves two written and returns
        // false.
        BulkRequest request = new BulkRequest();
        for(Document doc : docs) {
            String id = DocumentUtil.getStringIgnoreCase(doc, keyId);
            if(StringUtils.isBlank(id)) {
                id = null;
            }
            request.add(new IndexRequest(indexName, typeName).id(id)
                    .opType(DocWriteRequest.OpType.CREATE).source(doc, XContentType.JSON));
        }
        if(request.numberOfActions() == 0) {
            return true;
        }
        return !this.restHighLevelClient.bulk(request, this.options).hasFailures();
    }

    /**
     * Partial update by id with docAsUpsert: fields in doc are merged into the existing document,
     * or doc becomes a new document if none has that id. Returns true once the call returns;
     * errors surface only as exceptions.
     */
    public boolean update(String indexName, String typeName, String keyId, Document doc) throws Exception {
        String id = DocumentUtil.getStringIgnoreCase(doc, keyId);
        if(StringUtils.isBlank(id)) {
            id = null;
        }
        UpdateRequest updateRequest = new UpdateRequest(indexName, "_doc", id);
        IndexRequest indexRequest = new IndexRequest(indexName, "_doc", id);
        indexRequest.source(doc);
        updateRequest.doc(indexRequest);
        updateRequest.docAsUpsert(true);
        this.restHighLevelClient.update(updateRequest, this.options);
        return Boolean.TRUE;
    }

    /**
     * Returns true once the call returns, including when no document had that id, since the
     * response result is not inspected.
     */
    public boolean delete(String indexName, String typeName, String id) throws Exception {
        DeleteRequest deleteRequest = new DeleteRequest(indexName, typeName, id);
        this.restHighLevelClient.delete(deleteRequest, this.options);
        return Boolean.TRUE;
    }

    /**
     * 列出所有index
     */
    public List<Document> listIndexs() throws Exception {
        // Keys of the alias response are index names; each becomes a Document carrying the name as
        // both text and value.
        List<Document> docs = new ArrayList();
        GetAliasesRequest request = new GetAliasesRequest();
        GetAliasesResponse getAliasesResponse = this.restHighLevelClient.indices().getAlias(request, RequestOptions.DEFAULT);
        Map<String, Set<AliasMetadata>> map = getAliasesResponse.getAliases();
        Set<String> indices = map.keySet();
        for(String key : indices) {
            Document doc = new Document();
            doc.put("text", key);
            doc.put("value", key);
            docs.add(doc);
        }
        return docs;
    }

    /**
     * 列出该index存在的types
     */
    public List<Document> listTypes(String index) throws Exception {
        // On clusters at or above the configured version, the mapping response is keyed by index
        // name and those keys are returned, since typeless mappings carry no type names. On older
        // clusters the response JSON, shaped like
        // {"idx":{"mappings":{"doc":{...},"_default_":{...}}}}, is walked and each type name
        // except _default_ is returned, here only doc.
        List<Document> docs = new ArrayList();
        boolean isHeightVersion = isHeightVersion();

        GetMappingsRequest request = new GetMappingsRequest();
        request.indices(index);
        GetMappingsResponse getAliasesResponse = this.restHighLevelClient.indices().getMapping(request, options);
        if(isHeightVersion) {
            ImmutableOpenMap<String,ImmutableOpenMap<String,MappingMetadata>> map = getAliasesResponse.mappings();
            ObjectLookupContainer<String> indicesKeys=map.keys();
            for (ObjectCursor<String> key:indicesKeys) {
                Document doc = new Document();
                doc.put("text", key.value);
                doc.put("value", key.value);
                docs.add(doc);
            }
        } else {
            // toString yields the response as JSON text, which is parsed instead of reading typed
            // accessors.
            String indexsMappingsStr = getAliasesResponse.toString();
            JSONObject indexsMappingsJson = JSONObject.parseObject(indexsMappingsStr);
            for(String indexMappings : indexsMappingsJson.keySet()) {
                JSONObject mappings = indexsMappingsJson.getJSONObject(indexMappings).getJSONObject("mappings");
                for(String type : mappings.keySet()) {
                    if ("_default_".equals(type)) {
                        continue;
                    }
                    Document doc = new Document();
                    doc.put("text", type);
                    doc.put("value", type);
                    docs.add(doc);
                }
            }
        }
        return docs;
    }

    /**
     * Lists each top-level mapped field of the index as a column Document with colId, id and
     * colName all set to the field name and colType taken from the field's declared type. The
     * response JSON text is parsed so both layouts work: typed
     * {"idx":{"mappings":{"doc":{"properties":{...}}}}} and typeless
     * {"idx":{"mappings":{"properties":{...}}}}.
     */
    public List<Document> getTypeFieldConfig(String index) throws Exception {
        List<Document> colDocs = new ArrayList();

        GetMappingsRequest request = new GetMappingsRequest();
        request.indices(index);
        // Uses the client already built for this instance.
        GetMappingsResponse response = this.restHighLevelClient.indices().getMapping(request, RequestOptions.DEFAULT);

        String indexsMappingsStr = response.toString();
        JSONObject indexsMappingsJson = JSONObject.parseObject(indexsMappingsStr);
        for(String indexMappings : indexsMappingsJson.keySet()) {
            JSONObject mappings = indexsMappingsJson.getJSONObject(indexMappings).getJSONObject("mappings");
            for(String type : mappings.keySet()) {
                // _default_ is skipped; in the typeless layout mappings itself holds properties,
                // so any key other than properties is mapping metadata and is skipped too.
                if ("_default_".equals(type) || (mappings.containsKey("properties") && !"properties".equals(type))) {
                    continue;
                }
                //为了兼容升级后的json结构体
                JSONObject properties = mappings.getJSONObject(type).getJSONObject("properties");
                // Typeless trace: type is properties and mappings.properties has no nested
                // properties key, so the field map falls back to mappings.properties; e.g.
                // {"name":{"type":"text"}} yields one column name of type text.
                if(Objects.isNull(properties) && "properties".equals(type)){
                    properties = mappings.getJSONObject("properties");
                }
                Document fieldConfigDoc = new Document(properties);
                for(String fieldId : fieldConfigDoc.keySet()) {
                    Document colDoc = new Document();
                    colDoc.put("colId", fieldId);
                    colDoc.put("id", fieldId);
                    colDoc.put("colName", fieldId);
                    // The path $.<field>.type reads the declared type; object fields that declare
                    // only nested properties have no type at this level.
                    colDoc.put("colType", DocumentUtil.readPathValue(fieldConfigDoc, "$."+fieldId+".type"));
                    colDocs.add(colDoc);
                }
            }
        }
        return colDocs;
    }


    /**
     * containQueryMap must be non-null here, unlike in list.
     */
    public Long count(String indexName,Map<String,String> containQueryMap){
        // All entries are ANDed as exact term matches; an empty map gives a bool query with no
        // clauses, which counts every document. Term queries compare unanalyzed values, so
        // filtering a text field may need its .keyword subfield. Client errors are rethrown
        // unchecked.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        for(String key:containQueryMap.keySet()){
            queryBuilder.must(QueryBuilders.termQuery(key,containQueryMap.get(key)));
        }
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);

        CountRequest countRequest = new CountRequest(indexName);
        countRequest.source(sourceBuilder);
        CountResponse countResponse = null;
        try {
            countResponse = this.restHighLevelClient.count(countRequest, this.options);
            return countResponse.getCount();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Contain entries become required term matches and exclude entries forbidden ones; either map
     * may be null. The type filter applies only when typeName is non-blank. No size is set, so
     * only the default of 10 hits comes back. Each hit's source becomes a Document with the hit id
     * stored under "id", replacing any source field of that name.
     */
    public List<Document> list(String indexName, String typeName, Map<String,String> containQueryMap,Map<String,String> excludeQueryMap) throws Exception {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if(containQueryMap!=null){
            for(String key:containQueryMap.keySet()){
                queryBuilder.must(QueryBuilders.termQuery(key,containQueryMap.get(key)));
            }
        }
        if(excludeQueryMap!=null){
            for(String key:excludeQueryMap.keySet()){
                queryBuilder.mustNot(QueryBuilders.termQuery(key,excludeQueryMap.get(key)));
            }
        }
        sourceBuilder.query(queryBuilder);

        SearchRequest searchRequest = new SearchRequest(indexName);
        if(StringUtils.isNotBlank(typeName)) {
            searchRequest.types(typeName);
        }
        searchRequest.source(sourceBuilder);
        SearchResponse searchResp = this.restHighLevelClient.search(searchRequest, this.options);
        List<Document> data = new ArrayList();
        SearchHit[] searchHitArr = searchResp.getHits().getHits();
        for(SearchHit searchHit : searchHitArr) {
            Document doc = new Document(searchHit.getSourceAsMap());
            doc.put("id", searchHit.getId());
            data.add(doc);
        }
        return data;
    }

    /**
     * Like list but paged and sorted: from is the offset of the first hit and size the page
     * length, e.g. from 20 and size 10 returns hits 21 to 30 of the sorted result.
     */
    public List<Document> listByPage(String indexName, String typeName, Integer from,
                                     Integer size,Map<String,String> containQueryMap,Map<String,String> excludeQueryMap,
                                     Map<String,Object> sortFieldMap) throws Exception {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        if(sortFieldMap!=null){
            // A sort value equal to exactly "asc" sorts ascending; any other value sorts
            // descending. Sort keys apply in the map's iteration order, so an insertion-ordered
            // map keeps the intended priority.
            sortFieldMap.keySet().stream().forEach(key -> sourceBuilder.sort(key,sortFieldMap.get(key).equals("asc")? SortOrder.ASC: SortOrder.DESC));
        }

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if(containQueryMap!=null){
            for(String key:containQueryMap.keySet()){
                queryBuilder.must(QueryBuilders.termQuery(key,containQueryMap.get(key)));
            }
        }
        if(excludeQueryMap!=null){
            for(String key:excludeQueryMap.keySet()){
                queryBuilder.mustNot(QueryBuilders.termQuery(key,excludeQueryMap.get(key)));
            }
        }
        sourceBuilder.from(from);
        sourceBuilder.size(size);
        sourceBuilder.query(queryBuilder);

        SearchRequest searchRequest = new SearchRequest(indexName);
        if(StringUtils.isNotBlank(typeName)) {
            searchRequest.types(typeName);
        }
        searchRequest.source(sourceBuilder);
        SearchResponse searchResp = this.restHighLevelClient.search(searchRequest, this.options);
        List<Document> data = new ArrayList();
        SearchHit[] searchHitArr = searchResp.getHits().getHits();
        for(SearchHit searchHit : searchHitArr) {
            Document doc = new Document(searchHit.getSourceAsMap());
            doc.put("id", searchHit.getId());
            data.add(doc);
        }
        return data;
    }

    /**
     * 是否高版本
     */
    public boolean isHeightVersion() throws Exception{
        // Asks the cluster for its version on every call and compares it with es.height.version
        // from configuration, 7.0.0 when unset; e.g. a cluster at 6.8.0 gives false and one at
        // 7.10.2 gives true.
        MainResponse mainResponse = this.restHighLevelClient.info(options);
        //配置文件中维护 es高版本起始版本，默认 7.0.0
        String heightVersion = ConfigUtil.getConfig("es.height.version","7.0.0");
        return Version.fromString(mainResponse.getVersion().getNumber()).onOrAfter(Version.fromString(heightVersion));
    }

}
