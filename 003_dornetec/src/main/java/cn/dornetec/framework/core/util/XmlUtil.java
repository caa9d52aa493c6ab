/*
 * Converts between XML and JSON text through StAXON event streams, and fills XML templates from a
 * BSON document. In a template, each element whose trimmed text is "?" and each attribute whose
 * value is "?" gets a value. getNodes walks the dom4j tree, xmlPath2JsonPath turns each node's
 * absolute XML path into a dotted key path, and getJsonPathValue reads that key path from the
 * document. xmlDepper estimates nesting depth by scanning characters.
 */
package cn.dornetec.framework.core.util;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.json.JsonXMLOutputFactory;
import de.odysseus.staxon.xml.util.PrettyXMLEventWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlUtil {
    /**
     * Counts '<' as +1 and '/' as -1, skipping any character followed by '/', and returns the
     * highest running count. Example "<a><b/></a>": the '<' before a and before b give 1 then 2.
     * The '/' in "<b/>" drops the count to 1. The '<' of "</a>" is skipped, and its '/' drops the
     * count to 0, so the result is 2. An empty string returns 0, and a nonzero final count is only
     * logged.
     */
    public static int xmlDepper(String xmlStr)throws Exception{
        HashMap<String,Integer> array=new HashMap<String,Integer>();
        array.put("<", 1);
        array.put("/", -1);
        int max=0;
        int count=0;
        long  length=xmlStr.length();
        for (int i = 0; i < length; i++) {
            String key=String.valueOf(xmlStr.charAt(i));
            long nextCount=i+1;
            // For the last character the lookahead index is clamped to that character itself, so a
            // final '/' is never counted.
            if(nextCount>=length) nextCount=length-1;
            String nextkey=String.valueOf(xmlStr.charAt((int) nextCount));
            if(array.containsKey(key)&& !nextkey.equals("/")){
                int result=array.get(key);
                count+=result;
                if(count>max){
                    max=count;
                }
            }
        }
        if(count!=0) LogUtil.info("xml format error!");
        return max;
    }
    /**
     * XML转换成JSON
     * @param xmlString
     * @return
     */
    public static String XmlToJson(String xmlString){
        StringReader input = new StringReader(xmlString);
        StringWriter output = new StringWriter();
        // autoArray turns repeated sibling elements into JSON arrays, and autoPrimitive writes
        // numbers and booleans without quotes.
        JsonXMLConfig config = new JsonXMLConfigBuilder().autoArray(true).autoPrimitive(true).prettyPrint(true).build();
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // 禁止解析外部实体
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLEventReader reader = inputFactory.createXMLEventReader(input);
            XMLEventWriter writer = new JsonXMLOutputFactory(config).createXMLEventWriter(output);
            // Copies every parse event from the XML reader to the JSON writer in one pass.
            writer.add(reader);
            reader.close();
            writer.close();
        } catch (Exception e) {
            ExceptionUtil.log(e);
            // Any parse or write failure is logged and rethrown unchecked, so callers never
            // receive partial output.
            throw new RuntimeException(e);
        }finally {
            try {
                // Closing a StringWriter has no effect on its buffer, so output.toString() below
                // still returns the full text.
                output.close();
                input.close();
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
        return output.toString();
    }

    /**
     * JSON转换成XML
     * @param jsonString
     * @return
     */
    public static String JsonToXml(String jsonString){
        StringReader input = new StringReader(jsonString);
        StringWriter output = new StringWriter();
        JsonXMLConfig config = new JsonXMLConfigBuilder()
                .multiplePI(false)
                .repairingNamespaces(false)
                .build();
        try {
            XMLEventReader reader = new JsonXMLInputFactory(config).createXMLEventReader(input);
            XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(output);
            // Wraps the plain StAX writer so the produced XML is indented.
            writer =new PrettyXMLEventWriter(writer);
            writer.add(reader);
            reader.close();
            writer.close();
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw new RuntimeException(e);
        }finally {
            try {
                output.close();
                input.close();
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }

        }
        // Drops a leading XML declaration by cutting everything up to its first '>', so "<?xml
        // version='1.0'?><a>1</a>" becomes "<a>1</a>". Output not starting with "<?xml" is
        // returned as it is.
        if(output.toString().indexOf("<?xml")==0) {
            return output.toString().substring(output.toString().indexOf(">")+1);
        }else {
            return output.toString();
        }
    }

    /**
     * 给定 JSON文档为xml data提供数据，返回填充后的xml文档
     * @param jsonDoc
     * @param xmlStr
     * @return
     * @throws Exception
     */
    public static String doc2XmlTempldate(Document jsonDoc,String xmlStr) throws Exception{
        SAXReader sax = new SAXReader();// 创建一个SAXReader对象
        // 禁止加载外部实体和外部DTD
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        byte[] contentBytes = xmlStr.getBytes("utf-8");
        InputStream instream = new ByteArrayInputStream(contentBytes);
        org.dom4j.Document document = sax.read(instream);// 获取document对象,
        Element root = document.getRootElement();
        // Placeholders are filled in place across the whole tree before serializing, and jsonDoc
        // is only read.
        getNodes(root,jsonDoc);//从根节点开始遍历所有节点
        return  document.asXML();
    }

    /**
     * 递归遍历节点
     * @param node
     * @param jsonDoc
     */
    private static void  getNodes(Element node,Document jsonDoc){
        String nodeText=node.getTextTrim();
        String xmlPath="";
        String jsonPath="";
        String  jsonValue="";
        // Only an element whose whole trimmed text equals "?" is filled, and a missing value
        // writes an empty string in place of the "?".
        if(nodeText.equals("?")){
            // The lookup key is the element's absolute path, so it begins with the root element
            // name: in <r><a>?</a></r> the text is read from r.a of jsonDoc.
            jsonPath=xmlPath2JsonPath(node.getUniquePath());
            jsonValue=getJsonPathValue(jsonDoc,jsonPath);
            node.setText(jsonValue);
        }
        List<Attribute> listAttr =node.attributes();
        // 遍历所有属性节点
        for (Attribute attr:listAttr) {
            String  attrValue=attr.getValue();
            if(attrValue.equals("?")){
                // Attribute paths end in '@name' and xmlPath2JsonPath drops the '@', so <r
                // id='?'/> reads key r.id.
                xmlPath= attr.getUniquePath();
                jsonPath=xmlPath2JsonPath(xmlPath);
                jsonValue=getJsonPathValue(jsonDoc,jsonPath);
                attr.setValue(jsonValue);
            }
        }
        List<Element> listElement=node.elements();
        for (Element e:listElement) {
            // Children are filled depth-first in document order, after the node's own text and
            // attributes.
            getNodes(e,jsonDoc);
        }
    }
    /**
     * XML路径表达式转JSON路径表达式
     * @param xmlPath
     * @return
     */
    private static String xmlPath2JsonPath(String xmlPath){
        // Splits on '/', skips blank segments such as the one before the leading slash, strips a
        // leading '@', and joins with dots, so "/r/a/@id" becomes "r.a.id". Other characters in a
        // segment are kept as they are.
        StringBuilder jsonPathSb=new StringBuilder();
        String[] xmlPathArray=xmlPath.split("/");
        for (String pathItem:xmlPathArray) {
            if(StringUtils.isNotBlank(pathItem)){
                if(pathItem.startsWith("@")) {
                    pathItem = pathItem.substring(1);
                }
                if(jsonPathSb.length()>0){
                    jsonPathSb.append(".");
                }
                jsonPathSb.append(pathItem);
            }
        }
        return jsonPathSb.toString();
    }

    /**
     * 从json结构中找出指定path的值
     * @param jsonDoc
     * @param jsonPath
     * @return
     */
    private static String getJsonPathValue(Document jsonDoc,String jsonPath){
        // StringUtils.split drops empty tokens, so an empty path gives no segments and the method
        // falls through to return "".
        String[] jsonPathArray= StringUtils.split(jsonPath,".");
        Document vdoc=new Document();
        // Starts from a shallow copy of the top level. Descending only reassigns vdoc and reads,
        // so jsonDoc itself is not changed here.
        vdoc.putAll(jsonDoc);
        Object fieldValue=null;
        int depth=0;
        for (String fieldId:jsonPathArray) {
            fieldValue=vdoc.get(fieldId);
            // At the last segment, a nested document yields its 'content' entry as a string, or ""
            // if it has none. Any other value yields its toString, or "" when absent. Example:
            // path r.a returns "x" for {r:{a:{content:'x'}}} and "5" for {r:{a:5}}.
            if(depth==jsonPathArray.length-1){
                if(fieldValue instanceof org.bson.Document){
                    vdoc=(org.bson.Document) fieldValue;
                    if(vdoc.containsKey("content")){
                        return DocumentUtil.getString(vdoc,"content");
                    }else{
                        return "";
                    }
                }else {
                    if(fieldValue==null) return "";
                    return fieldValue.toString();
                }
            }else{
               // A non-document value reached before the last segment ends the walk early and is
               // returned as it is: for {r:'s'} the path r.a.b yields "s".
               if(fieldValue instanceof org.bson.Document){
                    vdoc=(org.bson.Document) fieldValue;
               }else {
                   if(fieldValue==null) return "";
                   return fieldValue.toString();
               }
            }
            depth++;
        }
        return "";
    }
}
