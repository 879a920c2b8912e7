/*
 * Renders text from Velocity templates loaded from the classpath, using one shared engine that is
 * built lazily. The template path is built from the task's supplier name and execute type key.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * 从类路径加载Velocity模板生成报文，注册 #cal #calValue #mapping #query 指令
 */
public class VmTemplateUtils {

    private static final String ENCODING = "UTF-8";

    /**
     * Volatile so that the double-checked lazy initialisation below publishes a fully initialised
     * engine to other threads.
     */
    private static volatile VelocityEngine engine;

    private static VelocityEngine getEngine() {
        if (engine == null) {
            synchronized (VmTemplateUtils.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an engine.
                if (engine == null) {
                    Properties props = new Properties();
                    props.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
                    props.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
                    props.setProperty(RuntimeConstants.INPUT_ENCODING, ENCODING);
                    props.setProperty(RuntimeConstants.OUTPUT_ENCODING, ENCODING);
                    // The NullLogChute log system discards the engine's internal logging.
                    props.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
                    // Registers the four directive classes, so templates rendered by this engine
                    // can use them.
                    props.setProperty("userdirective", String.join(",", Calculate.class.getName(),
                            CalculateSavaValue.class.getName(), Mapping.class.getName(), Query.class.getName()));
                    VelocityEngine velocityEngine = new VelocityEngine();
                    velocityEngine.init(props);
                    // Assigned only after init, so no thread reading the field ever sees an engine
                    // that is not yet initialised.
                    engine = velocityEngine;
                }
            }
        }
        return engine;
    }

    /**
     * @param templatePath 类路径下的模板，如 message/qxy/xxx/xxx.vm
     * @param vars 模板变量
     * @return 生成的文本
     */
    public static String generateFromTemplate(String templatePath, Map<String, Object> vars) {
        Template template = getEngine().getTemplate(templatePath, ENCODING);
        VelocityContext context = new VelocityContext();
        // A null map renders the template with an empty context.
        if (vars != null) {
            vars.forEach(context::put);
        }
        StringWriter writer = new StringWriter();
        template.merge(context, writer);
        return writer.toString();
    }

    /**
     * message/{通道名}/{执行类型key}/{执行类型key}.vm
     */
    public static String getBusniessTemlatePathByTaskVo(ExportDeclarationTaskVo vo) {
        String key = vo.getExecuteType().getKey();
        // For supplier QXY and execute type SBBFILE the result is
        // "message/qxy/sbbfile/sbbfile.vm".
        return "message/" + vo.getSupplier().getName() + "/" + key + "/" + key + ".vm";
    }
}
