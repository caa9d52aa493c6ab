/*
 * Runs a process node whose model holds Java source text: the source is compiled into an object
 * once per distinct text, cached, and its execute method is called with the engine, model node,
 * input document and two empty strings. startNode follows the usual instance lookup, compensation
 * check and start marking, then runs the code and goes on to endNode only when the result text is
 * "1". compensateNode lets a compensation run skip the node and go straight to routing when the
 * model sets skipCompensateFlag to 1.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.javaCodeNode",
        beanName = "Java脚本节点驱动器",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true)
public class ETLJavaCodeNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        //获取流程模型节点ID
        String nodeId = modelNodeDoc.getString("pNodeId");
        //查询实例节点
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (Objects.isNull(insNode)) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //补偿处理
        String compensateNodeResult = compensateNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag);
        if (!compensateNodeResult.equals("3")) {
            //节点已处理过，表示节点会在补偿处理中结束
            return compensateNodeResult;
        }
        //设置节点启动状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        //执行java代码
        String code = DocumentUtil.getString(modelNodeDoc, "code");
        // Blank code skips execution and the node ends normally.
        if (StringUtils.isNotBlank(code)) {
            Object r = runJavaCode(code, engine, modelNodeDoc, indoc, "", "");
            String result = r.toString();
            ETLProcessDebugLogUtil.log(engine, "调试", "Java脚本节点(" + nodeId + ")执行结果:" + result);
            // Any result other than "1" returns "0" at once, so endNode is not called: the
            // instance record is not saved here and no routing happens.
            if (!result.equals("1")) {
                return "0";
            }
        }
        //节点执行结束
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }


    public static Object runJavaCode(String code, Object... param) throws Exception {
        String fullClassName = getClassPathFromJavaCode(code);
        // The key joins the class name and the hash of the source, so identical text reuses the
        // cached object while edited text gets a new key and is compiled again.
        String beanId = fullClassName + "#" + code.hashCode();
        Object javaCodeBeanObj = BeanCacheUtil.getBeanFromCache(beanId);
        if (Objects.isNull(javaCodeBeanObj)) {
            javaCodeBeanObj = ClassLoaderUtil.javaCodeToObject(fullClassName, code, false);
            BeanCacheUtil.putBeanToCache(beanId, javaCodeBeanObj);
        }
        // The varargs array becomes the arguments of execute.
        return BeanEngine.invokeMethod(javaCodeBeanObj, "execute", param);
    }

    /**
     * The package is the text between "package " and the first semicolon, the class name the text
     * after "public class " up to the next space; for "package a.b;\npublic class Foo {" this
     * gives "a.b.Foo". The first semicolon must end the package declaration and the class name
     * must be followed by a space.
     */
    private static String getClassPathFromJavaCode(String javaCode) {
        String startStr = "package ";
        int endpos = javaCode.indexOf(";");
        int spos = javaCode.indexOf(startStr);
        String packageName = javaCode.substring(spos + startStr.length(), endpos).trim();
        startStr = "public class ";
        spos = javaCode.indexOf(startStr);
        endpos = javaCode.indexOf(" ", spos + startStr.length());
        String className = javaCode.substring(spos + startStr.length(), endpos).trim();
        return packageName + "." + className;
    }

    @Override
    public String compensateNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag)
            throws Exception {
        // When skipping, the router's result goes back to startNode, which returns it without
        // marking the node started or running the code.
        if (engine.getCompensateRuningStatus() && DocumentUtil.getInteger(modelNodeDoc, "skipCompensateFlag") == 1) {
            //补偿运行中且勾选跳过该节点的补偿
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            //不跳过，继续正常执行节点
            return "3";
        }
    }


    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,
                          int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        // Saved before routing so the instance record is written before control passes to the
        // router.
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }
        return "1";
    }
}
