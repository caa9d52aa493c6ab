/*
 * NFKC-normalizes text, or whole objects and lists. Objects and lists are serialized with fastjson
 * to JSON with null fields kept, the JSON text is normalized, and the result is parsed back into
 * the requested class. Null input returns null.
 */
package com.huawei.it.eip.ump.client.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.Normalizer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalizerUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(NormalizerUtil.class);
    /**
     * Returns a new object built from the normalized JSON, not the argument itself; a
     * ClassCastException during conversion is logged and yields null.
     */
    public static <T> T normalizeForBean(T obj, Class<T> classz) {
        T result = null;
        try {
            if (obj == null) {
                return result;
            }
            String temp = Normalizer.normalize(JSON.toJSONString(obj,SerializerFeature.WriteMapNullValue), Normalizer.Form.NFKC);
            result = JSONObject.toJavaObject(JSON.parseObject(temp), classz);
        } catch(ClassCastException e) {
            LOGGER.error("Be Care For SSRF!!!");
        }
        return result;
    }
    /**
     * Same round trip for a list, with each element parsed back as classz; a ClassCastException is
     * logged and yields null.
     */
    public static <T> List<T> normalizeForList(List<T> obj, Class<T> classz) {
        List<T> result = null;
        try {
            if (obj == null) {
                return result;
            }
            String temp = Normalizer.normalize(JSON.toJSONString(obj,SerializerFeature.WriteMapNullValue), Normalizer.Form.NFKC);
            result = JSONObject.parseArray(temp, classz);
        }  catch(ClassCastException e) {
            LOGGER.error("Be Care For SSRF!!!");
        }
        return result;
    }
    public static String normalizeForString(String item)
    {
        String reslut = null;
        if (item == null)
        {
            return reslut;
        }
        reslut = Normalizer.normalize(item,Normalizer.Form.NFKC);
        return reslut;
    }
}
