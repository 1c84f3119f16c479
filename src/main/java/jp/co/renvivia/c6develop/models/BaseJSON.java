/*
 * Plain holder for a status string and an error message string, which the classes here that extend
 * it share alongside their own data field.
 */
package jp.co.renvivia.c6develop.models;

public class BaseJSON {
    private String status;
    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public String getStatus() {
        return status;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
