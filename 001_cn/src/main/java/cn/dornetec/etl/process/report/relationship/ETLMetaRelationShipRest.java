/*
 * Builds the lineage graph of one table as a JSON view of nodes and links, from the
 * source-to-target table pairs stored in each process config's relationshipColumns JSON. The REST
 * method loads those configs once, walks upstream with listBeforeChildrenNode, then downstream
 * with listAfterChildrenNode; both fill the same node and link lists, which drop duplicates by
 * case-insensitive name. getNumberOfLevels then swaps each node's walk level for its model's level
 * and measures link chains inside each level, fixLevel turns that into a column index newLevel,
 * and fixXY sets coordinates and model details. The steps must run in this order, since each reads
 * fields the one before it wrote.
 */
package cn.dornetec.etl.process.report.relationship;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

import ru.yandex.clickhouse.util.apache.StringUtils;

/**
 * @title：表血缘关系
 **/
@BeanConfig(appId = "etl", beanId = "ETLMetaRelationShipRest", beanName = "元数据血缘关系分析", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/relationship")
public class ETLMetaRelationShipRest {

    /**
     * Source of the process configs whose relationshipColumns JSON holds the table pairs; it is
     * queried once per request.
     */
    private IETLProcessModelConfigDao processModelConfigDao;

    /**
     * Looks up model entries by tableName, both for the real level of a node and for the detail
     * fields shown on it.
     */
    private IModelConfigDao modelConfigDao;

    @RestConfig(configName = "元数据模型的血缘关系", method = "GET", url = "/metatable/link")
    @Params({@Param(id = "tableName", name = "数据库表名", required = true)})
    public DocAndView getRelationShipByTableNameLink(String tableName) throws Exception {
        //查询出所有关联表的数据配置
        Bson filters = Filters.and(Filters.ne("relationshipColumns", ""), Filters.exists("relationshipColumns"));
        // Only configName, processId and relationshipColumns are fetched, and every later walk and
        // check reuses this list instead of querying again.
        List<Document> allNodes = MongoUtil.listDocs(processModelConfigDao.getCollection(), filters, "configName,processId,relationshipColumns");

        List<Document> nodeDocs = new ArrayList<>();
        List<Document> linkDocs = new ArrayList<>();
        // The response body holds the very lists the walks fill, so later changes to their
        // Documents show in the output.
        Document doc = new Document();
        doc.put("nodes", nodeDocs);
        doc.put("links", linkDocs);

        //向前递归
        int[] alevel = new int[]{0};
        // Empty here; the upstream walk takes each node's process name and id from the config it
        // reads, not from these arguments.
        String processName = "";
        String processId = "";
        // Upstream tables get negative levels, starting at -1 for direct parents. The queried
        // table is not added at level 0 here, so the downstream walk can add it with the process
        // found below.
        listBeforeChildrenNode(tableName, allNodes, nodeDocs, linkDocs, alevel, processName, processId);
        //取第一个涉及当前表的流程
        l1:
        for (Document nodeConfig : allNodes) {
            String relationshipColumns = nodeConfig.getString("relationshipColumns");
            List<Document> tableConfigDocs = JsonUtil.jsonArray2docs(relationshipColumns);
            for (Document tableConfigDoc : tableConfigDocs) {
                String sourceTableNameItem = tableConfigDoc.getString("srcTableName");
                String targetTableName = tableConfigDoc.getString("targetTableName");
                // Exact, case-sensitive match, unlike the walks, which ignore case; the first
                // config in list order naming the table as source or target wins.
                if (Objects.equals(tableName, sourceTableNameItem) || Objects.equals(tableName, targetTableName)) {
                    processName = nodeConfig.getString("configName");
                    processId = nodeConfig.getString("processId");
                    break l1;
                }
            }
        }
        if (StringUtils.isBlank(processName)) processName = "未找到";
        //向后递归
        int[] blevel = new int[]{0};
        // Adds the queried table at level 0, unless the upstream walk already added it, as in a
        // cycle, and downstream tables at 1, 2 and so on.
        listAfterChildrenNode(tableName, allNodes, nodeDocs, linkDocs, blevel, processName, processId);

        //计算每一级里面的个数
        Document numberOfLevelsDoc = getNumberOfLevels(nodeDocs, linkDocs);
        //修复level层级
        nodeDocs = numberOfLevelsDoc.getList("nodeDocs", Document.class);
        // nodeDocs now names the new list from getNumberOfLevels. It holds the same Document
        // objects as the response's nodes list, so the fixes below still reach the output, while
        // the response keeps its original order.
        Document childrenLevelNumberDoc = numberOfLevelsDoc.get("childrenLevelNumberDoc", Document.class);
        fixLevel(nodeDocs, childrenLevelNumberDoc);
        //修复x,y坐标
        fixXY(nodeDocs, tableName);
        return ViewUtil.getJsonView(doc);
    }

    /**
     * Returns the nodes regrouped by level, plus, per level key, the longest chain of links
     * between tables of that level; each node also gains childrenLevel and singleFlag.
     */
    private Document getNumberOfLevels(List<Document> nodeDocs, List<Document> linkDocs) throws Exception {
        Document doc = new Document();
        Document resDoc = new Document();

        //修复真实的level，根据模型中的modelLevel为准
        for (Document nodeDoc : nodeDocs) {
            String name = nodeDoc.getString("name");
            // When the table has a model, its modelLevel overrides the walk level; with several
            // entries the last one listed wins, and with none the walk level stays.
            List<P_ModelConfigEntry> objs = modelConfigDao.listByFilters(Filters.eq("tableName", name));
            for (P_ModelConfigEntry obj : objs) {
                nodeDoc.put("level", obj.getModelLevel());
            }
            // Levels become String keys, because Document keys are strings; fixLevel reads them
            // back the same way.
            String level = String.valueOf(nodeDoc.getInteger("level"));

            List<Document> list;
            if (doc.containsKey(level)) {
                list = doc.getList(level, Document.class);
            } else {
                list = new ArrayList<>();
            }
            list.add(nodeDoc);

            doc.put(level, list);
        }

        List<Document> newList = new ArrayList<>();
        //重新计算同级别之内的childrenLevel
        Document childrenLevelNumberDoc = new Document();
        // Document keeps insertion order, so groups follow the order in which their first node was
        // met.
        Set<String> levelSet = doc.keySet();
        for (String level : levelSet) {
            List<Document> list = doc.getList(level, Document.class);
            List<String> tableNameList = new ArrayList<>();
            for (Document document : list) {
                tableNameList.add(document.getString("name"));
            }
            int childrenLevelNumber = 0;
            for (Document document : list) {
                String name = document.getString("name");
                // Example: a level with A, B, C, D and links A->B and B->C gives C 2, B 1, A 0 and
                // D 0, so that level's maximum is 2.
                int childrenLevel = getNumberOfLevelsByNameBetweenTheSameLevel(linkDocs, tableNameList, name, 0);
                if (childrenLevel > childrenLevelNumber) {
                    childrenLevelNumber = childrenLevel;
                }
                document.put("childrenLevel", childrenLevel);
                // True when name is not the source of a link to another table of the same level;
                // in the example C and D are true, A and B false.
                document.put("singleFlag", hasRelationshipBetweenTheSameLevel(linkDocs, tableNameList, name));
                newList.add(document);
            }
            childrenLevelNumberDoc.put(level, childrenLevelNumber);

        }
        resDoc.put("nodeDocs", newList);
        resDoc.put("childrenLevelNumberDoc", childrenLevelNumberDoc);
        return resDoc;

    }

    /**
     * Returns false as soon as a link starts at name and ends inside the same level group; true
     * otherwise, including when linkDocs is empty.
     */
    private boolean hasRelationshipBetweenTheSameLevel(List<Document> linkDocs, List<String> tableNameList, String name) {
        for (Document linkDoc : linkDocs) {
            String source = linkDoc.getString("source");
            String target = linkDoc.getString("target");
            if (tableNameList.contains(source) && tableNameList.contains(target) && Objects.equals(name, source)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks upstream from name through links whose source is in the same level. At each step it
     * follows only the first such link and adds one per hop to i, at most one hop less than the
     * level has tables, so a cycle inside the level ends.
     */
    private int getNumberOfLevelsByNameBetweenTheSameLevel(List<Document> linkDocs, List<String> tableNameList, String name, int i) {
        for (Document linkDoc : linkDocs) {
            if (Objects.equals(linkDoc.getString("target"), name)) {
                if (tableNameList.contains(linkDoc.getString("source")) && i < tableNameList.size() - 1) {
                    i++;
                    i = getNumberOfLevelsByNameBetweenTheSameLevel(linkDocs, tableNameList, linkDoc.getString("source"), i);
                    // Only the first matching in-level link is followed, so with two upstream
                    // parents in the level the count depends on link order.
                    break;
                }

            }
        }
        return i;
    }


    /**
     * 根据同级别内的层级数修复节点的newLevel
     *
     * @param nodeDocs
     * @param childrenLevelNumberDoc
     */
    private void fixLevel(List<Document> nodeDocs, Document childrenLevelNumberDoc) throws Exception {
        //修复level
        for (Document nodeDoc : nodeDocs) {
            // Step one: newLevel is level plus childrenLevel, but nodes with singleFlag set take
            // the level's maximum. In the example A sits at level, B at level+1, and C and D both
            // at level+2.
            int level = nodeDoc.getInteger("level", 0);
            Boolean singleFlag = nodeDoc.getBoolean("singleFlag");

            // Every node's level is a key here, since getNumberOfLevels grouped the same nodes by
            // the same level values.
            Integer childrenLevelNumber = childrenLevelNumberDoc.getInteger(String.valueOf(level));
            int childrenLevel = nodeDoc.getInteger("childrenLevel", 0);
            if (singleFlag) childrenLevel = childrenLevelNumber;
            nodeDoc.put("newLevel", level + childrenLevel);
        }

        //修复上游，同级别的数据把上级的个数加上同级的位置
        for (Document nodeDoc : nodeDocs) {
            // Step two: each level numerically below this node's level adds its maximum, so levels
            // never share a column. Example: levels -1, 0, 1 with maxima 2, 0, 1; level -1 spans
            // columns -1 to 1, a level 0 node gets 0 + 0 + 2 = 2, and a level 1 node with
            // childrenLevel 0 and singleFlag false gets 1 + 2 + 0 = 3.
            int level = nodeDoc.getInteger("level", 0);
            Set<String> childrenLevelNumberDocKey = childrenLevelNumberDoc.keySet();
            Integer newLevel = nodeDoc.getInteger("newLevel");
            for (String childrenLevelStr : childrenLevelNumberDocKey) {
                int childrenLevel = Integer.parseInt(childrenLevelStr);
                if (level > childrenLevel) {
                    Integer childrenLevelNumber = childrenLevelNumberDoc.getInteger(childrenLevelStr);
                    newLevel += childrenLevelNumber;
                }
            }
            nodeDoc.put("newLevel", newLevel);
        }

    }


    /**
     * 向前递归，直到找到最顶级的表
     *
     * @param currentTableName
     * @param allNodes
     * @param nodeDocs
     * @param linkDocs
     * @param level
     */
    private void listBeforeChildrenNode(String currentTableName, List<Document> allNodes, List<Document> nodeDocs, List<Document> linkDocs, int[] level, String processName, String processId) {
        Document nodeDoc = new Document();
        // Level 0 is the queried table, which the downstream walk adds; deeper calls add the table
        // they were called for.
        if (level[0] != 0) {
            nodeDoc.put("name", currentTableName);
            nodeDoc.put("level", level[0]);
            nodeDoc.put("processName", processName);
            nodeDoc.put("processId", processId);
            addToNodeDocs(nodeDoc, nodeDocs);
        }

        // Decremented before the scan, so every parent found in this call sits one level further
        // upstream; each recursion gets a copy, so sibling parents share one level.
        level[0]--;
        for (Document nodeConfig : allNodes) {
            // Overwritten per config, so each upstream node carries the process whose pair linked
            // it, not the caller's process.
            processName = nodeConfig.getString("configName");
            processId = nodeConfig.getString("processId");
            String relationshipColumns = nodeConfig.getString("relationshipColumns");
            List<Document> tableConfigDocs = JsonUtil.jsonArray2docs(relationshipColumns);
            for (Document tableConfigDoc : tableConfigDocs) {
                String sourceTableNameItem = tableConfigDoc.getString("srcTableName");
                String targetTableName = tableConfigDoc.getString("targetTableName");
                String remark = DocumentUtil.getString(tableConfigDoc, "remark", "");
                // The pair's source is a parent of currentTableName; the match ignores case, like
                // the duplicate checks.
                if (targetTableName.equalsIgnoreCase(currentTableName)) {
                    //如果是不是最后一级的话就继续两个几点的设值，并且递归调用本方法
                    if (hasParentTable(sourceTableNameItem, allNodes)) {
                        // Checked before the link is added, so recursion happens only the first
                        // time a pair is seen, which ends walks that loop back.
                        boolean linkExists = containsLink(sourceTableNameItem, currentTableName, linkDocs);
                        Document linkDoc = new Document();
                        linkDoc.put("source", sourceTableNameItem);
                        linkDoc.put("target", currentTableName);
                        linkDoc.put("remark", remark);
                        addToLinkDocs(linkDoc, linkDocs);

                        //递归调用本方法
                        if (!linkExists) {
                            // The recursive call adds the parent node itself, since its level is
                            // not zero.
                            listBeforeChildrenNode(sourceTableNameItem, allNodes, nodeDocs, linkDocs, new int[]{level[0]}, processName, processId);
                        }
                    } else {
                        //表示是最后一级别，设置最后一级别的nodeDoc对象
                        nodeDoc = new Document();
                        // A source that is never a target anywhere is a top table: it is added
                        // here directly and not walked further.
                        nodeDoc.put("name", sourceTableNameItem);
                        nodeDoc.put("level", level[0]);
                        nodeDoc.put("processName", processName);
                        nodeDoc.put("processId", processId);
                        addToNodeDocs(nodeDoc, nodeDocs);

                        Document linkDoc = new Document();
                        linkDoc.put("source", sourceTableNameItem);
                        linkDoc.put("target", currentTableName);
                        linkDoc.put("remark", remark);
                        addToLinkDocs(linkDoc, linkDocs);
                    }

                }
            }
        }
    }

    /**
     * 向后递归直到孩子的数量等于0,需要和向前的方法分开，因为当前节点需要首先放到一个位置
     *
     * @param currentTableName
     * @param allNodes
     * @param nodeDocs
     * @param linkDocs
     * @param level
     */
    private void listAfterChildrenNode(String currentTableName, List<Document> allNodes, List<Document> nodeDocs, List<Document> linkDocs, int[] level, String processName, String processId) {
        // The current table is always offered to the node list; addToNodeDocs drops it if a table
        // of the same name is already there, keeping the earlier level and process.
        Document nodeDoc = new Document();
        nodeDoc.put("name", currentTableName);
        nodeDoc.put("level", level[0]);
        nodeDoc.put("processName", processName);
        nodeDoc.put("processId", processId);
        addToNodeDocs(nodeDoc, nodeDocs);


        // Children found by this call sit one level further downstream; each recursion gets its
        // own copy through currentLevel, so siblings share one level.
        level[0]++;

        for (Document nodeConfig : allNodes) {
            // Each downstream node takes the process of the config that holds its pair.
            processName = nodeConfig.getString("configName");
            processId = nodeConfig.getString("processId");
            String relationshipColumns = nodeConfig.getString("relationshipColumns");
            List<Document> tableConfigDocs = JsonUtil.jsonArray2docs(relationshipColumns);
            for (Document tableConfigDoc : tableConfigDocs) {
                String sourceTableNameItem = tableConfigDoc.getString("srcTableName");
                String targetTableName = tableConfigDoc.getString("targetTableName");
                String remark = DocumentUtil.getString(tableConfigDoc, "remark", "");
                if (sourceTableNameItem.equalsIgnoreCase(currentTableName)) {
                    //如果是不是最后一级的话就继续两个几点的设值，并且递归调用本方法
                    int[] currentLevel = new int[]{level[0]};
                    // A target that is also some pair's source has further children and is handled
                    // by recursion, which adds its node; otherwise it is a leaf added here.
                    if (hasChildrenTable(targetTableName, allNodes)) {
                        // As upstream, only a pair not yet linked is followed, which stops walks
                        // that come back to a known pair.
                        boolean linkExists = containsLink(sourceTableNameItem, targetTableName, linkDocs);
                        Document linkDoc = new Document();
                        linkDoc.put("source", sourceTableNameItem);
                        linkDoc.put("target", targetTableName);
                        linkDoc.put("remark", remark);
                        addToLinkDocs(linkDoc, linkDocs);

                        //递归调用本方法
                        if (!linkExists) {
                            listAfterChildrenNode(targetTableName, allNodes, nodeDocs, linkDocs, currentLevel, processName, processId);
                        }
                    } else {
                        //表示是最后一级别，设置最后一级别的nodeDoc对象
                        nodeDoc = new Document();
                        nodeDoc.put("name", targetTableName);
                        nodeDoc.put("level", level[0]);
                        nodeDoc.put("processName", processName);
                        nodeDoc.put("processId", processId);
                        addToNodeDocs(nodeDoc, nodeDocs);
                        Document linkDoc = new Document();
                        linkDoc.put("source", sourceTableNameItem);
                        linkDoc.put("target", targetTableName);
                        linkDoc.put("remark", remark);
                        addToLinkDocs(linkDoc, linkDocs);
                    }
                }
            }

        }


    }

    /**
     * 避免有的高度错误导致画出两个一样的表出来
     *
     * @param nodeDoc
     * @param nodeDocs
     */
    private void addToNodeDocs(Document nodeDoc, List<Document> nodeDocs) {
        // Names are compared ignoring case, and the first Document kept wins, so a later level or
        // process for the same table is discarded.
        boolean isexits = false;
        String name = nodeDoc.getString("name");
        for (Document itemDoc : nodeDocs) {
            if (itemDoc.getString("name").equalsIgnoreCase(name)) {
                isexits = true;
                break;
            }
        }
        if (!isexits) {
            nodeDocs.add(nodeDoc);
        }
    }

    /**
     * Case-insensitive on both ends; the walks call it before addToLinkDocs to learn whether the
     * pair is new and should be followed.
     */
    private boolean containsLink(String source, String target, List<Document> linkDocs) {
        for (Document itemDoc : linkDocs) {
            if (itemDoc.getString("source").equalsIgnoreCase(source) && itemDoc.getString("target").equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as containsLink; a repeated pair keeps the first link and its remark.
     */
    private void addToLinkDocs(Document linkDoc, List<Document> linkDocs) {
        boolean isexits = false;
        String source = linkDoc.getString("source");
        String target = linkDoc.getString("target");
        for (Document itemDoc : linkDocs) {
            if (itemDoc.getString("source").equalsIgnoreCase(source) && itemDoc.getString("target").equalsIgnoreCase(target)) {
                isexits = true;
                break;
            }
        }
        if (!isexits) {
            linkDocs.add(linkDoc);
        }
    }

    //设置表的x轴和y轴坐标
    private void fixXY(List<Document> nodeDocs, String currentTableName) throws Exception {
        for (Document doc : nodeDocs) {
            String name = doc.getString("name");
            int newLevel = doc.getInteger("newLevel");
            // Columns are 200 apart: newLevel 3 gives x = 600, and a negative newLevel, as
            // upstream nodes can have, gives a negative x.
            doc.put("x", (newLevel * 200));
            // Exact, case-sensitive match with the request parameter picks the highlighted node.
            if (name.equals(currentTableName)) {
                doc.put("itemStyle", Document.parse("{color:\"#FF6699\"}"));
            }
            //还没有y坐标时，计算同级别所有节点的y轴值
            if (!doc.containsKey("y")) {
                // fixY sets y for every node of this column at once, so later nodes of the same
                // column skip this call.
                fixY(nodeDocs, newLevel);
            }

            String dataSourceId = "";
            String modelName = "";
            String remark = "";
            String creator = "";
            // Several models with the same tableName are joined with trailing spaces; with none,
            // dataSourceId and modelName fall back to the not-found text while remark and creator
            // stay empty.
            List<P_ModelConfigEntry> objs = modelConfigDao.listByFilters(Filters.eq("tableName", name));
            for (P_ModelConfigEntry obj : objs) {
                dataSourceId += obj.getDbConnId() + " ";
                modelName += obj.getModelName() + " ";
                remark += obj.getRemark() + " ";
                creator += obj.getCreatorName() + " ";
            }
            if (StringUtils.isBlank(dataSourceId)) dataSourceId = "未找到";
            if (StringUtils.isBlank(modelName)) modelName = "未找到";
            doc.put("dataSourceId", dataSourceId);
            doc.put("modelName", modelName);
            doc.put("remark", remark);
            doc.put("creator", creator);
        }
    }

    /**
     * 计算同级别数据的y轴坐标，多于一个时以150为间距居中分布
     *
     * @param nodeDocs
     * @param level
     */
    private void fixY(List<Document> nodeDocs, int level) {
        List<Document> sameLevelDocs = new ArrayList<>();
        for (Document doc : nodeDocs) {
            // Matching is on newLevel, the column, not on the original level.
            int newLevel = doc.getInteger("newLevel");
            if (newLevel == level) {
                sameLevelDocs.add(doc);
            }
        }

        //第一次设置坐标
        int y = 0;
        for (Document ldoc : sameLevelDocs) {
            // The first pass gives 0, 50, 100 and so on and leaves y equal to the node count;
            // these values stay only when the column holds one node, whose y is 0.
            ldoc.put("y", (y * 50));
            y++;

        }
        if (sameLevelDocs.size() > 1) {
            for (int i = 0; i < sameLevelDocs.size(); i++) {
                Document ldoc = sameLevelDocs.get(i);
                // Centres the column on 0 with 150 between nodes: for 3 nodes (y = 3) this gives
                // 150, 0, -150, and for 2 nodes 75 and -75.
                ldoc.put("y", ((y - 1) * 150 / 2) - 150 * i);
            }
        }

    }

    //判断当前表是否还有孩子，即下一级
    private boolean hasChildrenTable(String currentTableName, List<Document> allNodes) {
        // Parses every config's JSON again on each call; true when any pair's source equals
        // currentTableName, ignoring case.
        for (Document nodeConfig : allNodes) {
            String relationshipColumns = nodeConfig.getString("relationshipColumns");
            List<Document> tableConfigDocs = JsonUtil.jsonArray2docs(relationshipColumns);
            for (Document tableConfigDoc : tableConfigDocs) {
                String srcTableNameItem = tableConfigDoc.getString("srcTableName");
                if (srcTableNameItem.equalsIgnoreCase(currentTableName)) {
                    return true;
                }
            }

        }
        return false;
    }

    //判断当前表是否还有父亲，即上一级
    private boolean hasParentTable(String currentTableName, List<Document> allNodes) {
        // Parses every config's JSON again on each call; true when any pair's target equals
        // currentTableName, ignoring case.
        for (Document nodeConfig : allNodes) {
            String relationshipColumns = nodeConfig.getString("relationshipColumns");
            List<Document> tableConfigDocs = JsonUtil.jsonArray2docs(relationshipColumns);
            for (Document tableConfigDoc : tableConfigDocs) {
                String targetTableName = tableConfigDoc.getString("targetTableName");
                if (targetTableName.equalsIgnoreCase(currentTableName)) {
                    return true;
                }
            }

        }
        return false;
    }



}
