/*
 * Describes one device found by a search, with its address, transport, did and mdl, and also
 * carries reply fields: taskid, tp, progress, status and pstatus. The example prints getDid,
 * getMdl and getAddress for each device it finds.
 */
package com.zalvobex.printsdk.bean;

/**
 * 设备信息，也承载打印机的应答
 */
public class DeviceInfo {
    private String address;
    private TransType transType;
    private String did;
    private String mdl;
    private String taskid;
    /**
     * tp, progress, status and pstatus read as 0 until their setters run, so 0 cannot be told
     * apart from a value that was never set.
     */
    private int tp;
    private int progress;
    private int status;
    private int pstatus;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public TransType getTransType() {
        return transType;
    }

    public void setTransType(TransType transType) {
        this.transType = transType;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getMdl() {
        return mdl;
    }

    public void setMdl(String mdl) {
        this.mdl = mdl;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPstatus() {
        return pstatus;
    }

    public void setPstatus(int pstatus) {
        this.pstatus = pstatus;
    }
}
