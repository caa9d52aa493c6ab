/*
 * Resolves the real body of a consumed message. When the message carries a non-empty
 * "UmpLargeBodySize" property, its body is read as UTF-8 JSON holding a storage URL. The content
 * is then downloaded from that URL through the injected HttpFsClient, with auth headers added. A
 * non-empty "UmpLargeBodyCompressed" property switches to the download-and-uncompress path.
 * fetchBody returns bytes for any message, while fetchLargeBodyAsInputStream returns a stream only
 * for large messages and null otherwise.
 */
package com.huawei.it.eip.ump.client.consumer;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.client.http.BodyStorageInfo;
import com.huawei.it.eip.ump.client.http.HttpFsClient;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 主要功能是从服务端下载大消息体到本地
 * 
 */
public class ConsumerLargeBodyHelper {
    /**
     * 连接http fs的客户端对象
     */
    private HttpFsClient httpFsClient;
    
    /**
     * The constructor is protected, so instances come from this package or subclasses;
     * PullConsumer builds one in createLargeBodyHelper with an HttpFsClient already given the app
     * id and secret.
     */
    protected ConsumerLargeBodyHelper(HttpFsClient httpFsClient) {
        this.httpFsClient = httpFsClient;
    }

    /**
     * 是否为大消息体可以可以通过检查消息大小头来判定，有这个头，则说明是大消息
     * 
     * @param message 接收到的消息
     * @return 是否为大消息体
     */
    public static boolean isLargeBodyMessage(Message message) {
        // Only the presence of the size property decides the answer; its value is not parsed here.
        return CommonUtils.isNotEmpty(message.getProperty("UmpLargeBodySize"));
    }
    
    /**
     * 从消息中解析文件url
     * 
     * @param message 消息
     * @return 文件url 
     */
    private String parseFileUrl(Message message) {
        // 解析body中的文件地址
        String bodyStr = new String(message.getBody(), Charset.forName("UTF-8"));
        // The inline body must be JSON matching BodyStorageInfo. Any parse failure propagates to
        // the calling method, which wraps it in UmpException.
        BodyStorageInfo bs = JSON.parseObject(bodyStr, BodyStorageInfo.class);
        return bs.getUrl();
    }

    /**
     * 获取消息体
     * 
     * @param message 消息
     * @return 消息体字节内容
     * @throws UmpException ump异常
     */
    public byte[] fetchBody(Message message) throws UmpException {
        String largeBodySize = message.getProperty("UmpLargeBodySize");
        // The compressed flag is read up front but only matters in the large-body branch below.
        boolean compressed = CommonUtils.isNotEmpty(message.getProperty("UmpLargeBodyCompressed"));
        if (CommonUtils.isNotEmpty(largeBodySize)) {
            // url is declared outside the try so the error message can include it; it stays null
            // when parsing the body fails.
            String url = null;
            try {
                // 解析body中的文件地址
                url = parseFileUrl(message);
                
                Map<String, String> headers = new HashMap<String, String>();
                // A fresh map is filled on every call, so each download sends only the headers the
                // client adds here.
                httpFsClient.addAuthHeaders(headers);
                
                // 调用下载
                byte[] data;
                if (compressed) {
                    data = httpFsClient.downloadByUrlAndUncompress(url, headers);
                } else {
                    data = httpFsClient.downloadByUrl(url, headers);
                }
                return data;
            } catch (Exception e) {
                // Any failure is rethrown as UmpException: a bad JSON body, failed auth headers,
                // or a failed download or uncompress.
                throw new UmpException("Failed to download large message body. " + url, e);
            }
        }
        // A message without the size property keeps its inline body unchanged.
        return message.getBody();
    }
    
    /**
     * 获取大消息体以流的方式
     * 
     * @param message 消息
     * @return 消息体输入流
     * @throws UmpException ump异常
     */
    public InputStream fetchLargeBodyAsInputStream(Message message) throws UmpException {
        String largeBodySize = message.getProperty("UmpLargeBodySize");
        if (CommonUtils.isNotEmpty(largeBodySize)) {
            try {
                // 解析body中的文件地址
                String url = parseFileUrl(message);

                Map<String, String> headers = new HashMap<String, String>();
                httpFsClient.addAuthHeaders(headers);

                // 调用下载
                if (CommonUtils.isNotEmpty(message.getProperty("UmpLargeBodyCompressed"))) {
                    // Compressed content is fully downloaded and uncompressed into memory before
                    // being wrapped, so only uncompressed bodies are actually streamed from the
                    // server.
                    return new ByteArrayInputStream(httpFsClient.downloadByUrlAndUncompress(url, headers));
                }
                return httpFsClient.downloadByUrlAsStream(url, headers);
            } catch (Exception e) {
                throw new UmpException("Failed to download large message body.", e);
            }
        }
        // Non-large messages yield null rather than a stream over the inline body, so callers must
        // fall back to getBody themselves.
        return null;
    }
    
}
