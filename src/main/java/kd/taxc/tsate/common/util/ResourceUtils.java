/*
 * Finds classes carrying a given annotation under a package by listing class files in directories
 * and jar files found through the context class loader, then loading each name without
 * initialising it. Results are cached per normalised path and annotation name for the life of the
 * class, so classes added later are not seen. Callers always receive a copy of the cached list.
 */
package kd.taxc.tsate.common.util;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 类路径扫描
 */
public class ResourceUtils {

    private static final Log LOGGER = LogFactory.getLog(ResourceUtils.class);

    /**
     * Keys have the form path#annotationName; the stored lists are never handed out directly.
     */
    private static final Map<String, List<Class>> CACHE = new ConcurrentHashMap<>(8);

    /**
     * 扫描包（"a.b.c" 或 "a/b/c"）及其子包下带指定注解的类，目录和 jar 中的都扫描，不实例化
     */
    public static List<Class> scanClassWithAnnotion(String classPath, Class annotation) {
        // Normalises for example ".a.b." or "/a/b/" to "a/b", so both notations share one cache
        // entry.
        String path = classPath.replace('.', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String cacheKey = path + "#" + annotation.getName();
        List<Class> cached = CACHE.get(cacheKey);
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        List<String> classNames = new ArrayList<>(16);
        // Falls back to this class's own loader when the thread has no context loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceUtils.class.getClassLoader();
        }
        try {
            // Every classpath root that contains the package contributes a URL, so a package split
            // across several jars is scanned in each of them.
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The file path is URL-decoded, so directories with spaces or non-ASCII
                    // characters still resolve.
                    scanDirectory(new File(URLDecoder.decode(url.getFile(), "UTF-8")), path.replace('/', '.'), classNames);
                } else if ("jar".equals(url.getProtocol())) {
                    scanJar(((JarURLConnection) url.openConnection()).getJarFile(), path, classNames);
                }
            }
        } catch (IOException e) {
            // An I/O error is only logged; the names gathered so far are still loaded and cached.
            LOGGER.error(ExceptionUtil.toString(e));
        }
        List<Class> classes = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            try {
                // Passing initialize=false keeps static initialisers from running during the scan.
                Class clazz = Class.forName(className, false, loader);
                if (clazz.isAnnotationPresent((Class<? extends Annotation>) annotation)) {
                    classes.add(clazz);
                }
            } catch (Throwable e) {
                LOGGER.info("skip class " + className + ": " + e.getMessage());
            }
        }
        // The result is cached even when it is empty, so a scan that found nothing is not
        // repeated.
        CACHE.put(cacheKey, classes);
        return new ArrayList<>(classes);
    }

    private static void scanDirectory(File dir, String packageName, List<String> classNames) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanDirectory(file, packageName + "." + file.getName(), classNames);
            } else if (file.getName().endsWith(".class")) {
                // Strips the six-character .class suffix; nested classes such as Outer$Inner are
                // included too.
                classNames.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }

    private static void scanJar(JarFile jar, String path, List<String> classNames) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing slash keeps a sibling package such as a/bc from matching the package
            // a/b.
            if (name.startsWith(path + "/") && name.endsWith(".class")) {
                classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
            }
        }
    }
}
