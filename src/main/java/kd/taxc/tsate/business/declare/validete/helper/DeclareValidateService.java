/*
 * Validates a batch of declarations in fixed stages: status, risk, a property-and-behaviour-tax
 * special check, then supplier-specific checks chosen per declaration. Every stage writes into the
 * caller's failMsgs and riskMsgs maps, keyed by declaration id. The status and special stages drop
 * any declaration whose id has a non-blank failure message, so later stages see only survivors,
 * while the risk stage adds messages without removing anything. A context map is built once from
 * the survivors, keyed by service class name and method name, and handed to each per-declaration
 * check.
 */
package kd.taxc.tsate.business.declare.validete.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.AbstractDeclareValidateService;
import kd.taxc.tsate.business.declare.validete.SupplierDeclareValidateEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class DeclareValidateService {

    /**
     * 校验申报数据
     */
    public static void validateDeclareData(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers, Map<Long, String> failMsgs, Map<Long, String> riskMsgs) {
        // Works on a copy so failed declarations can be removed without changing the caller's
        // list; the copy is an ArrayList, which supports the iterator removal in removeIsFailData.
        List<DynamicObject> declaresCopy = new ArrayList<>(declares);
        // 校验申报状态
        validateStatus(declaresCopy, declareSuppliers, failMsgs);

        // 校验风险
        validateRisk(declaresCopy, riskMsgs);

        // 财产和行为税特殊校验，移除校验失败的数据
        specialValidateCcxws(declaresCopy, declareSuppliers, failMsgs);


        // 构建校验所需参数
        Map<String, Object> contextMap = buildDeclareValidateContextMap(declaresCopy, declareSuppliers);

        // Declarations whose supplier and declare type have no SupplierDeclareValidateEnum entry
        // get no extra check.
        for (DynamicObject declare : declaresCopy) {
            String declareTypeCode = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
            Long declareId = declare.getLong("id");
            SupplierEnum supplier = declareSuppliers.get(declareId);
            SupplierDeclareValidateEnum declareValidateEnum = SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(supplier, declareType);
            if (declareValidateEnum == null) {
                continue;
            }
            // Dispatch uses the method name string held in the enum; any other name leaves the
            // declaration unchecked here.
            if ("specialValidTysb".equals(declareValidateEnum.getValidateMethod())) {
                declareValidateEnum.getValidateService().specialValidTysb(declare, declareSuppliers, supplier, declareType, failMsgs, riskMsgs, contextMap);
            } else if ("specialValidWhsyjsf".equals(declareValidateEnum.getValidateMethod())) {
                declareValidateEnum.getValidateService().specialValidWhsyjsf(declare, failMsgs, contextMap);
            }
        }
    }

    public static Map<String, Object> buildDeclareValidateContextMap(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers) {
        Map<String, Object> contextMap = new HashMap<>();
        // The filter removes declarations with no matching entry before grouping, because
        // Collectors.groupingBy throws on a null key.
        Map<SupplierDeclareValidateEnum, List<DynamicObject>> serviceMap = declares.stream().filter(declare -> {
            return SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(declareSuppliers.get(declare.getLong("id")), DeclareTypeEnum.valueOfCode(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))) != null;
        }).collect(Collectors.groupingBy(declare -> {
            return SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(declareSuppliers.get(declare.getLong("id")), DeclareTypeEnum.valueOfCode(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare)));
        }));

        for (Map.Entry<SupplierDeclareValidateEnum, List<DynamicObject>> entry : serviceMap.entrySet()) {
            SupplierDeclareValidateEnum validateEnum = entry.getKey();
            List<DynamicObject> declareData = entry.getValue();
            if (validateEnum != null && !CollectionUtils.isEmpty(declareData)) {
                Map<String, Object> serviceContextMap = validateEnum.getValidateService().buildValidateContextMap(declareData, validateEnum.getValidateMethod());
                if (CollectionUtils.isNotEmpty(declareData)) {
                    // The key is the fully qualified class name, an underscore and the method
                    // name; for example, a service S in package p with method specialValidTysb
                    // gives p.S_specialValidTysb.
                    contextMap.put(validateEnum.getValidateService().getClass().getName() + "_" + validateEnum.getValidateMethod(), serviceContextMap);
                }
            }
        }
        return contextMap;
    }

    private static void specialValidateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsgs) {
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.specialValidateCcxws(declares, declareChannels, failMsgs);
        removeIsFailData(declares, failMsgs);
    }


    private static void specialValidateCwbb(List<DynamicObject> declares, Map<Long, String> failMsgs) {
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.specialValidateCwbb(declares, failMsgs);
        removeIsFailData(declares, failMsgs);
    }

    /**
     * 校验申报状态
     */
    public static void validateStatus(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsg) {
        // The list passed in must allow removal, because declarations that fail the status check
        // are removed from it afterwards.
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.validateStatus(declares, declareChannels, failMsg);
        removeIsFailData(declares, failMsg);
    }


    private static void removeIsFailData(List<DynamicObject> declares, Map<Long, String> failMsg) {
        Iterator<DynamicObject> iterator = declares.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            // The primitive id is boxed to Long so it matches the map keys; a failure recorded by
            // any earlier stage, or already present in the map, also removes the declaration.
            long id = object.getLong("id");
            if (StringUtil.isNotBlank(failMsg.get(id))) {
                iterator.remove();
            }
        }
    }

    /**
     * Unlike the status and special stages, nothing is removed here, so declarations that have
     * only risk messages still reach the supplier checks.
     */
    public static void validateRisk(List<DynamicObject> declares, Map<Long, String> riskMsgs) {
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.validateRisk(declares,riskMsgs);
    }
}
