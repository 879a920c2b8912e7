/*
 * Runtime-visible marker for required message node properties, with optional action names that
 * default to an empty array.
 */
package kd.taxc.tsate.business.msg.msgtype.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 节点属性（对象属性和数组元素的参数层级）
 * 该字段不能为空，如果为空时，添加正确的提示信息
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface NotNull {

    String[] actionName() default {};
}
