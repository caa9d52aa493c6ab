/*
 * Runs one process node that calls a method on a class loaded from an external jar and feeds the
 * method's return value back into the flow. startNode finds or creates the instance record for the
 * current transaction, lets compensateNode decide whether to stop early, marks the node started,
 * calls callJavaBean, then finishes through endNode. callJavaBean reads the jar path, class name,
 * method name and a JSON parameter list from the model node, converts each parameter, invokes the
 * method and turns the result into the next input document. endNode saves the instance record and
 * hands control to the engine's router.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.classloader.jarloader.JarClassLoader;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.javaBeanNode",
        beanName = "ETL JavaBean节点调用",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true)
public class ETLJavaBeanNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag)
            throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        //获取流程模型节点ID
        String nodeId = modelNodeDoc.getString("pNodeId");
        //查询实例节点
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        // No stored record means this node has not run yet in this transaction, so an empty entry
        // is used and later passed to saveInsNodes in endNode.
        if (Objects.isNull(insNode)) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //补偿处理
        String compensateNodeResult = compensateNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag);
        // Only "3" means run the node normally; any other value is the compensation outcome and
        // becomes this node's result without calling the bean.
        if (!compensateNodeResult.equals("3")) {
            //节点已处理过，表示节点会在补偿处理中结束
            return compensateNodeResult;
        }
        //设置节点启动状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        //调用JavaBean
        boolean exceptionFlag = false;
        // If the call throws, indoc keeps its incoming value and assertFlag becomes 0, so endNode
        // still runs and routes onward with that flag instead of passing the exception up.
        try {
            indoc = callJavaBean(engine, modelNodeDoc, insNode, indoc);
        } catch (Exception e) {
            exceptionFlag = true;
            assertFlag = 0;
            e.printStackTrace();
        }
        //节点执行结束
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,
                          int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        // Saved after super.endNode and before routing, so the instance record is written before
        // control passes to the router.
        saveInsNodes(engine, insNode);
        // startNode always passes true, so its result is the router's result; "1" comes back only
        // when a caller asks to stop at this node.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }
        return "1";
    }

    private Document callJavaBean(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
        //1.获取一些基本信息
        String nodeId = modelNodeDoc.getString("pNodeId");
        String nodeAlias = modelNodeDoc.getString("pNodeAlias");
        // A blank alias falls back to the node id.
        if (StringUtils.isBlank(nodeAlias)) {
            nodeAlias = nodeId;
        }
        //1.配置信息
        String inParams = DocumentUtil.getString(modelNodeDoc, "inParams", "[]");
        String jarPath = modelNodeDoc.getString("jarPath");
        String classPath = modelNodeDoc.getString("classPath");
        String methodName = modelNodeDoc.getString("methodName");
        //2.调用JavaBean
        //--2.1.输出一些调试日志
        if (engine.getDebug()) {
            ETLProcessDebugLogUtil.log(engine, "调试", "Class调用:" + classPath);
            ETLProcessDebugLogUtil.log(engine, "调试", "调用方法:" + methodName);
        }
        //--2.2.准备参数
        List<Document> inParamsDocs = JsonUtil.jsonArray2docs(inParams);
        List<Object> paramsValues = new ArrayList<Object>();
        for (Document paramDoc : inParamsDocs) {
            String paramsValue = paramDoc.getString("paramsValue");
            String paramsType = paramDoc.getString("paramsType");
            // The "${data}" placeholder passes the engine's data object taken from indoc as is,
            // with no variable replacement or type conversion.
            if (paramsValue.equals("${data}")) {
                paramsValues.add(engine.getData(indoc));
            } else {
                // Other values have variables substituted first, then are converted by paramsType;
                // for example type "int" with value "42" adds Integer 42, and a value that does
                // not parse throws NumberFormatException.
                paramsValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, paramsValue, indoc, true);
                if (paramsType.equals("int")) {
                    paramsValues.add(Integer.parseInt(paramsValue));
                } else if (paramsType.equals("long")) {
                    paramsValues.add(Long.parseLong(paramsValue));
                } else if (paramsType.equals("float")) {
                    paramsValues.add(Float.parseFloat(paramsValue));
                } else if (paramsType.equals("boolean")) {
                    // Only the exact text "true" gives true; "TRUE" or "1" give false.
                    paramsValues.add(paramsValue.equals("true"));
                } else if (paramsType.equals("double")) {
                    paramsValues.add(Double.parseDouble(paramsValue));
                } else {
                    // Any other type name, such as "String", passes the substituted text
                    // unchanged.
                    paramsValues.add(paramsValue);
                }
            }
        }
        //--2.3.具体执行JavaBean中的方法
        Object returnObj = null;
        try {
            JarClassLoader.loadJar(jarPath);
            // The jar is loaded by its full path but classes are looked up by file name:
            // "C:\libs\x.jar" becomes "C:/libs/x.jar" and then "x.jar".
            jarPath = jarPath.replace("\\", "/");
            String jarFileName = StringUtils.substringAfterLast(jarPath, "/");
            Class<?> clz = JarClassLoader.loadClass(jarFileName, classPath);
            // The class needs an accessible no-argument constructor.
            Object instance = clz.newInstance();
            //获取所有的Method方法，判断调用的方法正确性
            Method beanMethod = null;
            List<Method> ms = BeanUtil.getAllMethods(instance);
            // Takes the first method with the configured name whose parameter count equals the
            // number of prepared arguments; getParameterAnnotations has one entry per parameter,
            // so its length is that count, and overloads with the same count are not told apart by
            // type.
            for (Method method : ms) {
                if (!methodName.equals(method.getName())) {
                    continue;
                }
                Annotation[][] parameterAnnotations = method.getParameterAnnotations();
                if (parameterAnnotations.length == paramsValues.size()) {
                    beanMethod = method;
                    break;

                }
            }
            if (beanMethod == null) {
                // Thrown when no method matches both the configured name and the argument count.
                throw new Exception("根据参数名称和参数个数没有找到相应的可执行方法!");
            }
            //调用执行方法
            returnObj = BeanEngine.call(instance, methodName, paramsValues.toArray());
        } catch (Exception e) {
            // Logged and rethrown so startNode's catch turns the failure into assertFlag 0.
            ExceptionUtil.log(e);
            throw e;
        } finally {
            // Runs whether the invocation succeeded or threw.
            JarClassLoader.unloadJarFile(jarPath);
        }

        //3.解析返回结果
        if (Objects.nonNull(returnObj)) {
            if (returnObj instanceof Document) {
                indoc = (Document) returnObj;
            } else if (returnObj instanceof String) {
                String resultValue = returnObj.toString().trim();
                // Text holding a JSON object is parsed into a new document that replaces indoc.
                if (resultValue.startsWith("{") && resultValue.endsWith("}")) {
                    indoc = JsonUtil.json2doc(resultValue);
                } else if (resultValue.startsWith("[") && resultValue.endsWith("]")) {
                    // Text holding a JSON array keeps indoc and stores the parsed list under
                    // DATAKEY, e.g. "[{\"a\":1}]" stores one document; any other text is ignored.
                    indoc.put(ETLConstantUtil.DATAKEY, JsonUtil.jsonArray2docs(resultValue));
                }
            } else if (returnObj instanceof List) {
                // Elements that are not Documents are converted with bean2Doc, and the whole list
                // is stored under DATAKEY in the existing indoc.
                List<Document> docs = new ArrayList<Document>();
                List<Object> objs = (List<Object>) returnObj;
                for (Object obj : objs) {
                    if (obj instanceof Document) {
                        docs.add((Document) obj);
                    } else {
                        docs.add(DocumentUtil.bean2Doc(obj));
                    }
                }
                indoc.put(ETLConstantUtil.DATAKEY, docs);
            } else {
                // Any other object is converted to a document that replaces indoc.
                indoc = DocumentUtil.bean2Doc(returnObj);
            }
        }
        return indoc;
    }
}
