/*
 * Builds a MongoDB filter that limits documents to one or more application IDs and ANDs it onto a
 * caller's filter; it also holds a config DAO taken from the bean factory when the class loads.
 */
package cn.dornetec.etl.application.service;

import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.framework.core.container.BeanFactory;

import com.mongodb.client.model.Filters;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;

public class ETLApplicationUtil {
    public static IETLApplicationConfigDao applicationDao =BeanFactory
            .getBean(IETLApplicationConfigDao.class);
    //按应用ID组合查询条件
    public static Bson getApplicationFilters(Bson filters, String applicationId) {
        Bson appFilters=null;
        // A blank ID or "*" adds no restriction, so the caller's filter comes back unchanged, or
        // null if none was given.
        if (StringUtils.isNotBlank(applicationId) && !applicationId.equals("*"))
        {
            // IDs are split on commas without trimming and ORed: "a,b" gives
            // or(eq(applicationId,a), eq(applicationId,b)).
            String applicationIdArray[]=applicationId.split(",");
            for(String applicationIdItem:applicationIdArray)
            {
                if(appFilters==null) {
                    appFilters = Filters.eq("applicationId", applicationIdItem);
                }else
                {
                    appFilters=Filters.or(appFilters, Filters.eq("applicationId", applicationIdItem));
                }
            }
            if (filters!=null)
            {
                filters=Filters.and(filters,appFilters);
            }

        }
        if (filters==null)
        {
            return  appFilters;
        }
        return filters;
    }
}
