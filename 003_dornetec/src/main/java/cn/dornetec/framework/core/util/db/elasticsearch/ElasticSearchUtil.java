/*
 * Wraps an Elasticsearch RestHighLevelClient built from a stored data source configuration, and
 * exposes index management, document writes, mapping lookups and term-filtered counts and searches
 * over it. getInstance is the only way to get an instance: it loads the configuration, decrypts
 * the password and builds the client, which every later call then shares. Writes go through bulk,
 * update or delete requests, keyed by an id read from each Document. Lookups turn aliases and
 * mappings into simple text/value or column Documents, and searches return each hit's source with
 * its id added. The caller owns the instance and must call close to release the client's
 * connections.
 */
package cn.dornetec.framework.core.util.db.elasticsearch;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.carrotsearch.hppc.ObjectLookupContainer;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.bson.Document;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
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

/**
 * Elastic Search 服务端操作帮助类
 */
public class ElasticSearchUtil {

    /**
     * Resolved from the BeanFactory when the class is initialised, so the container must be ready
     * before this class is first used.
     */
    private static IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);

    /**
     * Suffix of the keyword subfield that Elasticsearch's default dynamic mapping adds to string
     * fields; term queries and sorts on that subfield work on exact, unanalysed values.
     */
    public static final String KEYWORD = ".keyword";

    /**
     * Built by getRestClient and shared by every request method; all of them dereference it, so it
     * must be set before any of them runs.
     */
    public RestHighLevelClient restHighLevelClient;
    /**
     * Configuration id this instance was created from.
     */
    public String dataSourceId;
    /**
     * RequestOptions.DEFAULT reused for most requests; the methods that pass
     * RequestOptions.DEFAULT directly send the same options.
     */
    private final RequestOptions options = RequestOptions.DEFAULT;
    // es服务器开放端口
    private int port = 9200;
    /**
     * Comma-separated host names without scheme or port, since each entry is combined with the
     * single port field.
     */
    private String hosts = "";
    /**
     * Defaults are replaced by getInstance from the stored configuration.
     */
    private String userName = "elastic";
    private String password = "";

    /**
     * Builds a ready-to-use instance: throws if no configuration exists for the id, otherwise
     * copies its connection settings and creates the client at once.
     */
    public static ElasticSearchUtil getInstance(String dataSourceId) throws Exception {
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        if(dataSourceConfig == null){
            throw new Exception("数据源("+dataSourceId+")不存在!");
        }
        ElasticSearchUtil ins = new ElasticSearchUtil();
        ins.dataSourceId = dataSourceId;
        ins.userName = dataSourceConfig.getUserId();
        // The stored password is encrypted, so it is decrypted with DesUtil before it is handed to
        // the credentials provider.
        ins.password =  DesUtil.decrypt(dataSourceConfig.getPassword());
        ins.port = dataSourceConfig.getPort();
        // For this kind of data source the jdbcUrl field carries the comma-separated Elasticsearch
        // host list, not a JDBC URL.
        ins.hosts = dataSourceConfig.getJdbcUrl();
        // Builds the client eagerly, so the returned instance can send requests straight away.
        ins.getRestClient();
        return ins;
    }

    /**
     * 构造函数(构造函数私有化)
     */
    private ElasticSearchUtil() { }


    /***
     * 关闭连接
     */
    public void close() throws IOException {
        // Shuts down the underlying low-level RestClient and its connection pool; the instance
        // cannot send requests afterwards.
        this.restHighLevelClient.close();
    }

    /**
     * 获取 RestHighLevelClient 客户端
     * @return RestHighLevelClient 客户端
     */
    public RestHighLevelClient getRestClient() {
        // The host string is split on commas with no trimming, so "es1,es2" gives two hosts, while
        // a blank string gives a single empty host name.
        String hostStr = this.hosts;
        String[] hostArr = hostStr.split(",");
        // Only when both user name and password are blank is the anonymous branch taken; if either
        // one is set, credentials are sent even if the other is empty.
        if(StringUtils.isBlank(this.password) && StringUtils.isBlank(this.userName)){
            //构建连接对象, 无帐密时只使用第一个地址
            this.restHighLevelClient = new RestHighLevelClient(
                    RestClient.builder(
                            new HttpHost(hostArr[0], port, "http")
                    )
            );
        }else{
            HttpHost[] httpHosts = new HttpHost[hostArr.length];

            for (int i = 0; i < hostArr.length; i++) {
                httpHosts[i] = new HttpHost(hostArr[i], port, "http");
            }
            //帐密
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY makes the same user name and password apply to every host and realm in
            // the list.
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName,password));
            //处理超时及连接池配置
            RestClientBuilder builder = RestClient.builder(httpHosts)
                    .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                        @Override
                        public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                            // A negative value leaves each timeout undefined in HttpClient's
                            // RequestConfig, which replaces the connect and socket limits that
                            // RestClientBuilder would otherwise set.
                            requestConfigBuilder.setConnectTimeout(-1);
                            requestConfigBuilder.setSocketTimeout(-1);
                            requestConfigBuilder.setConnectionRequestTimeout(-1);
                            return requestConfigBuilder;
                        }
                    }).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                        @Override
                        public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                            // With the auth cache disabled, credentials are not kept per host for
                            // preemptive sending; the provider supplies them when the server
                            // answers with an authentication challenge.
                            httpClientBuilder.disableAuthCaching();
                            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                        }
                    });
            // Stores the client in the shared field so that every later operation uses it.
            restHighLevelClient = new RestHighLevelClient(builder);
        }
        return restHighLevelClient;
    }

    /***
     * 创建索引
     * @param index 索引名称
     */
    public boolean createIndex(String index) throws IOException {
        // The existence check lets an existing index return false instead of reaching create,
        // which Elasticsearch would reject for a duplicate name.
        if(isIndexExist(index)){
            LogUtil.info("Index is exits!");
            return false;
        }
        CreateIndexRequest request = new CreateIndexRequest(index);
        CreateIndexResponse response = restHighLevelClient.indices().create(request, this.options);
        //客户端响应
        LogUtil.info("创建索引{}成功",index);
        // True only if the cluster acknowledged the creation within its timeout.
        return response.isAcknowledged();
    }

    /**
     * 删除索引
     * @param index 索引名称
     */
    public  boolean deleteIndex(String index) throws IOException {
        // A missing index returns false instead of sending a delete that Elasticsearch would
        // reject as index-not-found.
        if (!isIndexExist(index)) {
            LogUtil.info("Index is not exits!");
            return false;
        }
        DeleteIndexRequest request = new DeleteIndexRequest (index);
        AcknowledgedResponse delete = restHighLevelClient.indices().delete(request, this.options);
        LogUtil.info("删除索引{}成功",index);
        return delete.isAcknowledged();
    }

    /***
     * 判断索引是否存在
     * @param index 索引名称
     */
    public boolean isIndexExist(String index) throws IOException {
        GetIndexRequest request = new GetIndexRequest(index);
        // Sends a HEAD request for the index; it returns false rather than throwing when the index
        // is absent.
        boolean exists = this.restHighLevelClient.indices().exists(request, RequestOptions.DEFAULT);
        return exists;
    }

    /**
     * 往索引中添加一条数据
     *
     * @param indexName     索引名字
     * @param typeName 索引type
     * @param keyId    数据主键字段
     * @param doc    数据
     * @return boolean 执行是否成功
     */
    public boolean insert(String indexName, String typeName, String keyId, Document doc) throws Exception {
        // The id is looked up by keyId, ignoring case; a blank value becomes null so that
        // Elasticsearch generates an id. The key field also stays in the stored source.
        String id = DocumentUtil.getStringIgnoreCase(doc,keyId);
        if(StringUtils.isBlank(id)){
            id = null;
        }

        // 1 准备关于索引的request
        BulkRequest request = new BulkRequest();
        // A single-item bulk with op type create: an existing id fails that item rather than
        // overwriting it. Bulk reports such failures in the response instead of throwing, hence
        // the hasFailures check below.
        request.add(new IndexRequest(indexName,typeName)
                .id(id)
                .opType("create").source(doc,XContentType.JSON));
        BulkResponse response = restHighLevelClient.bulk(request, options);
        if(response.hasFailures()){
            throw new Exception(response.buildFailureMessage());
        }
        return Boolean.TRUE;
    }

    /**
     * 往索引中保存多条数据(已存在则覆盖)
     *
     * @param indexName     索引名字
     * @param typeName 索引type
     * @param keyId    数据主键字段
     * @param docs    数据
     * @return boolean 执行是否成功
     */
    public boolean saveDocs(String indexName, String typeName, String keyId, List<Document> docs) throws IOException {
        // 1 准备关于索引的request
        BulkRequest request = new BulkRequest();
        // An empty list sends no request and returns true.
        for (Document doc : docs){
            // Same id rule as insert: a blank or absent key gives a null id, and that document is
            // stored under a generated id.
            String id = DocumentUtil.getStringIgnoreCase(doc,keyId);
            if(StringUtils.isBlank(id)){
                id = null;
            }
            // Op type INDEX replaces any document that already has the same id, which is what
            // gives this method its overwrite behaviour.
            request.add(new IndexRequest(indexName,typeName)
                    .id(id)
                    .opType(DocWriteRequest.OpType.INDEX)
                    .source(doc,XContentType.JSON));
        }
        if(request.numberOfActions() == 0){
            return Boolean.TRUE;
        }
        // Only transport-level errors surface here as IOException; the per-item results in the
        // bulk response are not read.
        restHighLevelClient.bulk(request, options);
        return Boolean.TRUE;
    }

    /**
     * 往索引中添加多条数据
     *
     * @param indexName     索引名字
     * @param typeName 索引type
     * @param keyId    数据主键字段
     * @param docs    数据
     * @return boolean 执行是否成功
     */
    public boolean batchInsert(String indexName, String typeName, String keyId, List<Document> docs) throws Exception {
        // 1 准备关于索引的request
        BulkRequest request = new BulkRequest();
        // Every document is queued before anything is sent, so the whole list goes to
        // Elasticsearch in one bulk request.
        for (Document doc : docs){
            String id = DocumentUtil.getStringIgnoreCase(doc,keyId);
            if(StringUtils.isBlank(id)){
                id = null;
            }
            // Op type CREATE makes each item with an id that already exists fail on its own, while
            // the other items in the same request are still written.
            request.add(new IndexRequest(indexName,typeName)
                    .id(id)
                    .opType(DocWriteRequest.OpType.CREATE)
                    .source(doc,XContentType.JSON));
        }
        // An empty list returns true without sending a request.
        if(request.numberOfActions() == 0){
            return Boolean.TRUE;
        }
        BulkResponse response = restHighLevelClient.bulk(request, options);
        // A single failed item throws with the combined failure message, even though the items
        // that succeeded stay written.
        if(response.hasFailures()){
            throw new Exception(response.buildFailureMessage());
        }
        return Boolean.TRUE;
    }

    /**
     * 修改索引中对应id的一条数据
     *
     * @param indexName     索引名字
     * @param typeName 索引type
     * @param keyId    数据主键字段
     * @param doc    修改后的数据
     * @return boolean 执行是否成功
     */
    public boolean update(String indexName, String typeName, String keyId, Document doc) throws Exception {
        // A blank id becomes null here, and an update request needs a document id.
        String id = DocumentUtil.getStringIgnoreCase(doc,keyId);
        if(StringUtils.isBlank(id)){
            id = null;
        }

        // The type is fixed to "_doc" on both requests, whatever typeName is passed in.
        UpdateRequest updateRequest = new UpdateRequest(indexName,"_doc", id);
        IndexRequest indexRequest = new IndexRequest(indexName,"_doc", id);
        indexRequest.source(doc);

        // The IndexRequest source serves as a partial document: its fields are merged into the
        // stored document, and fields it omits keep their current values.
        updateRequest.doc(indexRequest);

        updateRequest.docAsUpsert(true);//不存存在就创建

        // The update response is not read; true is returned whenever the call completes without
        // throwing.
        restHighLevelClient.update(updateRequest, this.options);
        return Boolean.TRUE;
    }

    /**
     * 删除索引中对应id的数据
     *
     * @param indexName     索引名字
     * @param typeName 索引type
     * @param id    索引id
     * @return boolean 执行是否成功
     */
    public boolean delete(String indexName, String typeName,String id) throws Exception {
        // Deletes by the id given directly, unlike the write methods, which read the id from a
        // Document.
        DeleteRequest deleteRequest = new DeleteRequest(indexName,typeName,id);
        restHighLevelClient.delete(deleteRequest, this.options);
        return Boolean.TRUE;
    }

    /**
     * Lists index names as text/value pairs.
     */
    public List<Document> listIndexs() throws Exception {
        List<Document> docs = new ArrayList<>();
        GetAliasesRequest request=new GetAliasesRequest();
        // A GetAliasesRequest with no alias names asks for the aliases of every index, and the
        // response map is keyed by index name.
        GetAliasesResponse getAliasesResponse = restHighLevelClient.indices().getAlias(request, RequestOptions.DEFAULT);
        Map<String, Set<AliasMetadata>> map=getAliasesResponse.getAliases();
        Set<String> indices = map.keySet();
        Document doc = null;
        for(String key: indices){
            doc = new Document();
            doc.put("text",key);
            doc.put("value",key);
            docs.add(doc);
        }
        return docs;
    }

    /**
     * Lists the mapping type names of the given index, or of every index it matches, as text/value
     * pairs.
     */
    public List<Document> listTypes(String index) throws Exception {
        List<Document> docs = new ArrayList<>();
        GetMappingsRequest request = new GetMappingsRequest();
        request.indices(index);
        GetMappingsResponse mappingsResponse = restHighLevelClient.indices().getMapping(request,options);
        ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> map = mappingsResponse.mappings();
        // The outer mappings map is keyed by index name; each index maps its type names to their
        // mappings, so the types are the keys of the inner maps.
        Document doc = null;
        // When the name matches several indices, a type name shared by them appears once per
        // index, because there is no de-duplication.
        for (ImmutableOpenMap<String, MappingMetadata> typeMappings : map.values()) {
            ObjectLookupContainer<String> typeKeys = typeMappings.keys();
            for (Iterator<ObjectCursor<String>> iterator = typeKeys.iterator(); iterator.hasNext(); ) {
                ObjectCursor<String> key =  iterator.next();
                doc = new Document();
                doc.put("text",key.value);
                doc.put("value",key.value);
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * Turns an index mapping into one column Document per field. For example,
     * {"properties":{"name":{"type":"text"}}} gives colId, id and colName "name" with colType
     * "text".
     */
    public List<Document> getTypeFieldConfig(String index) throws Exception {
        List<Document> colDocs = new ArrayList<>();
        GetMappingsRequest request = new GetMappingsRequest();
        request.indices(index);
        GetMappingsResponse response = restHighLevelClient.indices().getMapping(request, RequestOptions.DEFAULT);
        ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetadata>> map = response.mappings();
        Iterator<ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetadata>>> it = map.iterator();
        Document fieldConfigDoc;
        Document colDoc;
        LinkedHashMap<String, Object> fieldsMap;
        while (it.hasNext()) {
            // The outer cursor runs over indices, and the inner iterator runs over each index's
            // type-to-mapping entries.
            ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetadata>> mapMeta = it.next();
            Iterator<MappingMetadata> metaIt = mapMeta.value.values().iterator();
            while (metaIt.hasNext()) {
                MappingMetadata mappingMetaData = metaIt.next();
                // Each top-level key of the mapping source (such as "properties") whose value is a map
                // is read as a map of field name to field definition.
                for(String mappingKey : mappingMetaData.getSourceAsMap().keySet()){
                    Object mappingValue = mappingMetaData.getSourceAsMap().get(mappingKey);
                    // Top-level mapping entries whose value is not a LinkedHashMap, such as scalar
                    // settings, are skipped.
                    if(!(mappingValue instanceof LinkedHashMap)){
                        continue;
                    }
                    fieldsMap = (LinkedHashMap<String, Object>) mappingValue;
                    fieldConfigDoc = new Document(fieldsMap);
                    for(String fieldId:fieldConfigDoc.keySet()){
                        colDoc = new Document();

                        colDoc.put("colId",fieldId);
                        colDoc.put("id",fieldId);
                        colDoc.put("colName",fieldId);
                        // The type is read with the JSON path "$.<field>.type". Object fields that
                        // define nested properties instead of a type get whatever readPathValue
                        // returns for a missing path.
                        colDoc.put("colType",DocumentUtil.readPathValue(fieldConfigDoc,"$."+fieldId+".type"));
                        colDocs.add(colDoc);
                    }
                }
            }
        }
        return colDocs;
    }


    /**
     * Counts the documents that match every key/value pair exactly. The map must not be null, and
     * an empty map gives a bool query with no clauses, which counts every document.
     */
    public Long count(final String indexName, final Map<String, String> containQueryMap) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        //es每个字段都能进行全文检索，直接操作字段，能够提高检索速度
        for (String key : containQueryMap.keySet()) {
            // A term query compares the value as given, with no analysis, so it matches analysed
            // text fields only when the stored token is identical; keyword fields match exactly.
            queryBuilder.must(QueryBuilders.termQuery(key, containQueryMap.get(key)));
        }
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        CountRequest countRequest = new CountRequest(new String[]{indexName});
        countRequest.source(sourceBuilder);
        try {
            CountResponse countResponse = this.restHighLevelClient.count(countRequest, this.options);
            return countResponse.getCount();
        } catch (Exception e) {
            // The checked IOException from count is rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike count, either map may be null, and a null map adds no clauses.
     */
    public List<Document> list(final String indexName, String typeName,final Map<String, String> containQueryMap,final Map<String, String> excludeQueryMap)
            throws Exception {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        //es每个字段都能进行全文检索，直接操作字段，能够提高检索速度
        if(containQueryMap != null){
            for (String key : containQueryMap.keySet()) {
                queryBuilder.must(QueryBuilders.termQuery(key, containQueryMap.get(key)));
            }
        }
        if(excludeQueryMap != null){
            for (String key : excludeQueryMap.keySet()) {
                // Each exclude entry becomes a mustNot term clause, which removes every document
                // with that exact value.
                queryBuilder.mustNot(QueryBuilders.termQuery(key, excludeQueryMap.get(key)));
            }
        }
        sourceBuilder.query(queryBuilder);
        SearchRequest searchRequest = new SearchRequest(new String[]{indexName});
        if(StringUtils.isNotBlank(typeName)){
            // Filters by type only when one is given; otherwise all types of the index are
            // searched.
            searchRequest.types(typeName);
        }
        searchRequest.source(sourceBuilder);
        // No size is set, so Elasticsearch returns at most its default of 10 hits.
        SearchResponse searchResp = restHighLevelClient.search(searchRequest, this.options);
        List<Document> data = new ArrayList<>();
        for (SearchHit searchHit : searchResp.getHits().getHits()) {
            Document doc = new Document(searchHit.getSourceAsMap());
            // The hit's _id is written under "id", which overwrites any source field of that name.
            doc.put("id",searchHit.getId());
            data.add(doc);
        }
        return data;
    }

    /**
     * Pages with from/size: from=20 and size=10 return hits 21 to 30 of the sorted result, that
     * is, the third page of 10.
     */
    public List<Document> listByPage(final String indexName, String typeName,final Integer from, final Integer size,
                             final Map<String, String> containQueryMap,final Map<String, String> excludeQueryMap,final String sortFieldId,
                             final boolean isAscFlag)
            throws Exception {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // No sort field means results keep Elasticsearch's relevance order. Sorting on an analysed
        // text field is rejected unless fielddata is enabled, so a keyword field, for example name
        // + KEYWORD, is what works here.
        if(StringUtils.isNotBlank(sortFieldId)) {
            if(isAscFlag){
                sourceBuilder.sort(sortFieldId, SortOrder.ASC);
            }else{
                sourceBuilder.sort(sortFieldId, SortOrder.DESC);
            }
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        //es每个字段都能进行全文检索，直接操作字段，能够提高检索速度
        if(containQueryMap != null){
            for (String key : containQueryMap.keySet()) {
                queryBuilder.must(QueryBuilders.termQuery(key, containQueryMap.get(key)));
            }
        }
        if(excludeQueryMap != null){
            for (String key : excludeQueryMap.keySet()) {
                queryBuilder.mustNot(QueryBuilders.termQuery(key, excludeQueryMap.get(key)));
            }
        }
        // from and size are unboxed to int here, so a null for either throws NullPointerException
        // before any request is sent.
        sourceBuilder.from(from);
        sourceBuilder.size(size);
        sourceBuilder.query(queryBuilder);
        SearchRequest searchRequest = new SearchRequest(new String[]{indexName});
        if(StringUtils.isNotBlank(typeName)){
            searchRequest.types(typeName);
        }
        searchRequest.source(sourceBuilder);
        SearchResponse searchResp = restHighLevelClient.search(searchRequest, this.options);
        List<Document> data = new ArrayList<>();
        // The returned list holds only the requested page; the total hit count is not passed back.
        for (SearchHit searchHit : searchResp.getHits().getHits()) {
            Document doc = new Document(searchHit.getSourceAsMap());
            doc.put("id",searchHit.getId());
            data.add(doc);
        }
        return data;
    }

}
