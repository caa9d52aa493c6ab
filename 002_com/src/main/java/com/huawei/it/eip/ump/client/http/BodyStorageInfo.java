package com.huawei.it.eip.ump.client.http;

/**
 * The JSON body that stands in a message for a large body kept in the file service: the file id
 * and the url to download it from.
 */
public class BodyStorageInfo {
    private String fileid;
    private String url;
    private String remark;

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
