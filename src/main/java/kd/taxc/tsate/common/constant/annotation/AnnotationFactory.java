/*
 * Marks a factory class with the package to scan, the annotation that identifies handlers and an
 * optional handler base type. RUNTIME retention lets it be read by reflection.
 */
package kd.taxc.tsate.common.constant.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解工厂：标在工厂类上，指明扫描的包（"a.b.c" 或 "a/b/c"）、处理器注解和处理器类型
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationFactory {

    String classPath();

    /**
     * SbbfileStrategyFactory sets this to Supplier.
     */
    Class<? extends Annotation> hanlderAnnotation();

    /**
     * Object.class 表示不按类型过滤
     */
    Class<?> hanlderClass() default Object.class;
}
