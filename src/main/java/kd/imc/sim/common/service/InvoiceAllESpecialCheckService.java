/*
 * Checks required fields on the traveler and vehicle/vessel-tax detail lists. Each method stops at
 * the first incomplete row and throws MsgException with the ERROR code and a localised message
 * naming the order number. A null or empty list passes without error.
 */
package kd.imc.sim.common.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.allelespecial.BillTravelerVo;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;
import kd.imc.bdm.common.message.exception.MsgException;

// 数电特定要素校验
public class InvoiceAllESpecialCheckService {

    // 旅客运输明细：出行人、证件号码、出发地、到达地必填
    public void dealCheckTravelerItemMethod(String orderNo, List<BillTravelerVo> travelerList) {
        // A null list means this detail type was not supplied, which is allowed.
        if (travelerList == null) {
            return;
        }
        for (BillTravelerVo vo : travelerList) {
            // isBlank treats null, empty and whitespace-only values as missing.
            if (StringUtils.isBlank(vo.getTraveler()) || StringUtils.isBlank(vo.getIdNo())
                    || StringUtils.isBlank(vo.getDeparture()) || StringUtils.isBlank(vo.getDestination())) {
                // The message key is looked up in the imc-sim-common resources, with orderNo
                // substituted for %s, so the caller can tell which request failed.
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "流水号%s旅客运输明细缺少必填项", "InvoiceAllESpecialCheckService_0", "imc-sim-common"), orderNo));
            }
        }
    }

    // 车船税明细：保单号、税款所属期、车牌号、代收车船税必填
    public void dealCheckVesselVehicheItemMethod(String orderNo, List<BillVehicheVesselShipVo> list) {
        if (list == null) {
            return;
        }
        for (BillVehicheVesselShipVo vo : list) {
            // A row missing any of the four values fails the whole list, even if other rows are
            // complete.
            if (StringUtils.isBlank(vo.getInsuranceNo()) || StringUtils.isBlank(vo.getTaxPeriod())
                    || StringUtils.isBlank(vo.getLicensePlate()) || StringUtils.isBlank(vo.getVesselTax())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "流水号%s车船税明细缺少必填项", "InvoiceAllESpecialCheckService_1", "imc-sim-common"), orderNo));
            }
        }
    }
}
