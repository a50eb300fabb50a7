/*
 * Runs one-off repairs on stored invoices and red confirmation bills, picked from the form's
 * businesstype field when the user presses btnok. click routes each business type to its own
 * routine. Most routines read their inputs from model fields, load sim_vatinvoice or
 * sim_red_confirm_bill records, change or rebuild them, and report through view notifications. The
 * file-recreation paths record each handled invoice in sim_repair_invoice, and click always ends
 * by deleting those records that have no order number. The red-amount write-back keeps a cache key
 * and a distributed lock so only one run can proceed at a time.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DataRepairHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.invoice.helper.RedConfirmAndInvoiceRepairHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin with a single button; all state lives in the form model and the database, and the
 * plugin keeps no fields of its own between clicks.
 */
public class DataRepairPlugin extends AbstractFormPlugin {
    /**
     * Codes for the businesstype field that have named constants; the other codes ("3" through
     * "12" and "repairinvoiceremainamount") appear as literals in click.
     */
    private static final String PDF_RECREATE="0";
    private static final String RECREATE_PAPER_INVOICE="1";
    private static final String TIME_PERIOD_REPAIR="2";
    private static final Log LOGGER = LogFactory.getLog(DataRepairPlugin.class);
    /**
     * Error code from DataRepairHelper.recreateInvoiceFile that timePeriodCreatePdf leaves out of
     * both the total and the failure count.
     */
    private static final String DATA_NOT_FOUND = "3333";

    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button is wired up, so click runs for btnok alone and needs no check of
        // the event source.
        this.addClickListeners("btnok");
    }

    /**
     * 业务类型：0 PDF重新生成 ，1纸票(ofd)重新生成 ，2时间段修复
     * @param evt
     */
    @Override
    public void click(EventObject evt){
        // A blank type is rejected before the switch, so the cleanup step below runs only after a
        // real type was chosen; an unknown code falls to the empty default.
        String businessType=(String) this.getModel().getValue("businesstype");
        if(StringUtils.isBlank(businessType)){
            throw new KDBizException(ResManager.loadKDString("请选择业务类型", "DataRepairPlugin_14", "imc-sim-formplugin"));
        }
        switch (businessType){
            case PDF_RECREATE:createPdf();
                break;
            case RECREATE_PAPER_INVOICE:createInvoiceFile();
                break;
            case TIME_PERIOD_REPAIR:
                // Only the time-period path can be interrupted, by the Thread.sleep between
                // batches, and the interruption is shown to the user rather than propagated.
                try {
                    timePeriodCreatePdf();
                }catch (InterruptedException ex) {
                    this.getView().showErrorNotification(ex.getMessage());
                }
                break;
            case "3":batchRepairRemainAmount();
                break;
            case "4":
                createAndFileUrl("fileurl");
                break;
            case "5":
                createAndFileUrl("snapshoturl");
                break;
            case "10":
                repairRedConfirm();
                break;
            case "11":
                repairRedInvoiceAndConfirm();
                break;
            case "12":
                // The returned count covers red confirms whose write-back records were saved
                // during this run, summed over all pages processed.
                int size = setRemainRedAmountFromRedConfirm();
                String tip = String.format("修复成功%s张红字确认单的原蓝票已开信息", size);
                this.getView().showSuccessNotification(tip);
                break;
            case "repairinvoiceremainamount":
                repairInvoiceRemainAmount();
                break;
            default:
        }
        // Cleanup runs after every branch, including those that showed an error: repair records
        // whose orderno is blank are deleted.
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_repair_invoice", "id,orderno", new QFilter("orderno", "=", " ").toArray());
        ArrayList<Object> pks = new ArrayList<>();
        for (DynamicObject object : array) {
            // The load filter matches a single-space orderno, and this second blank check keeps
            // only rows that are really blank before their ids are collected.
            if(StringUtils.isBlank(object.getString("orderno"))){
                pks.add(object.getPkValue());
            }
        }
        if(pks.size()>0) {
            DeleteServiceHelper.delete("sim_repair_invoice", new QFilter("id", "in", pks.toArray(new Object[0])).toArray());
        }
    }

    private int setRemainRedAmountFromRedConfirm() {
        // Two guards stop concurrent runs: the cache key gives an immediate rejection while a run
        // is active, and DLock.tryLock(50) covers two clicks that both pass the cache check
        // together.
        String lockKey = "setRemainRedAmountFromRedConfirm";
        if (StringUtils.isNotBlank(CacheHelper.get(lockKey))){
            throw new KDBizException("请勿重复点击");
        }
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(50L)) {
                try {
                    // The cache entry is set for 600 so a crashed run cannot block the button
                    // forever; the finally block removes it on normal exit and on exceptions.
                    CacheHelper.put(lockKey, lockKey, 600);
                    // Red confirms are read newest first, so maxPk holds the smallest id of the
                    // last page and the next page starts just below it.
                    long maxPk = 0L;
                    int successNum = 0;
                    //限制循环次数
                    for (int i=0; i < 20; i++) {
                        // Each of at most 20 passes loads 100 red confirms, so one click handles
                        // no more than 2000. Only confirms with issuestatus "0" and items whose
                        // originalinvoiceitemid is 0 qualify, so bills already linked to blue
                        // items drop out once saved.
                        QFilter filter = new QFilter("issuestatus", "=", "0").and(
                                new QFilter("items.originalinvoiceitemid", "=", 0));
                        if (maxPk != 0L) {
                            filter.and("id", "<", maxPk);
                        }
                        // Unless the ALL_REDCONFIRM config value is "1", only red confirms with
                        // source "2" are repaired.
                        if (!"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.ALL_REDCONFIRM))) {
                            filter = filter.and("source", "=", "2");
                        }
                        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                                filter.toArray(), "id desc", 100);
                        // An empty page means the list is exhausted, so the running count is
                        // returned early.
                        if (redConfirms.length <= 0) {
                            return successNum;
                        }
                        // Example: if a page holds ids 900 down to 801, maxPk becomes 801 and the
                        // next query asks for id < 801.
                        maxPk = redConfirms[redConfirms.length-1].getLong("id");
                        successNum += repairBlueInvRemainRedAmount(redConfirms);
                    }
                    return successNum;
                } finally {
                    CacheHelper.remove(lockKey);
                }
            } else {
                throw new KDBizException("请勿重复点击");
            }
        }
    }

    private int repairBlueInvRemainRedAmount(DynamicObject[] redConfirms) {
        // The write-back log stores the red confirm id in its invoiceno field; red confirms that
        // already have a log row are skipped, so the same confirm never adds its amounts to a blue
        // invoice twice.
        Set<String> pkSet = Arrays.stream(redConfirms)
                .map(o -> String.valueOf(o.getLong("id"))).collect(Collectors.toSet());
        QFilter alreadySetFilter = new QFilter("invoiceno", "in", pkSet);
        DynamicObject[] alreadySetRedRemainAmount = BusinessDataServiceHelper.load("invsm_botp_callback_log", "invoiceno",
                alreadySetFilter.toArray());
        Set<String> alreadySetPk = Arrays.stream(alreadySetRedRemainAmount)
                .map(o -> o.getString("invoiceno")).collect(Collectors.toSet());

        // The blue-invoice filter is built as an OR of (invoiceno AND invoicecode) pairs, one for
        // each red confirm not yet logged that names an original invoice number.
        QFilter blueInvoiceFilter = null;
        HashMap<String, DynamicObject> invoicePkRedConfirmMap = new HashMap<>();
        //构造查询发票条件
        for (DynamicObject redConfirm : redConfirms) {
            String pkStr = String.valueOf(redConfirm.getLong("id"));
            if (!alreadySetPk.contains(pkStr)) {
                String oriInvoiceCode = redConfirm.getString("originalinvoicecode");
                String oriInvoiceNo = redConfirm.getString("originalinvoiceno");
                // Red confirms without an original invoice number cannot be matched and are
                // silently left out of this page.
                if (StringUtils.isNotBlank(oriInvoiceNo)) {
                    if (null == blueInvoiceFilter) {
                        blueInvoiceFilter = new QFilter("invoiceno", "=", oriInvoiceNo)
                                .and("invoicecode", "=", oriInvoiceCode);
                    } else {
                        blueInvoiceFilter.or(new QFilter("invoiceno", "=", oriInvoiceNo)
                                .and("invoicecode", "=", oriInvoiceCode));
                    }
                    invoicePkRedConfirmMap.put(oriInvoiceNo + oriInvoiceCode, redConfirm);
                }
            }
        }
        // Returning here also skips saveDB, so red confirms that were all logged already, or have
        // no original number, cause no writes.
        if (invoicePkRedConfirmMap.size() == 0) {
            return 0;
        }
        List<DynamicObject> repairRecords = new ArrayList<>();
        if (null != blueInvoiceFilter) {
            // Every field of the blue invoice, items included, is loaded because the invoice is
            // saved back in full by saveDB.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    blueInvoiceFilter.toArray());
            for (DynamicObject invoice : invoices) {
                String invoiceCode = invoice.getString("invoicecode");
                String invoiceNO = invoice.getString("invoiceno");
                String key = invoiceNO + invoiceCode;
                // Blue invoices come back without order, so the map lookup pairs each one with its
                // red confirm; an invoice with no entry is left untouched but is still passed to
                // saveDB.
                DynamicObject redConfirm = invoicePkRedConfirmMap.get(key);
                if (null != redConfirm) {
                    setRemainRedAmountFromRedConfirm(invoice, redConfirm);
                    addRepairRecords(repairRecords, redConfirm);
                }
            }
            // Invoices, red confirms (with their new original item ids) and log rows are written
            // together, so the log exists only if the amounts were saved.
            saveDB(redConfirms, repairRecords, invoices);
        }
        // The count is the number of log rows, one for each red confirm applied to a blue invoice.
        return repairRecords.size();
    }

    private void saveDB(DynamicObject[] redConfirms, List<DynamicObject> repairRecords, DynamicObject[] invoices) {
        // All three writes share one required transaction; any exception marks it for rollback and
        // is replaced by a generic save-failed business error, so the cause is not shown to the
        // user.
        try (TXHandle td = TX.required()) {
            try {
                if (invoices.length > 0) {
                    ImcSaveServiceHelper.update(invoices);
                }
                // All red confirms of the page are updated, including those that were skipped and
                // left unchanged.
                ImcSaveServiceHelper.update(redConfirms);
                if (repairRecords.size() > 0) {
                    ImcSaveServiceHelper.save(repairRecords);
                }
            } catch (Exception e) {
                td.markRollback();
                throw new KDBizException(ResManager.loadKDString("保存失败", "OrgEditPlugin_30", "imc-bdm-formplugin"));
            }
        }
    }

    private void addRepairRecords(List<DynamicObject> repairRecords, DynamicObject redConfirm) {
        // The red confirm's own id, not an invoice number, goes into the log's invoiceno field,
        // matching the lookup in repairBlueInvRemainRedAmount.
        long redConfirmPk = redConfirm.getLong("id");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invsm_botp_callback_log");
        log.set("invoiceno", redConfirmPk);
        log.set("createtime", new Date());
        log.set("business", "将红字确认单的已开信息写入原蓝票");
        repairRecords.add(log);
    }

    private void setRemainRedAmountFromRedConfirm(DynamicObject blueInvoice, DynamicObject redConfirm) {
        // Item totals are merged on copyRedConfirm's items, since getSeqItemMapFromRedConfirm
        // writes summed values into the first item for each original row; redConfirm is changed
        // only through setOriginalItemPk2RedConfirm.
        DynamicObject copyRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(redConfirm, copyRedConfirm, true);
        DynamicObjectCollection items = copyRedConfirm.getDynamicObjectCollection("items");
        Map<Long, DynamicObject> seqItemMap = getSeqItemMapFromRedConfirm(items);
        DynamicObjectCollection oriInvoiceItems = blueInvoice.getDynamicObjectCollection("items");
        // Blue items may be numbered from 0 while red confirm items store the original row as
        // originseq. When the first blue seq is 0, every blue seq is shifted by one, so blue seq 0
        // matches originseq 1; otherwise seqs are compared as they are. Only the first item's seq
        // decides this.
        long firstSeq = oriInvoiceItems.get(0).getLong("seq");
        int seqAddNum = firstSeq == 0? 1: 0;
        BigDecimal totalRemainAmount = BigDecimal.ZERO;
        BigDecimal totalRemainTax = BigDecimal.ZERO;
        HashMap<Long, Long> seqBlueInvoiceItemPkMap = new HashMap<>();
        for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
            // A blue item with no matching red item keeps its stored remaining values, but those
            // values still count in the invoice totals below.
            Long redConfirmBlueItemSeq = oriInvoiceItem.getLong("seq") + seqAddNum;
            DynamicObject redItem = seqItemMap.get(redConfirmBlueItemSeq);
            if (redItem != null) {
                seqBlueInvoiceItemPkMap.put(redConfirmBlueItemSeq, oriInvoiceItem.getLong("id"));
                // The red item's amount and tax are added to what remains. Red confirm amounts are
                // negative where repairRedConfirm builds them, so for example a remaining 100 plus
                // -30 leaves 70.
                BigDecimal itemRemainRedAmount = oriInvoiceItem.getBigDecimal("itemremainredamount")
                        .add(redItem.getBigDecimal("amount"));
                BigDecimal itemRemainRedTax = oriInvoiceItem.getBigDecimal("itemremainredtax")
                        .add(redItem.getBigDecimal("tax"));
                BigDecimal redNum = redItem.getBigDecimal("num");
                BigDecimal oriNum = oriInvoiceItem.getBigDecimal("num");
                BigDecimal itemRemainRedNum = oriInvoiceItem.getBigDecimal("itemremainrednum");
                // If the remaining count is empty or zero, counting restarts from the blue item's
                // original num. Example: num 10, remaining 0, red num -4 gives 6.
                if (MathUtils.isNullOrZero(itemRemainRedNum) && MathUtils.isNotZero(oriNum)) {
                    itemRemainRedNum = oriNum;
                }
                if (MathUtils.isNotZero(redNum)) {
                    itemRemainRedNum = itemRemainRedNum.add(redNum);
                }
                oriInvoiceItem.set("itemremainredamount", itemRemainRedAmount);
                oriInvoiceItem.set("itemremainredtax", itemRemainRedTax);
                oriInvoiceItem.set("itemremainrednum", itemRemainRedNum);
            }
            // The header totals are recomputed as the sum over all blue items, not adjusted by the
            // red amounts alone.
            totalRemainAmount = totalRemainAmount.add(oriInvoiceItem.getBigDecimal("itemremainredamount"));
            totalRemainTax = totalRemainTax.add(oriInvoiceItem.getBigDecimal("itemremainredtax"));
        }
        // The blue item ids found for each matched seq are written into the real red confirm's
        // items, which takes them out of the originalinvoiceitemid = 0 filter on the next run.
        setOriginalItemPk2RedConfirm(redConfirm, seqBlueInvoiceItemPkMap);

        // The tax total goes to canredtaxamount, which pairs with remainredamount as the
        // invoice-level remaining figures.
        blueInvoice.set("remainredamount", totalRemainAmount);
        blueInvoice.set("canredtaxamount", totalRemainTax);
        // When nothing remains to be reversed, the invoice status is set to "3".
        if (MathUtils.isZero(totalRemainAmount)) {
            blueInvoice.set("invoicestatus", "3");
        }
    }

    private Map<Long, DynamicObject> getSeqItemMapFromRedConfirm(DynamicObjectCollection items) {
        // Red confirm items are grouped by originseq. Duplicates add their amount, tax and num
        // into the first item seen, so one red line per original row is matched against the blue
        // invoice.
        Map<Long, DynamicObject> seqItemMap = new HashMap<>();
        for (DynamicObject item : items) {
            Long originalInvoiceSeq = item.getLong("originseq");
            DynamicObject redConfirmItem = seqItemMap.get(originalInvoiceSeq);
            if (redConfirmItem == null) {
                seqItemMap.put(originalInvoiceSeq, item);
            } else {
                redConfirmItem.set("amount", redConfirmItem.getBigDecimal("amount").add(item.getBigDecimal("amount")));
                redConfirmItem.set("tax", redConfirmItem.getBigDecimal("tax").add(item.getBigDecimal("tax")));
                redConfirmItem.set("num", redConfirmItem.getBigDecimal("num").add(item.getBigDecimal("num")));
            }
        }
        return seqItemMap;
    }

    private void setOriginalItemPk2RedConfirm(DynamicObject redConfirm, HashMap<Long, Long> seqBlueInvoiceItemPkMap) {
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject redConfirmItem : redConfirmItems) {
            // Red items whose originseq matched no blue item keep their current
            // originalinvoiceitemid.
            long oriSeq = redConfirmItem.getLong("originseq");
            Long blueItemPk = seqBlueInvoiceItemPkMap.get(oriSeq);
            if (null != blueItemPk) {
                redConfirmItem.set("originalinvoiceitemid", blueItemPk);
            }
        }
    }

    private void createAndFileUrl(String field) {
        // invoicecode is one value and invoiceno is a comma-separated list; every number is
        // searched under that single code.
        String invoiceCode = (String) getModel().getValue("invoicecode");
        String invoiceNo = (String) getModel().getValue("invoiceno");
        String[] invoiceNos = invoiceNo.split(",");
        HashSet<String> invoiceNoSet = new HashSet<>();
        Collections.addAll(invoiceNoSet, invoiceNos);
        // The numbers are passed in as split, so leading or trailing spaces around the commas
        // would stop a number from matching.
        QFilter[] filters = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "in", invoiceNos).toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filters);
        Set<String> dbInvoiceNoSet = Arrays.stream(invoices).map(o -> o.getString("invoiceno")).collect(Collectors.toSet());
        ArrayList<String> noQueryedList = new ArrayList<>();
        for (String s : invoiceNoSet) {
            if (!dbInvoiceNoSet.contains(s)) {
                noQueryedList.add(s);
            }
        }
        // Any number not found stops the whole run before any sync or push, and the missing
        // numbers are listed as JSON.
        if (noQueryedList.size()>0){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码%s没有找到发票",
                    "DataRepairPlugin_15", "imc-sim-formplugin"),
                    JSONObject.toJSONString(noQueryedList)));
            return;
        }

        ArrayList<Object> ofdFailList = new ArrayList<>();
        for (DynamicObject invoice : invoices){
            // The list of invoices without layout files is taken before the sync and push calls
            // below, so it reflects the state at load time.
            if(!"1".equals(invoice.getString("ofdstatus"))){
                ofdFailList.add(invoice.getString("invoiceno"));
            }
        }
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject invoice : invoices) {
            // Invoices whose uploadismcstatus is set and is not "0" go to the pull branch; those
            // with an empty or "0" status are pushed instead.
            if(!StringUtils.isEmpty(invoice.getString("uploadismcstatus"))&&!"0".equals(invoice.get("uploadismcstatus"))){
                if(!"1".equals(invoice.getString("ofdstatus"))){
                    ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderno",invoice.getString("orderno"));
                    jsonObjects.add(jsonObject);
                    // Only invoices without a file (ofdstatus not "1") are synced back, one call
                    // per invoice, keyed by orderno.
                    InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                }
            }else {
                // The second argument true is passed for every pushed invoice, whatever its
                // ofdstatus.
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoice,true);
            }
            invoiceMap.put(invoice.getString("invoiceno"),invoice);
        }
        StringBuilder textBuilder = new StringBuilder();
        // Output follows the input order, one line per entered number, so a number entered twice
        // appears twice. The value printed is the loaded one, read before any sync finishes.
        for (String inputInvoiceNo : invoiceNos) {
            DynamicObject invoice = invoiceMap.get(inputInvoiceNo);
            textBuilder.append(invoice.getString(field)).append(System.lineSeparator());
        }
        getModel().setValue("bigtext",textBuilder.toString());
        // This notice is shown on every successful run, with an empty JSON list when all invoices
        // already had files.
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("版式文件没有生成的："+"%1$s", "DataRepairPlugin_18", "imc-sim-formplugin"),
               JSONObject.toJSONString(ofdFailList)));
    }

    private void batchRepairRemainAmount(){
        // The same four required filters as the time-period repair choose the invoices. Each one's
        // remaining red amounts are recomputed by the service and all are updated in a single
        // call.
        DynamicObject[] invoices = queryTimePeriodInvoice();
        for (DynamicObject invoice : invoices) {
            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        }
        SaveServiceHelper.update(invoices);
        this.getView().showSuccessNotification("修复成功");
    }

    private void timePeriodCreatePdf() throws InterruptedException{
        // Only invoices with no repair record yet and a non-blank order number are sent again, and
        // saveAllInvoice records them first so a later run skips them.
        DynamicObject[] invoiceArray = queryTimePeriodInvoice();
        List<DynamicObject> needRepairInvoices = saveAllInvoice(invoiceArray);
        int allSize = needRepairInvoices.size();
        int successSize=0;
        ArrayList<String> invoiceNos = new ArrayList<>();
        int count=0;
        for (DynamicObject invoice : needRepairInvoices) {
            // Every 50th invoice pauses for 500 ms before sending. For example, 120 invoices pause
            // at the 50th and the 100th, two pauses in total.
            if (++count == 50) {
                Thread.sleep(500L);
                count = 0;
            }
            MsgResponse response = DataRepairHelper.recreateInvoiceFile(invoice);
            String errorCode = response.getErrorCode();
            // Invoices answered with DATA_NOT_FOUND leave the total. Example: 120 sent, 3 not
            // found and 100 successes give total 117, success 100 and failed 17.
            if(DATA_NOT_FOUND.equals(errorCode)){
                allSize--;
                continue;
            }
            // Any other non-success code counts as a failure through allSize - successSize.
            if (ErrorType.SUCCESS.getCode().equals(errorCode)) {
                String invoiceInfo = invoice.getString("invoicecode") + invoice.getString("invoiceno");
                invoiceNos.add(invoiceInfo);
                successSize++;
            }
        }
        LOGGER.info(String.format("发票信息：%s,完成发票云数据修复和税控系统云数据修复，并发送税控系统云重新生成发票文件的消息",JSONObject.toJSONString(invoiceNos)));
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据修复总数：%1$s,成功：%2$s,失败：%3$s",
                "DataRepairPlugin_12", "imc-sim-formplugin"), allSize,successSize,allSize-successSize));
    }

    private DynamicObject[] queryTimePeriodInvoice(){
        Object startTime = getModel().getValue("starttime");
        Object endTime = getModel().getValue("endtime");
        Object invoiceType = getModel().getValue("invoicetype");
        Object buyerType = getModel().getValue("buyertype");
        // All four fields are required. The range keeps start inclusive and end exclusive on
        // issuetime, and invoice type and buyer type must match exactly.
        if (null == startTime){
            throw new KDBizException(ResManager.loadKDString("开始时间必填", "DataRepairPlugin_0", "imc-sim-formplugin"));
        }
        if (null == endTime){
            throw new KDBizException(ResManager.loadKDString("结束时间必填", "DataRepairPlugin_1", "imc-sim-formplugin"));
        }
        if (StringUtils.isBlank(invoiceType)){
            throw new KDBizException(ResManager.loadKDString("发票类型必填", "DataRepairPlugin_2", "imc-sim-formplugin"));
        }
        if (StringUtils.isBlank(buyerType)){
            throw new KDBizException(ResManager.loadKDString("数据来源必填", "DataRepairPlugin_3", "imc-sim-formplugin"));
        }
        QFilter filter =  new QFilter("issuetime", ">=", startTime).and("issuetime", "<", endTime).and("invoicetype", "=", invoiceType).and("buyertype","=",buyerType);
        // Only the header and item fields needed for file recreation and the remaining-amount
        // calculation are loaded, so callers must not save anything else from these objects.
        return BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",","invoicecode","invoiceno","skm","checkcode","orderno","orgid","issuesource","invoiceamount","invoicestatus","remainredamount","canredtaxamount","invoiceamount","totaltax",
                "items.itemremainredamount","items.itemremainredtax","items.itemremainrednum","items.rowtype","items.amount","items.tax","items.num"), filter.toArray());
    }

    private List<DynamicObject> saveAllInvoice(DynamicObject[] invoiceArray) {
        // Invoices are keyed by primary key so that those already having a repair record can be
        // removed by invoicepk.
        ArrayList<Object> repairPks = new ArrayList<>();
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject invoice : invoiceArray) {
            repairPks.add(invoice.getPkValue());
            invoiceMap.put(invoice.getPkValue(), invoice);
        }
        DynamicObject[] repairArray = BusinessDataServiceHelper.load("sim_repair_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"), new QFilter("invoicepk", "in", repairPks.toArray()).toArray());
        for (DynamicObject object : repairArray) {
            invoiceMap.remove(object.getLong("invoicepk"));
        }
        ArrayList<DynamicObject> repairInvoices = new ArrayList<>();
        ArrayList<DynamicObject> needRepairInvoices = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : invoiceMap.entrySet()) {
            DynamicObject invoice = entry.getValue();
            String orderNo = invoice.getString("orderno");
            // Invoices without an order number are only logged; they get no repair record and are
            // not sent, because click deletes records with a blank orderno anyway.
            if(StringUtils.isBlank(orderNo)){
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s", invoice.getString("invoicecode"), invoice.getString("invoiceno")));
                continue;
            }
            DynamicObject repair = BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode", invoice.get("invoicecode"));
            repair.set("invoiceno", invoice.get("invoiceno"));
            repair.set("invoicepk", invoice.getPkValue());
            repair.set("orderno", orderNo);
            // Records made here use the paper-file type "1", whatever businesstype is selected on
            // the form.
            repair.set("businesstype", RECREATE_PAPER_INVOICE);
            repairInvoices.add(repair);
            needRepairInvoices.add(invoice);
        }
        if (repairInvoices.size() > 0) {
            // Records are saved before any file is regenerated, so an interrupted run still counts
            // these invoices as handled next time.
            SaveServiceHelper.save(repairInvoices.toArray(new DynamicObject[0]));
        }
        return needRepairInvoices;
    }

    private void createInvoiceFile() {
        try {
            LOGGER.info("DataRepairPlugincreatePaperInvoice_start");
            // The sim_repair_invoice cache key is set before validation, so it stays set even when
            // checkData throws.
            CacheHelper.put( "sim_repair_invoice","sim_repair_invoice");
            DynamicObject[] array = checkData();
            // The repair record is written before the file is regenerated, so an invoice is
            // recorded even if the regeneration fails.
            saveRepairData(array[0],RECREATE_PAPER_INVOICE);
            // Only the first match from checkData is used when code and number match more than one
            // invoice.
            MsgResponse response = DataRepairHelper.recreateInvoiceFile(array[0]);
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13", "imc-sim-formplugin"), e.getMessage()));
        }
    }

    private void createPdf(){
        try {
            LOGGER.info("DataRepairPlugincreatePdf_start");
            CacheHelper.put( "sim_repair_invoice","sim_repair_invoice");
            DynamicObject[] array = checkData();
            // Only invoices whose issuesource is "1" or "2" may use the PDF repair; others are
            // rejected with a business error that the catch below shows.
            String issueSource = array[0].getString("issuesource");
            if(!"1".equals(issueSource) && !"2".equals(issueSource)){
                throw new KDBizException(ResManager.loadKDString("税控盘或则金税盘开具的发票才可以进行此类型的修复",
                        "DataRepairPlugin_7", "imc-sim-formplugin"));
            }
            // Here the data repair comes first and the repair record second, the reverse of
            // createInvoiceFile.
            MsgResponse response = DataRepairHelper.repairImcAndIsmcData(array[0]);
            saveRepairData(array[0],PDF_RECREATE);
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13", "imc-sim-formplugin"), e.getMessage()));
        }
    }

    private void showStatus(MsgResponse response) {
        // Success is judged only by the error code, and only success writes the cache key again.
        if(ErrorType.SUCCESS.getCode().equals(response.getErrorCode())){
            CacheHelper.put( "sim_repair_invoice","sim_repair_invoice");
            this.getView().showSuccessNotification(ResManager.loadKDString("数据修复成功，请稍后查看发票文件的生成情况", "DataRepairPlugin_8", "imc-sim-formplugin"));
        }else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13", "imc-sim-formplugin"),response.getErrorMsg()));
        }
    }

    private void saveRepairData(DynamicObject object,String businessType) {
        // At most one repair record is kept per invoice; when one already exists, nothing is
        // written and the given businessType is ignored.
        DynamicObject[] repairArray = BusinessDataServiceHelper.load("sim_repair_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"), new QFilter("invoicepk", "=", object.getPkValue()).toArray());
        if(repairArray.length==0){
            String orderNo = object.getString("orderno");
            // A blank orderno means no record is written, matching the cleanup in click.
            if(StringUtils.isBlank(orderNo)){
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s", object.getString("invoicecode"), object.getString("invoiceno")));
                return;
            }
            DynamicObject repair = BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode",object.get("invoicecode"));
            repair.set("invoiceno",object.get("invoiceno"));
            repair.set("invoicepk",object.getPkValue());
            repair.set("orderno",orderNo);
            repair.set("businesstype",businessType);
            SaveServiceHelper.save(new DynamicObject[]{repair});
        }
    }

    private DynamicObject[] checkData(){
        Object invoiceCode = this.getModel().getValue("invoicecode");
        Object invoiceNo = this.getModel().getValue("invoiceno");
        Object businessType = this.getModel().getValue("businesstype");

        // Code and number are checked before the query, but the business type is checked only
        // after the invoice is found, so a missing invoice is reported first.
        if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)){
            throw new KDBizException(ResManager.loadKDString("发票代码、发票号码必填", "DataRepairPlugin_9", "imc-sim-formplugin"));
        }
        // Every field, items included, is loaded because the repair helpers receive the full
        // invoice.
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("invoicecode", "=", invoiceCode).and(new QFilter("invoiceno", "=", invoiceNo)).toArray());
        if(array.length==0){
            throw new KDBizException(ResManager.loadKDString("系统里没有找到对应的发票","DataRepairPlugin_10", "imc-sim-formplugin"));
        }
        if(StringUtils.isBlank(businessType)){
            throw new KDBizException(ResManager.loadKDString("业务类型必选", "DataRepairPlugin_11", "imc-sim-formplugin"));
        }
        return array;
    }

    private void repairRedConfirm() {
        // Bill numbers are comma-separated; each bill is handled on its own and reported in one
        // joined message.
        String redConfirmBillNos = (String) getModel().getValue("redconfirmbillno");
        if (StringUtils.isBlank(redConfirmBillNos)) {
            this.getView().showTipNotification("红字确认单编号必填。");
            return;
        }
        String[] redConfirmBillNoArr = redConfirmBillNos.split(",");
        // The first load reads only the fields needed to decide whether a bill qualifies;
        // qualifying bills are loaded again in full before they are changed.
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                String.join(",", "number", "source", "items.goodsname", "originalinvoicecode", "originalinvoiceno"),
                new QFilter("number", "in", redConfirmBillNoArr).toArray());
        if (redConfirms.length == 0) {
            this.getView().showTipNotification("红字确认单不存在。");
            return;
        }
        Map<String, Map<Object, DynamicObject>> blueInvoiceItemMap = new HashMap<>(16);
        Map<Object, Map<Object, Map<Object, DynamicObject>>> matchBillMap = new HashMap<>(16);
        List<String> message = new ArrayList<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            // 只处理匹配单推送的红字确认单
            String source = redConfirm.getString("source");
            // Only bills with source "10" and no items are rebuilt; all others get a skip message
            // and stay unchanged.
            if (!"10".equals(source)) {
                message.add("红字确认单编号" + redConfirm.getString("number") + "非匹配推送。");
                continue;
            }
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            // 已经有明细的不处理
            if (items.size() > 0) {
                message.add("红字确认单编号" + redConfirm.getString("number") + "存在明细。");
                continue;
            }
            // 根据红字确认单id获取关联的匹配关系表记录
            DynamicObjectCollection matchBillInvRelations = QueryServiceHelper.query("sim_match_inv_relation",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_match_inv_relation"),
                    new QFilter("tbillid", "=", redConfirm.getPkValue()).toArray());
            // Every relation row is assumed to point to the same match bill.
            if (matchBillInvRelations.isEmpty()) {
                message.add("红字确认单编号" + redConfirm.getString("number") + "对应匹配单不存在。");
                continue;
            }
            // The match bill id is taken from the first relation row only.
            long matchBillId = matchBillInvRelations.get(0).getLong("sbillid");
            // 从已获取的匹配单缓存中获取，没有的话重新获取
            Map<Object, Map<Object, DynamicObject>> matchItemMap = getMatchBill(matchBillId, matchBillMap);
            // Match bills and blue invoices are cached by id and by code_no across the loop, so
            // bills that share a source are loaded once.
            if (matchItemMap == null) {
                message.add("红字确认单编号" + redConfirm.getString("number") + "对应匹配单不存在。");
                continue;
            }
            // 从已获取的蓝字缓存中获取，没有的话重新获取
            Map<Object, DynamicObject> blueItemMap = getBlueItemMap(redConfirm, blueInvoiceItemMap);
            // A bill whose original invoice cannot be loaded is skipped, and no items are added.
            if (blueItemMap == null) {
                message.add("红字确认单编号" + redConfirm.getString("number") + "对应原蓝票不存在。");
                continue;
            }
            // 重新获取红字确认单
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            // The new items are added to the fully loaded bill, whose header fields, redreason
            // included, are then saved.
            DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
            for (DynamicObject relation : matchBillInvRelations) {
                // 找到关联的匹配单明细的原蓝字信息
                long sDetailId = relation.getLong("sdetailid");
                // Each relation row points to a match detail (sdetailid) and a sub-entry under it
                // (ssubdetailid); the sub-entry's oriitemid then selects the blue invoice item.
                long sSubDetailId = relation.getLong("ssubdetailid");
                Map<Object, DynamicObject> oriItemMap = matchItemMap.get(sDetailId);
                if (oriItemMap == null) {
                    message.add("红字确认单编号" + redConfirm.getString("number") + "未找到匹配单对应的原蓝票明细集合信息。");
                    continue;
                }
                DynamicObject oriItem = oriItemMap.get(sSubDetailId);
                if (oriItem == null) {
                    message.add("红字确认单编号" + redConfirm.getString("number") + "未找到匹配单对应的原蓝票信息。");
                    continue;
                }
                // A relation that breaks at any of the three lookups adds a message and is
                // skipped, but the bill is still saved with the items that did resolve.
                DynamicObject invoiceItem = blueItemMap.get(oriItem.getLong("oriitemid"));
                if (invoiceItem == null) {
                    message.add("红字确认单编号" + redConfirm.getString("number") + "未找到原蓝票明细信息。");
                    continue;
                }
                DynamicObject confirmItem = redConfirmItems.addNew();
                DynamicObjectUtil.copyDynamicObject(invoiceItem, confirmItem, false, true, true);
                // The new item takes the relation's tdetailid as its id, so the relation table
                // keeps pointing at this red line.
                confirmItem.set("id", relation.get("tdetailid"));
                // 税收分类编码/行性质/原蓝字行号
                confirmItem.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
                // Tax code, row type and original row number are set after the copy so they
                // override whatever came from the blue item.
                confirmItem.set("rowtype", "0");
                confirmItem.set("originseq", oriItem.get("oriitemseq"));
                // 金额/税额/含税金额/原蓝字明细id
                BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
                // Amounts come from the match sub-entry and are negated. Example: oriitemamount
                // 100 and oriitemtax 13 give amount -100, tax -13 and taxamount -113.
                confirmItem.set("amount", amount);
                BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
                confirmItem.set("tax", tax);
                confirmItem.set("taxamount", amount.add(tax));
                confirmItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
                // 销售折让时，单价、数量置为0
                if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redConfirm.getString("redreason"))) {
                    // For the sales discount reason, num and both unit prices are zeroed and only
                    // amounts are carried.
                    confirmItem.set("num", BigDecimal.ZERO);
                    confirmItem.set("unitprice", BigDecimal.ZERO);
                    confirmItem.set("taxunitprice", BigDecimal.ZERO);
                } else {
                    // 计算单价和数量
                    calcUnitPriceAndNum(oriItem, confirmItem);
                }
            }
            // The bill is saved and reported as repaired even when some relation rows produced
            // messages and were skipped.
            ImcSaveServiceHelper.save(redConfirm);
            message.add("红字确认单编号" + redConfirm.getString("number") + "修复成功。");
        }

        // Messages are shown together for 10000, one line per bill or per failed relation.
        if (CollectionUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(String.join(System.lineSeparator(), message), 10000);
        }
    }

    private void calcUnitPriceAndNum(DynamicObject oriItem, DynamicObject redInvoiceOrRedConfirmItem) {
        // num is the negated original count. The unit prices on the item are those copied from the
        // blue item, so only num and the tax unit price are adjusted.
        BigDecimal num = oriItem.getBigDecimal("oriitemnum").negate();
        redInvoiceOrRedConfirmItem.set("num", num);
        // A zero or missing count leaves both prices as copied, and no quantity is derived.
        if (!MathUtils.isNullOrZero(num)) {
            BigDecimal unitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("unitprice");
            BigDecimal amount = redInvoiceOrRedConfirmItem.getBigDecimal("amount");
            // 计算结果与原金额不一样
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01)) {
                // When num times unitprice and amount differ beyond InvoiceConstant.DIFF_01, num
                // is recomputed from amount and unitprice. Example: unitprice 10 and amount -30
                // with num -3 agree, so num is kept.
                num = UnitPriceHelper.calcPriceOrNum(amount, unitPrice);
                redInvoiceOrRedConfirmItem.set("num", num);
            }
            BigDecimal taxUnitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("taxunitprice");
            BigDecimal taxAmount = redInvoiceOrRedConfirmItem.getBigDecimal("taxamount");
            // 计算结果与原含税金额不一样
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount, InvoiceConstant.DIFF_01)) {
                // The tax-inclusive check uses the possibly recomputed num, so when needed the tax
                // unit price is derived from taxamount and that num.
                redInvoiceOrRedConfirmItem.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(taxAmount, num));
            }
        }
    }

    private Map<Object, DynamicObject> getBlueItemMap(DynamicObject redConfirm,
                                                      Map<String, Map<Object, DynamicObject>> blueInvoiceItemMap) {
        String oriInvoiceCode = redConfirm.getString("originalinvoicecode");
        String oriInvoiceNo = redConfirm.getString("originalinvoiceno");
        // The cache key joins code and number with an underscore, so the same blue invoice is
        // loaded once across the selected bills.
        String key = oriInvoiceCode + '_' + oriInvoiceNo;
        Map<Object, DynamicObject> blueItemMap = blueInvoiceItemMap.get(key);
        if (blueItemMap == null) {
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(oriInvoiceCode, oriInvoiceNo).toArray());
            if (blueInvoice != null) {
                DynamicObjectCollection invoiceItems = blueInvoice.getDynamicObjectCollection("items");
                // Blue items are keyed by primary key, the same value the match sub-entry holds in
                // oriitemid; duplicate keys keep the first item.
                blueItemMap = invoiceItems.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));
                blueInvoiceItemMap.put(key, blueItemMap);
            }
        }
        // A missing invoice returns null and nothing is cached, so a later bill with the same
        // original invoice queries again.
        return blueItemMap;
    }

    private Map<Object, Map<Object, DynamicObject>> getMatchBill(long matchBillId,
                                                                 Map<Object, Map<Object, Map<Object, DynamicObject>>> matchBillMap) {
        // The cache is keyed by the long match bill id.
        Map<Object, Map<Object, DynamicObject>> matchItemMap = matchBillMap.get(matchBillId);
        if (matchItemMap == null) {
            // The first load with an empty field list only checks that the bill exists; the full
            // load that follows brings in the item and sub-entry collections.
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle("sim_match_bill", "",
                    new QFilter("id", "=", matchBillId).toArray());
            if (matchBill != null) {
                // 查询数据时省略一些大字段所以需要这边重新获取
                matchBill = BusinessDataServiceHelper.loadSingle(matchBill.getPkValue(), "sim_match_bill");
                // The map has two levels: original bill item pk, then sub-entry pk to sub-entry.
                // That is the path taken by sdetailid and ssubdetailid in repairRedConfirm.
                matchItemMap = matchBill.getDynamicObjectCollection("sim_original_bill_item").stream().collect(
                        Collectors.toMap(DataEntityBase::getPkValue, v -> {
                            DynamicObjectCollection subentryentity = v.getDynamicObjectCollection("subentryentity");
                            return subentryentity.stream()
                                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v1 -> v1, (v1, v2) -> v1));
                        }, (v1, v2) -> v1));
                matchBillMap.put(matchBillId, matchItemMap);
            }
        }
        return matchItemMap;
    }

    private void repairRedInvoiceAndConfirm() {
        String failReason = (String) getModel().getValue("failreason");
        if (StringUtils.isBlank(failReason)) {
            // With no reason entered, a default failure text is used, and invoices are chosen only
            // when their stored result equals this reason exactly.
            failReason = "红字确认单已使用，不可开具。请先申请新的红字确认单。";
        }
        // Only failed issues with a negative invoiceamount and an electronic invoice type are
        // picked.
        QFilter qFilter = new QFilter("result", "=", failReason)
                .and("issuestatus", "=", IssueStatusEnum.failed.getCode())
                .and("invoiceamount", "<", BigDecimal.ZERO)
                .and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
        String redConfirmBillNos = (String) getModel().getValue("redconfirmbillno");
        if (StringUtils.isNotBlank(redConfirmBillNos)) {
            String[] redConfirmBillNoArr = redConfirmBillNos.split(",");
            // Bill numbers, when given, narrow the search by infocode; when blank, every invoice
            // with the matching failure text is processed.
            qFilter.and("infocode", "in", redConfirmBillNoArr);
        }
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "salertaxno", "salername", "infocode"), qFilter.toArray());
        if (invoiceArr.length == 0) {
            this.getView().showTipNotification("未查询到要修复的待开数据。");
            return;
        }
        List<String> message = new ArrayList<>(invoiceArr.length);
        // One async record and one handler are shared across the loop; each success overwrites the
        // async record's invoiceno and issuetime before it is used.
        DynamicObject asyncInvoice = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        LqAsyncIssueHandlerImpl lqAsyncIssueHandler = new LqAsyncIssueHandlerImpl();
        InvoiceNoService invoiceNoService = new InvoiceNoService();
        for (DynamicObject invoice : invoiceArr) {
            String taxNo = invoice.getString("salertaxno");
            RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();
            // The seller tax number goes into both setNsrsbh and setXsfnsrsbh, and the invoice's
            // infocode selects the bill.
            lqRequest.setNsrsbh(taxNo);
            lqRequest.setYhjslx("0");
            lqRequest.setXsfmc(invoice.getString("salername"));
            lqRequest.setXsfnsrsbh(taxNo);
            lqRequest.setHzfpxxqrdbh(invoice.getString("infocode"));
            // One row from page 1 is requested, so only the first result is compared.
            lqRequest.setPageNumber(1);
            lqRequest.setPageSize(1);
            try {
                // Exceptions from the query or from the success handlers are caught per invoice,
                // so one failure does not stop the rest and its message is added to the list.
                RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
                List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
                if (CollectionUtils.isNotEmpty(lqList)) {
                    RedConfirmDownloadHeadItem redConfirmDownloadHeadItem = lqList.get(0);
                    // The returned bill number must equal infocode; otherwise the invoice is
                    // reported as unmatched and left as it is.
                    if (!redConfirmDownloadHeadItem.getHzfpxxqrdbh().equals(invoice.getString("infocode"))) {
                        message.add("红字确认单编号" + invoice.getString("infocode") + "修复失败，红字确认单编号不匹配");
                    } else if (!StringUtils.isBlank(redConfirmDownloadHeadItem.getHzfphm())
                            && !StringUtils.isBlank(redConfirmDownloadHeadItem.getHzkprq())) {
                        // The invoice is treated as issued only when getHzfphm and getHzkprq are
                        // both non-blank; their values become the async record's invoiceno and
                        // issuetime.
                        asyncInvoice.set("invoiceno", redConfirmDownloadHeadItem.getHzfphm());
                        asyncInvoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));
                        // The success handler runs before the number is marked used in
                        // InvoiceNoService, and both use the same returned number.
                        lqAsyncIssueHandler.handleLqptInvoiceSuccess(invoice, asyncInvoice);
                        invoiceNoService.invoiceSuccess(taxNo, redConfirmDownloadHeadItem.getHzfphm());
                        message.add("红字确认单编号" + invoice.getString("infocode") +
                                "修复成功，发票号码:" + redConfirmDownloadHeadItem.getHzfphm() + "。");
                    } else {
                        message.add("红字确认单编号" + invoice.getString("infocode") + "修复失败，红字确认单未开具");
                    }
                } else {
                    // An empty result list is reported separately from a bill that exists but has
                    // no getHzfphm or getHzkprq value.
                    message.add("红字确认单编号" + invoice.getString("infocode") + "修复失败，未查询到数据。");
                }
            } catch (Exception e) {
                message.add("红字确认单编号" + invoice.getString("infocode") + "修复失败，失败原因：" + e.getMessage());
            }
        }
        if (CollectionUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(String.join(System.lineSeparator(), message), 10000);
        }
    }

    private void repairInvoiceRemainAmount() {
        String invoiceCode = (String) getModel().getValue("invoicecode");
        String invoiceNo = (String) getModel().getValue("invoiceno");
        // A blank invoice number returns without any notification; the code may be blank and is
        // passed on as it is.
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        LOGGER.info("开始修复发票剩余可红冲金额，发票代码:{}，发票号码:{}", invoiceCode, invoiceNo);
        // Only the id is queried, since the helper loads what it needs from that id.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        if (invoice == null) {
            LOGGER.info("未查询到发票或发票为红票，不修复");
            return;
        }
        // The remaining-amount repair itself is delegated; success is shown once the call returns
        // without an exception.
        new RedConfirmAndInvoiceRepairHelper().repairInvoiceRemainAmount(invoice.getLong("id"));
        this.getView().showSuccessNotification("success");
    }
}
