package kd.imc.bdm.common.constant;

/** Stand-in for module kd.imc.bdm: open API error codes and texts. */
public enum ApiErrCodeEnum {
    OK("0000", "成功"),
    ERROR("9999", "处理失败"),
    ALLE_NOT_LOGIN("2001", "开票账号未登录"),
    BILL_RISK_CONTROL("2002", "单据被风控拦截"),
    BILL_RISK_UNLOCK_FAIL("2003", "风控解锁失败"),
    NON_INV_CODE_NUM("2004", "发票信息有误"),
    BILL_PUSH_REMARK_OVER("2005", "备注超过200字"),
    REDCONFIRMBILL_BILLNO_MORE_FAIL("2006", "流水号%s对应多张红字确认单"),
    BILL_PUSH_BILL_ERROR("2007", "单据数据有误"),
    INVOICE_CANCEL_NO_INVOICE("2008", "发票不可红冲"),
    REDCONFIRMBILL_EMPTY_ERROR("2009", "红字确认单参数有误"),
    REDCONFIRMBILL_ENTERIDENTITY_ERROR("2010", "录入方身份有误"),
    BILL_PUSH_TAXPAYERID_ERROR("2011", "税号有误"),
    NOT_FIND_INV_BY_SELLER_TAX_NO("2012", "税号不匹配"),
    REDCONFIRMBILL_REVOKE_FAIL("2013", "红字确认单撤销失败"),
    REDCONFIRMBILL_REVOKE_RULE_ERROR("2014", "无撤销权限"),
    ALLE_CLASSIS_NO_EMPTY("2015", "车架号不能为空"),
    ALLE_CLASSIS_LENGTH_ERROR("2016", "车架号不能超过30位"),
    ALLE_TAX_NO_EMPTY("2017", "税号不能为空"),
    ALLE_INVOICE_TYPE_FAIL("2018", "票种不支持"),
    ALLE_NO_DEFAULT_ACCOUNT("2019", "未设置默认开票账号"),
    ALLE_QUERY_FAIL("2020", "查询失败：");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
