/*
 * Static helpers that read or copy named fields of DynamicObject instances. copyFieldsByString
 * turns a delimited string into field names and hands them to copyFieldsByList, which does the
 * copying.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public abstract class AbstractBaseBusiness {

    /**
     * 根据入参的字段名转换为map
     * @param obj 待转换的拓展实体
     * @param paramNames 要转换的字段
     * @return 自定义扩展参数map
     */
    public static Map<String, Object> getDynObjMap(DynamicObject obj, String... paramNames) {
        // Every requested name becomes a key even when the value read is null, and a repeated name
        // just writes the same key again.
        Map<String, Object> map = new HashMap<>(8);
        for (String name : paramNames) {
            map.put(name, obj.get(name));
        }
        return map;
    }

    /**
     * 字段复制
     * @param source 源对象
     * @param target 目标对象
     * @param fields 字段集合
     * @param regex 分隔符
     */
    public static void copyFieldsByString(DynamicObject source, DynamicObject target, String fields, String regex) {
        List<String> list = new ArrayList<>();
        // With no regex the whole string is one field name, so "a,b" copies a field literally
        // named "a,b".
        if (regex == null) {
            list.add(fields);
        } else {
            // The separator is a Java regular expression, so "," on "name,number" gives ["name",
            // "number"], while characters such as "|" must be escaped.
            String[] split = fields.split(regex);
            list = Arrays.stream(split).collect(Collectors.toList());
        }
        copyFieldsByList(source, target, list);
    }

    /**
     * 字段复制
     * @param source 源对象
     * @param target 目标对象
     * @param fields 字段集合
     */
    public static void copyFieldsByList(DynamicObject source, DynamicObject target, List<String> fields) {
        try {
            // Fields are set in list order, so when one fails, the fields set before it stay
            // changed on the target. The failure then surfaces as a localized KDBizException that
            // does not carry the original exception.
            fields.forEach(field -> target.set(field, source.get(field)));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("复制参数失败，请检查格式和字段是否符合要求。", "AbstractBaseBusiness_0",
                    "taxc-tsate-business", new Object[0]));
        }
    }
}
