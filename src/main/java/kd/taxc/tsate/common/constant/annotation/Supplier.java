/*
 * Lists the suppliers a handler class serves. SbbfileStrategyFactory.match reads it at runtime.
 */
package kd.taxc.tsate.common.constant.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 处理器支持的申报渠道
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Supplier {

    /**
     * A class may list several suppliers and is then matched for each.
     */
    SupplierEnum[] values();
}
