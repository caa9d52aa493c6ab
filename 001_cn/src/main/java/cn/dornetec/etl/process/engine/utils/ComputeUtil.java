/*
 * Evaluates one filter condition against a single data document and returns the string "1" when
 * the condition holds and "0" when it does not. The field is read from dataDoc by colId, turned
 * into text, and compared with colValue under the operator named by symbol. The two rule operators
 * instead pass the engine, the node document and colParams to ETLProcessNodeCommonUtil.runRule.
 */
package cn.dornetec.etl.process.engine.utils;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ComputeUtil {
	public static String computeSymbol(IETLBaseProcessEngine engine,Document modelNodeDoc,Document dataDoc,String symbol,String colId,String colValue,String colParams) throws Exception{
		Object objectValue=DocumentUtil.getIgnoreCase(dataDoc, colId);
		// A missing field becomes the empty string, so text operators compare against "", while
		// Double.parseDouble("") throws a NumberFormatException that reaches the caller.
		String dataValue="";
		if(objectValue!=null) {
			dataValue=objectValue.toString();
		}
		// Starts false, so any symbol not matched below, including a different spelling or letter
		// case, returns "0".
		String resultFlag="0";
		//关系判断
		if(symbol.equals(">")) {
			if(Double.parseDouble(dataValue)>Double.parseDouble(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("<")) {
			if(Double.parseDouble(dataValue)<Double.parseDouble(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals(">=")) {
			if(Double.parseDouble(dataValue)>=Double.parseDouble(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("<=")) {
			if(Double.parseDouble(dataValue)<=Double.parseDouble(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("=")) {
			// Equality compares text without regard to case, so "10" and "10.0" differ here even
			// though the numeric operators treat them as equal.
			if(dataValue.equalsIgnoreCase(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("!=")) {
			if(!dataValue.equalsIgnoreCase(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("is null")) {
			// These null checks read dataDoc with the exact colId key rather than through
			// getIgnoreCase, so a field stored under a different letter case counts as absent.
			if(dataDoc.get(colId)==null) {
				resultFlag="1";
			}
		}else if(symbol.equals("blank")) {
			if(dataDoc.get(colId)==null || StringUtils.isBlank(dataDoc.get(colId).toString())) {
				resultFlag="1";
			}
		}else if(symbol.equals("not is null")) {
			if(dataDoc.get(colId)!=null) {
				resultFlag="1";
			}
		}else if(symbol.equals("startsWith")) {
			if(dataValue.startsWith(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("endWith")) {
			if(dataValue.endsWith(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("contains")) {
			if(dataValue.indexOf(colValue)!=-1) {
				resultFlag="1";
			}
		}else if(symbol.equals("not contains")) {
			if(dataValue.indexOf(colValue)==-1) {
				resultFlag="1";
			}
		}else if(symbol.equals("lenght gt")) {
			// colValue must parse as an integer; for example, colValue "3" and dataValue "abcd"
			// give length 4 > 3, which yields "1".
			if(dataValue.length()>Integer.parseInt(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("lenght lt")) {
			if(dataValue.length()<Integer.parseInt(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("lenght eq")) {
			if(dataValue.length()==Integer.parseInt(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("matches")) {
			// String.matches succeeds only when the regex covers the whole value.
			if(dataValue.matches(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("not matches")) {
			if(!dataValue.matches(colValue)) {
				resultFlag="1";
			}
		}else if(symbol.equals("in")) {
			// Both sides are comma-separated lists checked with CommonUtil.hasCommonMembers; a
			// blank field value returns "0" for both "in" and "not in".
			if(StringUtils.isNotBlank(dataValue)) {
				List<String> colValueArray=CommonUtil.splitAsList(colValue,",");
				List<String> dataValueArray=CommonUtil.splitAsList(dataValue,",");
				if(CommonUtil.hasCommonMembers(colValueArray, dataValueArray)) {
					resultFlag="1";
				}
			}
		}else if(symbol.equals("not in")) {
			if(StringUtils.isNotBlank(dataValue)) {
				List<String> colValueArray=CommonUtil.splitAsList(colValue,",");
				List<String> dataValueArray=CommonUtil.splitAsList(dataValue,",");
				if(!CommonUtil.hasCommonMembers(colValueArray, dataValueArray)) {
					resultFlag="1";
				}
			}
		}else if(symbol.equals("rule=1")) {
			//由此规则进行更复杂的判断 相当于复杂表达式
			String ruleId=colValue;
			String ruleParams=colParams;
			resultFlag = ETLProcessNodeCommonUtil.runRule(engine,modelNodeDoc,ruleId, dataDoc, colId, ruleParams);
		}else if(symbol.equals("rule=0")) {
			//与上面相反
			String ruleId=colValue;
			String ruleParams=colParams;
			resultFlag = ETLProcessNodeCommonUtil.runRule(engine,modelNodeDoc,ruleId, dataDoc, colId, ruleParams);
			// Inverts the rule result: "1" becomes "0", and any other returned value becomes "1".
			if (resultFlag.equals("1")) {
				resultFlag="0";
			}else {
				resultFlag="1";
			}
		} else if("date gt".equals(symbol)) {
            // 规则值
			Date colValueDate = DateTimeUtil.string2Date(colValue);
			// 字段值
			Date dataValueDate = DateTimeUtil.string2Date(dataValue);
			// Compares epoch milliseconds; a positive difference means the field date is later
			// than the rule date.
			Long between  = dataValueDate.getTime() - colValueDate.getTime();
			resultFlag = between > 0 ? "1" : "0";
        }else if("date lt".equals(symbol)) {
            // 规则值
			Date colValueDate = DateTimeUtil.string2Date(colValue);
			// 字段值
			Date dataValueDate = DateTimeUtil.string2Date(dataValue);
			// The operands are reversed here, so "1" means the field date is earlier.
			Long between  = colValueDate.getTime() - dataValueDate.getTime();
			resultFlag = between > 0 ? "1" : "0";
        } else if("date eq".equals(symbol)) {
			// 规则值
        	Date colValueDate = DateTimeUtil.string2Date(colValue);
			// 字段值
			Date dataValueDate = DateTimeUtil.string2Date(dataValue);
			resultFlag = colValueDate.getTime() == dataValueDate.getTime() ? "1" : "0";
        }
		
		return resultFlag;
	}
}
