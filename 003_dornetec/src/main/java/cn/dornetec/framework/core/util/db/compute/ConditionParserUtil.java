/*
 * Splits a join condition such as "a.userId = b.uid and a.dept=b.dept" into two parallel field
 * lists, here [userId, dept] and [uid, dept]. Clauses are separated only by the lowercase,
 * space-delimited " and ". Each side of "=" is trimmed and loses its first two characters. Results
 * are appended to the given lists, so index i in both lists forms one pair.
 */
package cn.dornetec.framework.core.util.db.compute;

import java.util.List;

/**
 * 
 * 文件: ConditionParserUtil.java<br>
 * 说明: 表达式条件解析工具
 *
 */
public class ConditionParserUtil {

    /**
     * 
     * 方法说明: 提取表达式中的所有字段列表<br>
     * 参数  : @param joinCondition 运算字段条件
     * 参数  : @param aFieldIds a库字段列表
     * 参数  : @param bFieldIds b库字段列表
     */
    public static void getConditionFieldKeys(String joinCondition, List<String> aFieldIds, List<String> bFieldIds) {
        String[] conditions = joinCondition.split(" and ");
        for(String conditionItem:conditions) {
            String aFieldId;
            String bFieldId;
            String[] conditionItemArray = conditionItem.split("=");
            String aFieldItem = conditionItemArray[0].trim();
            String bFieldItem = conditionItemArray[1].trim();
            aFieldId = aFieldItem.substring(2,aFieldItem.length());
            bFieldId = bFieldItem.substring(2,bFieldItem.length());
            aFieldIds.add(aFieldId);
            bFieldIds.add(bFieldId);
        }
    }

}
