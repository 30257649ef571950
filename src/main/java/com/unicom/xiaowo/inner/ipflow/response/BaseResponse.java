/*
 * Serializable holder for the common fields of a parsed reply: result code, message, data count
 * and raw data string, which DataResponse and StatusResponse format in toString.
 */
package com.unicom.xiaowo.inner.ipflow.response;

import java.io.Serializable;

/**
 * 文件名：BaseResponse
 * 功  能：抽象响应包的基础信息，实现了序列化接口
 */
public class BaseResponse implements Serializable {

    /**
     * 响应码
     */
    protected String resCode;
    /**
     * 响应码的描述信息
     */
    protected String resMsg;
    /**
     * 对response中data字段的数量统计，可为0。
     */
    protected int total;

    /**
     * Raw data payload kept as a string; DataResponse appends it verbatim.
     */
    protected String data;

    public String getResCode() {
        return resCode;
    }
    public void setResCode(String resCode) {
        this.resCode = resCode;
    }
    public void setResMsg(String resMsg) {
        this.resMsg = resMsg;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }

}
