/*
 * Response variant whose toString includes the data; resCode 0, resMsg ok, total 2 and data [x]
 * render as rescode:0;resmsg:ok;total:2;[x].
 */
package com.unicom.xiaowo.inner.ipflow.response;

/**
 * 文件名：DataResponse
 * 功  能：封装带数据结果的响应包，为一般返回格式
 */
public class DataResponse extends BaseResponse {

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("rescode:").append(this.resCode);
            sb.append(";resmsg:").append(this.resMsg);
            sb.append(";total:").append(this.total).append(";");
            sb.append(this.data);
            return sb.toString();
        } catch (Exception e) {
            sb.setLength(0);
            sb.append("rescode:").append(this.resCode);
            sb.append(";resmsg:").append(this.resMsg);
            sb.append(";total:").append(this.total).append(";");
            sb.append("data:");
            return sb.toString();
        }
    }
}
