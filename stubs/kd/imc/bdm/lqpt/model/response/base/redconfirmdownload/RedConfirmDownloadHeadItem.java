package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/** Stand-in for module kd.imc.bdm: a red confirm list row (number, red invoice number and date). */
public class RedConfirmDownloadHeadItem {
    private String hzfpxxqrdbh;
    private String hzfphm;
    private String hzkprq;

    public String getHzfpxxqrdbh() { return hzfpxxqrdbh; }
    public void setHzfpxxqrdbh(String hzfpxxqrdbh) { this.hzfpxxqrdbh = hzfpxxqrdbh; }

    public String getHzfphm() { return hzfphm; }
    public void setHzfphm(String hzfphm) { this.hzfphm = hzfphm; }

    public String getHzkprq() { return hzkprq; }
    public void setHzkprq(String hzkprq) { this.hzkprq = hzkprq; }
}
