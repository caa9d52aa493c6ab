/*
 * Serves department data as JSON over REST. Tree and listing endpoints pass their work to
 * OrgDepartmentsLogic, and paging, lookup by id, delete and the field check go straight to the
 * department DAO. The save endpoint checks the code against companies and other departments, then
 * builds slash-joined code and name paths from the parent. It saves the department, and when the
 * code or name changed it rewrites the paths of the children and then of every deeper level. The
 * three collaborators are looked up once, when an instance is built, and every handler shares
 * them.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;
import cn.dornetec.framework.org.service.OrgDepartmentsLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId ="core", beanId = "OrgDepartmentsRest", beanName = "部门管理服务",
        beanType = "Controller",autowired=false, singleton = true, hotMode = true)
public class OrgDepartmentsRest {
    /**
     * Both DAOs come from OrgDaoBeanFactory and the logic from BeanFactory, each fetched by bean
     * id and cast.
     */
    private IOrgDepartmentsDao deptDao = (IOrgDepartmentsDao) OrgDaoBeanFactory
            .getBean("OrgDepartmentsDao");

    private OrgDepartmentsLogic orgDepartmentsLogic =
        (OrgDepartmentsLogic) BeanFactory.getBean("OrgDepartmentsLogic");

    private IOrgCompanysDao orgCompanysDao = (IOrgCompanysDao) OrgDaoBeanFactory
            .getBean("OrgCompanysDao");

    @RestHelp(value = "获取所有部门TreeJosn树选择控件用")
    @RestConfig(configName = "获取所有部门的TreeJson树", method = "GET", url = "/rest/core/org/dept/getAllDeptTreeJson")
    public DocAndView getAllDepartmentsJsonForTreeSelect() throws Exception {
        String jsonStr = orgDepartmentsLogic.getAllDepartmentsJsonForTreeSelect();
        return ViewUtil.getJsonView(jsonStr);
    }

    @RestHelp(value = "获取所有部门TreeJosn部门管理用")
    @RestConfig(configName = "获取所有部门TreeJson树部门管理用", method = "GET", url = "/rest/core/org/dept/listAllDeptJson")
    public DocAndView listAllDepartmentTreeJson() throws Exception {
        String jsonStr = orgDepartmentsLogic.listAllDepartmentsJson();
        return ViewUtil.getJsonView(jsonStr);
    }

    @RestHelp(value = "获取指定部门所有子部门的JSON对像异步树型控件用")
    @RestConfig(configName = "根据部门编码获取TreeJson树", method = "GET", url = "/rest/core/org/dept/getDeptTreeJsonByDeptCode")
    public DocAndView getDepartmentTreeJsonByDeptCode() throws Exception {
        String jsonStr = "";
        // A missing or blank deptCode means the tree is at its root, so the company JSON is
        // returned instead of sub-departments.
        String parentDepartmentCode = RequestUtil.getString("deptCode");
        if (StringUtils.isBlank(parentDepartmentCode)) {
            jsonStr = orgDepartmentsLogic.getCompanyJson();
        } else {
            jsonStr = orgDepartmentsLogic.getSubDepartmentJsonForSelect(parentDepartmentCode);
        }
        return ViewUtil.getJsonView(jsonStr);
    }

    @RestHelp(value = "验证DepartmentCode是否已经存在")
    public DocAndView validateDepartmentCode() throws Exception {
        String id = RequestUtil.getString("id");
        String fieldName = RequestUtil.getString("fieldName");
        String fieldValue = RequestUtil.getString("fieldValue");
        // The record id is passed to the DAO along with the field name and value, and the DAO's
        // yes/no answer is returned as-is.
        boolean isExist = deptDao.isExistFieldValue(id, fieldName, fieldValue);
        DocAndView docAndView = ViewUtil.getJsonView();
        // The client reads "state": true when the DAO reports the value as existing.
        docAndView.getDoc().put("state", Boolean.valueOf(isExist));
        return docAndView;
    }

    /**
     * 根据分页参数查出部门信息
     * @return DocAndView docAndView(分页参数)
     */
    @RestConfig(configName = "分页列出部门", method = "GET", url = "/rest/core/org/dept/list")
    public DocAndView listByPage() throws Exception {
        return ViewUtil.getJsonView(deptDao.listByPage().toJson());
    }

    /**
     * 删除部门数据
     * @return DocAndView docAndView
     */
    @RestConfig(configName = "删除部门服务", method = "POST", url = "/rest/core/org/dept/delete")
    public DocAndView deleteById() throws Exception {
        // The ids arrive as one request string and are handed to the DAO without being split here;
        // the count the DAO returns is sent back under "number".
        String ids = RequestUtil.getString("ids");
        int r = deptDao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", Integer.valueOf(r));
        return docAndView;
    }
    /**
     * 根据id获取部门信息
     * @param id
     * @return DocAndView
     * @throws Exception
     */
    @RestConfig(configName = "根据id获取部门信息", method = "GET", url = "/rest/core/org/dept/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        // A null from the DAO gives an error view that names the requested id, not an exception.
        P_OrgDepartmentsEntry actionConfig = deptDao.getById(id);
        DocAndView dv;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the departments by " + id);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestHelp(value = "保存或更新部门信息")
    @RestConfig(configName = "保存或更新部门服务", method = "POST", url = "/rest/core/org/dept/save")
    public DocAndView save() throws Exception {
        // The code, parent code and name are read as raw strings for the checks and paths, while
        // the whole request is also bound into the entry that is saved.
        String curDeptCode = RequestUtil.getString("departmentCode");
        String parentDepartmentCode = RequestUtil.getString("parentDepartmentCode");
        String curDeptName = RequestUtil.getString("departmentName");
        P_OrgDepartmentsEntry obj = RequestUtil.getBean(P_OrgDepartmentsEntry.class);
        // Before any department check, a new or updated department is refused if a company already
        // uses its code.
        P_OrgCompanysEntry companyObj =
                orgCompanysDao.getByCompanyCode(curDeptCode);
        if(companyObj != null){
            return ViewUtil.getErrorView("部门编码(" + curDeptCode + ")不能与机构编码重复!");
        }
        // 判断部门编码是否已经存在,
        String oldDeptCode = "";
        // Both stay empty for a new department, or when the stored row isn't found; they feed the
        // change check after saving.
        String oldDeptName = "";
        // A blank id means a new department. Both new and updated departments are checked for a
        // duplicate code here.
        if (StringUtils.isBlank(obj.getId())) {// 判断新增部门编码是否已经存在
            P_OrgDepartmentsEntry departmentsEntry = orgDepartmentsLogic
                    .getByDepartmentCode(curDeptCode);
            if (departmentsEntry != null) {
                return ViewUtil.getErrorView("部门编码(" + curDeptCode + ")已经存在");
            }
        } else {// 判断更新后部门编码是否有所变化
            // The stored row gives the code and name from before this update, which are needed to
            // find and relabel the children.
            P_OrgDepartmentsEntry oldDepartmentsEntry = deptDao.getById(obj
                    .getId());
            if (oldDepartmentsEntry != null) {
                oldDeptCode = oldDepartmentsEntry.getDepartmentCode();
                oldDeptName = oldDepartmentsEntry.getDepartmentName();
            }
            P_OrgDepartmentsEntry sameCodeEntry = orgDepartmentsLogic
                    .getByDepartmentCode(curDeptCode);
            // A match on the department's own id is allowed, so an update that keeps its code
            // passes; for example id "7" saving code "D01" already held by id "7" is accepted.
            if (sameCodeEntry != null && !obj.getId().equals(sameCodeEntry.getId())) {
                return ViewUtil.getErrorView("部门编码(" + curDeptCode + ")已经存在");
            }

        }
        // 更新部门路径
        String codePath = curDeptCode;
        // When the parent code path is "A/B" and the code is "C", the result is "A/B/C"; a blank
        // parent path leaves just "C".
        String parnetCodePath = orgDepartmentsLogic.getDepartmentCodePath(parentDepartmentCode,
                false);
        if (StringUtils.isNotBlank(parnetCodePath)) {
            codePath = parnetCodePath + "/" + codePath;
        }
        String namePath = curDeptName;
        // The name path is built the same way from the parent's name path and the new name.
        String parentNamePath = orgDepartmentsLogic.getDepartmentNamePath(parentDepartmentCode,
                false);
        if (StringUtils.isNotBlank(parentNamePath)) {
            namePath = parentNamePath + "/" + namePath;
        }
        obj.setDepartmentCodePath(codePath);
        obj.setDepartmentNamePath(namePath);
        // The department is saved before the child loop, which asks the logic layer for the path
        // under curDeptCode.
        deptDao.save(obj);
        // 更新所有子部门的部门路径
        if (!curDeptCode.equalsIgnoreCase(oldDeptCode) || !oldDeptName.equalsIgnoreCase(curDeptName)) {
            List<P_OrgDepartmentsEntry> subDepartmentsEntrys = deptDao
                    .listSubDeptsByDeptCode(oldDeptCode);
            for (P_OrgDepartmentsEntry subDepartmentsEntry : subDepartmentsEntrys) {
                // Each child is pointed at the new parent code, so a renamed code keeps its
                // children attached.
                subDepartmentsEntry.setParentDepartmentCode(curDeptCode);// 部门编码有调整
                String subCodePath = subDepartmentsEntry.getDepartmentCode();
                // The parent path is looked up again on each pass of the loop and is the same for
                // every child.
                String subParnetCodePath = orgDepartmentsLogic.getDepartmentCodePath(curDeptCode, false);
                if (StringUtils.isNotBlank(subParnetCodePath)) {
                    subCodePath = subParnetCodePath + "/" + subCodePath;
                }
                subDepartmentsEntry.setDepartmentCodePath(subCodePath);

                String subNamePath = subDepartmentsEntry.getDepartmentName();
                String subParentNamePath = orgDepartmentsLogic.getDepartmentNamePath(curDeptCode,
                        false);
                if (StringUtils.isNotBlank(subParentNamePath)) {
                    subNamePath = subParentNamePath + "/" + subNamePath;
                }
                subDepartmentsEntry.setDepartmentNamePath(subNamePath);
                deptDao.save(subDepartmentsEntry);
                // Once a child is saved with its new paths, deeper levels are rebuilt from those
                // paths.
                updateDescendantPaths(subDepartmentsEntry);
            }
        }
        // A successful save always answers with state true and msg 1.
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", Boolean.valueOf(true));
        docAndView.getDoc().put("msg", Integer.valueOf(1));
        return docAndView;
    }

    /**
     * Rebuilds paths depth-first from the parent's stored paths alone, with no logic-layer lookup;
     * with parent path "A/C" and child code "D" the child gets "A/C/D". Each child is saved before
     * its own children are listed, and the recursion goes as deep as the subtree.
     */
    private void updateDescendantPaths(P_OrgDepartmentsEntry parent) throws Exception {
        List<P_OrgDepartmentsEntry> children = deptDao
                .listSubDeptsByDeptCode(parent.getDepartmentCode());
        for (P_OrgDepartmentsEntry child : children) {
            child.setDepartmentCodePath(parent.getDepartmentCodePath() + "/" + child.getDepartmentCode());
            child.setDepartmentNamePath(parent.getDepartmentNamePath() + "/" + child.getDepartmentName());
            deptDao.save(child);
            updateDescendantPaths(child);
        }
    }
}
