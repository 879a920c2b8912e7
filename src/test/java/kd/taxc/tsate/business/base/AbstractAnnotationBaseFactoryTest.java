package kd.taxc.tsate.business.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.sbbfile.AbstracSbbfileStratege;
import kd.taxc.tsate.business.sbbfile.YzfStrategy;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.constant.annotation.Supplier;

class AbstractAnnotationBaseFactoryTest extends StoreTestBase {

    /** A caller's factory: the sbbfile strategies, chosen by the channel their @Supplier names. */
    @AnnotationFactory(classPath = "kd.taxc.tsate.business.sbbfile", hanlderAnnotation = Supplier.class, hanlderClass = AbstracSbbfileStratege.class)
    private static class StrategyFactory extends AbstractAnnotationBaseFactory<AbstracSbbfileStratege> {
        protected boolean match(Object supplier, Annotation anno) {
            return Arrays.asList(((Supplier) anno).values()).contains(supplier);
        }
    }

    private static class UnmarkedFactory extends AbstractAnnotationBaseFactory<Object> {
        protected boolean match(Object params, Annotation anno) {
            return true;
        }
    }

    // A38
    @Test
    void findsHandlersByAnnotation() {
        List<AbstracSbbfileStratege> yzf = new StrategyFactory().getHandler(SupplierEnum.YZF);
        assertEquals(1, yzf.size());
        assertTrue(yzf.get(0) instanceof YzfStrategy);
        assertTrue(new StrategyFactory().getHandler(SupplierEnum.SINGPORE).isEmpty());

        KDBizException e = assertThrows(KDBizException.class, UnmarkedFactory::new);
        assertEquals("注解工厂缺少注解AnnotationFactory。", e.getMessage());
    }
}
