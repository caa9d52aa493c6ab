/*
 * Declares storage and execution operations for data content quality rules, used by the REST
 * controller and, for looking up a rule's tables, by the error data DAO.
 */
package cn.dornetec.etl.dataquality.datacontent.dao;

import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentHistoryLog;
import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentRule;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 *  ETL数据表内容质量分析规则管理
 */
public interface IETLDataQualityContentRuleDao extends IBaseDao<P_ETLDataQualityContentRule> {

    void sendMessage(P_ETLDataQualityContentRule ruleObj, P_ETLDataQualityContentHistoryLog historyObj) throws Exception;

    void run(String id) throws Exception;

    P_ETLDataQualityContentRule getById(String id) throws  Exception;

    int delete(P_ETLDataQualityContentRule dataQualityContentRule) throws  Exception;

    /**
     * Receives the raw ids request value from the controller and returns the count it reports
     * back.
     */
    int deleteByIds(String ids) throws Exception;

    Document save(P_ETLDataQualityContentRule obj) throws Exception;

    /**
     * The Bson is the application filter the controller builds before listing.
     */
    IBasePageBean<P_ETLDataQualityContentRule> listByPage(Bson bson) throws Exception;

    List<P_ETLDataQualityContentRule> listAll() throws Exception;
    
}
