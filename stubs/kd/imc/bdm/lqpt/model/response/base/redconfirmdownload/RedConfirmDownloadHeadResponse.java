package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

import kd.imc.bdm.lqpt.model.response.LqptResponse;

/** Stand-in for module kd.imc.bdm: one page of the red confirm list. */
public class RedConfirmDownloadHeadResponse extends LqptResponse {
    private List<RedConfirmDownloadHeadItem> list;

    public List<RedConfirmDownloadHeadItem> getList() { return list; }
    public void setList(List<RedConfirmDownloadHeadItem> list) { this.list = list; }
}
