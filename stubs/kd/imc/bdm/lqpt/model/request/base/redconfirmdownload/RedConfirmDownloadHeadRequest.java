package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/** Stand-in for module kd.imc.bdm: red confirm list query (seller, number, page). */
public class RedConfirmDownloadHeadRequest {
    private String nsrsbh;
    private String yhjslx;
    private String xsfmc;
    private String xsfnsrsbh;
    private String hzfpxxqrdbh;
    private int pageNumber;
    private int pageSize;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }

    public String getYhjslx() { return yhjslx; }
    public void setYhjslx(String yhjslx) { this.yhjslx = yhjslx; }

    public String getXsfmc() { return xsfmc; }
    public void setXsfmc(String xsfmc) { this.xsfmc = xsfmc; }

    public String getXsfnsrsbh() { return xsfnsrsbh; }
    public void setXsfnsrsbh(String xsfnsrsbh) { this.xsfnsrsbh = xsfnsrsbh; }

    public String getHzfpxxqrdbh() { return hzfpxxqrdbh; }
    public void setHzfpxxqrdbh(String hzfpxxqrdbh) { this.hzfpxxqrdbh = hzfpxxqrdbh; }

    public int getPageNumber() { return pageNumber; }
    public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
}
