package cn.dornetec.etl.process.engine.drive.impl.compute.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>Title: ConditionParserUtil </p>
 * <p>Description: 条件语句解析类 </p>
 */
public class ConditionParserUtil {

    /**
     * 解析连接条件，只支持多条件AND连接
     * @param joinCondition
     * @param aFieldIds
     * @param bFieldIds
     */
    public static void getConditionFieldKeys(String joinCondition,List<String> aFieldIds,List<String> bFieldIds) {
        // Splits only on lowercase " and " with surrounding spaces. Each part needs an "=",
        // otherwise index 1 is out of bounds. substring(2) drops a one-letter alias and its dot,
        // so "a.userId" gives "userId".
        String[] conditions = joinCondition.split(" and ");
        for(String conditionItem:conditions) {
            String[] conditionItemArray = conditionItem.split("=");
            String aFieldItem = conditionItemArray[0].trim();
            String bFieldItem = conditionItemArray[1].trim();
            String afieldId = aFieldItem.substring(2,aFieldItem.length());
            String bfieldId = bFieldItem.substring(2,bFieldItem.length());
            aFieldIds.add(afieldId);
            bFieldIds.add(bfieldId);
        }
    }

    /**
     * 解析连接条件，支持多条件AND连接，或单字段条件之间的OR连接（不可混用）
     * @param joinCondition "a.id=b.id and a.userId=b.userId" 或 "a.id=b.id or a.userId=b.userId"
     * @return
     * AND连接时返回一项: [{ aFieldIds:[id,userId], bFieldIds:[id,userId] }]
     * OR连接时每个条件一项: [{ aFieldIds:[id], bFieldIds:[id] },{ aFieldIds:[userId], bFieldIds:[userId] }]
     */
    public static List<Document> getConditionFieldKeys(String joinCondition) {
        List<Document> docs = new ArrayList<>();
        // Any " or " switches to OR mode, which makes one single-field entry per condition. The
        // other mode makes one entry holding all fields joined by " and ".
        if(joinCondition.indexOf(" or ") != -1) {
            String[] conditions = joinCondition.split(" or ");
            for(String conditionItem:conditions) {
                List<String> aFieldIds = new ArrayList<>();
                List<String> bFieldIds = new ArrayList<>();
                String[] conditionItemArray = conditionItem.split("=");
                String aFieldItem = conditionItemArray[0].trim();
                String bFieldItem = conditionItemArray[1].trim();
                // Takes the text after the first dot, so the alias can be any length. An item
                // without a dot gives an empty field name.
                String afieldId = StringUtils.substringAfter(aFieldItem,".");
                String bfieldId = StringUtils.substringAfter(bFieldItem,".");
                aFieldIds.add(afieldId);
                bFieldIds.add(bfieldId);
                Document doc = new Document();
                doc.put("aFieldIds",aFieldIds);
                doc.put("bFieldIds",bFieldIds);
                docs.add(doc);
            }
        } else {
            List<String> aFieldIds = new ArrayList<>();
            List<String> bFieldIds = new ArrayList<>();
            String[] conditions = joinCondition.split(" and ");
            for(String conditionItem:conditions) {
                String[] conditionItemArray = conditionItem.split("=");
                String aFieldItem = conditionItemArray[0].trim();
                String bFieldItem = conditionItemArray[1].trim();
                String afieldId = StringUtils.substringAfter(aFieldItem,".");
                String bfieldId = StringUtils.substringAfter(bFieldItem,".");
                aFieldIds.add(afieldId);
                bFieldIds.add(bfieldId);
            }
            Document doc = new Document();
            doc.put("aFieldIds",aFieldIds);
            doc.put("bFieldIds",bFieldIds);
            docs.add(doc);
        }
        return docs;
    }

    /**
     * 将条件中的a.字段与b.字段引用改写为a.get("字段")与b.get("字段")调用
     */
    public static String getConditionStr(String conditionStr) {
        // Input that already contains "a.get" is returned unchanged.
        if(conditionStr.indexOf("a.get")!=-1) {
            return conditionStr;
        }
        // The a fields are rewritten first, up to "=". The b fields are rewritten second, up to a
        // space or the end of the condition.
        String codeStr = getConditionStr(conditionStr,"a","=");
        codeStr = getConditionStr(codeStr,"b"," ");
        return codeStr;
    }

    /**
     * Rewrites each "x.name" up to endCode as x.get("name") and puts endCode back after it. For
     * example, with "a" and "=", "a.id=b.id" becomes a.get("id")=b.id. spos+2 assumes a one-letter
     * fieldType. A reference at the end of the condition runs to its end.
     */
    private static  String getConditionStr(String conditionStr,String fieldType,String endCode)  {
        String startCode = fieldType+".";
        int spos = conditionStr.indexOf(startCode);
        StringBuilder codeString = new StringBuilder();
        while(spos!=-1) {
            int epos = conditionStr.indexOf(endCode,spos);
            if(epos==-1) {
                //最后一个字段引用到条件的结尾
                epos = conditionStr.length();
                endCode = "";
            }
            String fdName = conditionStr.substring(spos + 2, epos);
            String lStr = conditionStr.substring(0,spos);
            conditionStr = conditionStr.substring(epos+endCode.length(),conditionStr.length());
            codeString.append(lStr);
            codeString.append(fieldType + ".get(\""+fdName+"\")"+endCode);
            spos = conditionStr.indexOf(startCode);
        }
        codeString.append(conditionStr);
        return codeString.toString();
    }

}
