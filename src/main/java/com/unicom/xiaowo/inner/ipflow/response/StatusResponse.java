/*
 * Response variant without data; toString renders, for example, rescode:0;resmsg:ok;total:0.
 */
package com.unicom.xiaowo.inner.ipflow.response;

/**
 * 文件名：StatusResponse
 * 功  能：封装没有数据结果的响应包，为一般格式
 */
public class StatusResponse extends BaseResponse {

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("rescode:").append(this.resCode);
        sb.append(";resmsg:").append(this.resMsg);
        sb.append(";total:").append(this.total);
        return sb.toString();
    }
}
