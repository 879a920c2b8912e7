/*
 * Builds handler instances for a subclass factory from classes found by a classpath scan. The
 * subclass's own AnnotationFactory annotation supplies the package to scan, the handler annotation
 * and an optional handler base type. The scan runs once per factory instance while its fields
 * initialize. Each getHandler call then creates new instances of every cached class whose
 * annotation the subclass's match accepts.
 */
package kd.taxc.tsate.business.base;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.ResourceUtils;

public abstract class AbstractAnnotationBaseFactory<T> {

    /**
     * Declared before classCache so that it is already set when that field's initializer runs the
     * scan and reaches handlerClass, which may log.
     */
    Log LOGGER = LogFactory.getLog(AbstractAnnotationBaseFactory.class);
    /**
     * Filled during construction, before any subclass constructor body runs, so the scan can rely
     * only on the class annotation. A missing annotation or empty path throws from here, and the
     * factory cannot be built.
     */
    private List<Class> classCache = scanHandlerClasses();

    protected AbstractAnnotationBaseFactory() {
    }

    /**
     * 获取处理器
     *
     * @param params 处理参数
     * @return
     */
    protected List<T> getHandler(Object params) {
        List<T> handlers = new ArrayList<>(8);
        // Matching runs in scan order. A class that cannot be instantiated, for example one
        // without an accessible no-argument constructor, is logged and skipped rather than failing
        // the whole lookup.
        for (Class clazz : classCache) {
            Annotation anno = clazz.getAnnotation(annotionClass());
            if (match(params, anno)) {
                try {
                    handlers.add((T) clazz.newInstance());
                } catch (Exception e) {
                    LOGGER.error("获取处理器失败：" + ExceptionUtil.toString(e));
                }
            }
        }
        return handlers;
    }


    /**
     * 扫描匹配处理器
     *
     * @return
     */
    private List<Class> scanHandlerClasses() {
        List<Class> handlerClasses = ResourceUtils.scanClassWithAnnotion(classPath(), annotionClass());
        // 过滤非处理器类型
        Class clazz = handlerClass();
        // With no handler type configured, every annotated class is kept; otherwise only classes
        // assignable to that type remain.
        if (clazz != null) {
            return handlerClasses.stream()
                    .filter(item -> clazz.isAssignableFrom(item))
                    .collect(Collectors.toList());
        }
        return handlerClasses;
    }

    /**
     * 扫描路径
     *
     * @return
     */
    protected String classPath() {
        AnnotationFactory anno = checkFactoryAnnotation();
        String classPath = anno.classPath();
        if (classPath == null || classPath.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("注解工厂错误：扫描类路径未配置。", "AbstractAnnotationBaseFactory_1", "taxc-tsate-business", new Object[0]));
        }
        return classPath;
    }

    /**
     * 处理注解
     *
     * @return
     */
    protected Class annotionClass() {
        AnnotationFactory anno = checkFactoryAnnotation();
        Class clazz = anno.hanlderAnnotation();
        if (clazz == null) {
            throw new KDBizException(ResManager.loadKDString("注解工厂错误：注解类未配置。", "AbstractAnnotationBaseFactory_2", "taxc-tsate-business", new Object[0]));
        }
        return clazz;
    }

    /**
     * 处理器类型
     *
     * @return
     */
    protected Class handlerClass() {
        AnnotationFactory anno = checkFactoryAnnotation();
        Class clazz = anno.hanlderClass();
        if (clazz == null) {
            LOGGER.info(ResManager.loadKDString("注解工厂将不强制过滤处理器类型。", "AbstractAnnotationBaseFactory_3", "taxc-tsate-business", new Object[0]));
        }
        return clazz;
    }

    /**
     * 匹配处理器
     *
     * @param params
     * @param anno
     * @return
     */
    protected abstract boolean match(Object params, Annotation anno);


    private AnnotationFactory checkFactoryAnnotation() {
        // getClass returns the runtime subclass, so the annotation is looked up on the concrete
        // factory rather than on this base class.
        AnnotationFactory anno = getClass().getAnnotation(AnnotationFactory.class);
        if (anno == null) {
            throw new KDBizException(ResManager.loadKDString("注解工厂缺少注解AnnotationFactory。", "AbstractAnnotationBaseFactory_4", "taxc-tsate-business", new Object[0]));
        }
        return anno;
    }


}
