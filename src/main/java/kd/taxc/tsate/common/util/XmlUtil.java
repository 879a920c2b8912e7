/*
 * parseXmlString trims the text, parses it with a default DOM builder and hands the root element
 * to toValue, which recurses through the tree. childElements supplies only element children, and
 * isRepeated decides when a parent becomes a plain list. MultiValue marks lists made by merging
 * same-named children. Null or blank input gives null, and any parse or conversion error becomes a
 * KDBizException.
 */
package kd.taxc.tsate.common.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * XML 转 Map/List/String：
 * 没有子元素的元素取其文本；带 type="list" 属性的元素，或有两个以上且同名子元素的元素，转为子元素值的 List；
 * 其他有子元素的元素转为 Map（子元素名为键，同名子元素的值合成 List）。返回根元素的值。
 */
public class XmlUtil {

    public static Object parseXmlString(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element root = builder.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
            return toValue(root);
        } catch (Exception e) {
            // Parse errors and conversion errors alike become a KDBizException carrying the
            // parser's message.
            throw new KDBizException(String.format(ResManager.loadKDString("XML解析失败：%s", "XmlUtil_0", "taxc-tsate-common"), e.getMessage()));
        }
    }

    private static Object toValue(Element element) {
        List<Element> children = childElements(element);
        boolean isList = "list".equals(element.getAttribute("type"));
        // The text of a leaf element is trimmed; <a/> gives an empty string, whereas <a
        // type="list"/> gives an empty list.
        if (children.isEmpty() && !isList) {
            return element.getTextContent().trim();
        }
        // Example: <r><i>1</i><i>2</i></r> gives ["1", "2"]; the child element names are dropped
        // in list form.
        if (isList || isRepeated(children)) {
            List<Object> list = new ArrayList<>(children.size());
            for (Element child : children) {
                list.add(toValue(child));
            }
            return list;
        }
        // Keys keep the document order of their first occurrence.
        Map<String, Object> map = new LinkedHashMap<>(children.size());
        for (Element child : children) {
            String key = child.getTagName();
            Object value = toValue(child);
            Object old = map.get(key);
            // toValue never returns null, so null here means the key is new.
            if (old == null) {
                map.put(key, value);
            } else if (old instanceof MultiValue) {
                ((MultiValue) old).add(value);
            } else {
                // MultiValue marks lists built from repeated names, so a child whose own value is
                // already a list is wrapped rather than extended; for example,
                // <r><b>1</b><c>2</c><b>3</b></r> gives {b=[1, 3], c=2}.
                MultiValue values = new MultiValue();
                values.add(old);
                values.add(value);
                map.put(key, values);
            }
        }
        return map;
    }

    private static boolean isRepeated(List<Element> children) {
        // Zero or one child never counts as repetition, so a single <i> under a parent becomes a
        // one-key map.
        if (children.size() < 2) {
            return false;
        }
        String name = children.get(0).getTagName();
        for (Element child : children) {
            if (!name.equals(child.getTagName())) {
                return false;
            }
        }
        return true;
    }

    private static List<Element> childElements(Element element) {
        List<Element> children = new ArrayList<>(8);
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element nodes count; text, comments and processing instructions between
            // children are ignored, so text mixed in beside child elements is lost.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * 同名子元素合成的值列表
     */
    private static class MultiValue extends ArrayList<Object> {
    }
}
