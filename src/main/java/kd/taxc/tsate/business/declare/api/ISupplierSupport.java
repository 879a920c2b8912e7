package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 按通道判断服务是否适用
 */
public interface ISupplierSupport {

    /**
     * 支持的通道
     */
    Set<SupplierEnum> getSupportSuppliers();

    /**
     * 组织是否归当前实现处理
     */
    boolean support(List<Long> orgIds);
}
