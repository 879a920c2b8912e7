/*
 * Factory that looks up declaration-file strategies by supplier. The @AnnotationFactory on the
 * class names the package to scan, the @Supplier annotation to read and the AbstracSbbfileStratege
 * base type. getStrategies passes the supplier to the inherited getHandler, which uses match to
 * select handlers.
 */
package kd.taxc.tsate.business.sbbfile;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.business.base.AbstractAnnotationBaseFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.constant.annotation.Supplier;

/**
 * 申报表文件任务策略工厂：按@Supplier标注的通道取策略
 */
@AnnotationFactory(classPath = "kd.taxc.tsate.business.sbbfile", hanlderAnnotation = Supplier.class, hanlderClass = AbstracSbbfileStratege.class)
public class SbbfileStrategyFactory extends AbstractAnnotationBaseFactory<AbstracSbbfileStratege> {

    /**
     * 取通道的申报表文件任务策略
     */
    public List<AbstracSbbfileStratege> getStrategies(SupplierEnum supplier) {
        return getHandler(supplier);
    }

    @Override
    protected boolean match(Object supplier, Annotation anno) {
        // The cast holds because the factory declares Supplier as its handler annotation. A
        // strategy annotated with several suppliers matches each of them.
        return Arrays.asList(((Supplier) anno).values()).contains(supplier);
    }
}
