/*
 * Checks that the annotation-driven strategy factory returns exactly one handler for each supplier
 * that has one and none for the others. It also checks that building a factory subclass without
 * the factory annotation fails at once with a business exception.
 */
package kd.taxc.tsate.business.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Annotation;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.sbbfile.AbstracSbbfileStratege;
import kd.taxc.tsate.business.sbbfile.QxyStrategy;
import kd.taxc.tsate.business.sbbfile.SbbfileStrategyFactory;
import kd.taxc.tsate.business.sbbfile.YzfStrategy;
import kd.taxc.tsate.common.constant.SupplierEnum;

class AbstractAnnotationBaseFactoryTest extends StoreTestBase {

    /**
     * Carries no class-level annotation, which makes it the failing case. match always returns
     * true, so the missing annotation is the only thing that can make construction fail.
     */
    private static class UnmarkedFactory extends AbstractAnnotationBaseFactory<Object> {
        protected boolean match(Object params, Annotation anno) {
            return true;
        }
    }

    // A38
    @Test
    void findsHandlersByAnnotation() {
        SbbfileStrategyFactory factory = new SbbfileStrategyFactory();
        List<AbstracSbbfileStratege> qxy = factory.getStrategies(SupplierEnum.QXY);
        assertEquals(1, qxy.size());
        assertTrue(qxy.get(0) instanceof QxyStrategy);
        List<AbstracSbbfileStratege> yzf = factory.getStrategies(SupplierEnum.YZF);
        assertEquals(1, yzf.size());
        assertTrue(yzf.get(0) instanceof YzfStrategy);
        // A supplier with no annotated strategy gives an empty list, not null and not an
        // exception.
        assertTrue(factory.getStrategies(SupplierEnum.SINGPORE).isEmpty());

        // The check runs during construction, so passing the constructor reference is enough to
        // trigger it.
        KDBizException e = assertThrows(KDBizException.class, UnmarkedFactory::new);
        assertEquals("注解工厂缺少注解AnnotationFactory。", e.getMessage());
    }
}
