// Stand-in for the sister app's tax-source meta-XML utility: diff and update of a bill against the
// downloaded XML. Format (root name free; a row without "entity", or with the bill's entity number,
// is the header; other rows belong to the entry of that key; one child element per bill property,
// its text the value: dates yyyy-MM-dd, references the id; optional attributes "type" (string, long,
// int, decimal, date, boolean, ref) and "name" (display name)):
//   <metaxml><row><number>F001</number></row><row entity="entryentity"><taxdeduction>123</taxdeduction></row></metaxml>
// Entries are compared and replaced only for the entry keys the XML has rows of.
package kd.taxc.bdtaxr.common.meta;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.meta.bean.DifferDetail;
import kd.taxc.bdtaxr.common.meta.bean.MetaEntity;
import kd.taxc.bdtaxr.common.meta.bean.MetaField;
import kd.taxc.bdtaxr.common.meta.bean.MetaRow;
import kd.taxc.bdtaxr.common.meta.constant.DiffEnum;
import kd.taxc.bdtaxr.common.meta.matcher.IMetaXmlRowMatcher;

public class MetaXmlUtil {

    private static final String HEADER = "";

    public static List<DifferDetail> diffDynWithMetaXml(DynamicObject bill, String metaXml, IMetaXmlRowMatcher matcher) {
        List<DifferDetail> details = new ArrayList<>();
        Map<String, List<MetaRow>> rows = parse(metaXml, bill);
        for (Map.Entry<String, List<MetaRow>> entry : rows.entrySet()) {
            String key = entry.getKey();
            if (HEADER.equals(key)) {
                for (MetaRow row : entry.getValue()) {
                    compareRow(bill, row, row.getRowEntity().getKey(), 0, details);
                }
                continue;
            }
            DynamicObjectCollection billRows = bill.getDynamicObjectCollection(key);
            Map<DynamicObject, Boolean> matched = new IdentityHashMap<>();
            int position = 0;
            for (MetaRow row : entry.getValue()) {
                int index = matcher != null ? matcher.getEntryMatchRow(bill, row) : position;
                position++;
                if (index < 0 || index >= billRows.size()) {
                    details.add(new DifferDetail(key, -1, null, null, null, rowText(row), DiffEnum.DIFF));
                    continue;
                }
                matched.put(billRows.get(index), Boolean.TRUE);
                compareRow(billRows.get(index), row, key, index, details);
            }
            for (int i = 0; i < billRows.size(); i++) {
                if (!matched.containsKey(billRows.get(i))) {
                    details.add(new DifferDetail(key, i, null, null, null, null, DiffEnum.DIFF));
                }
            }
        }
        return details;
    }

    public static void updateDynWithMetaXml(DynamicObject target, String metaXml, IMetaXmlRowMatcher matcher, List<DynamicObject> needDeleteEntryDyns) {
        Map<String, List<MetaRow>> rows = parse(metaXml, target);
        for (Map.Entry<String, List<MetaRow>> entry : rows.entrySet()) {
            String key = entry.getKey();
            if (HEADER.equals(key)) {
                for (MetaRow row : entry.getValue()) {
                    fillRow(target, row, new ArrayList<>());
                }
                continue;
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(key);
            List<DynamicObject> originRows = new ArrayList<>(targetRows);
            Map<DynamicObject, Boolean> matched = new IdentityHashMap<>();
            int position = 0;
            for (MetaRow row : entry.getValue()) {
                int index = matcher != null ? matcher.getEntryMatchRow(target, row) : position;
                position++;
                DynamicObject found = index >= 0 && index < targetRows.size() ? targetRows.get(index) : null;
                // A row added for an earlier XML row, or one already matched, is not matched again.
                boolean reuse = found != null && !matched.containsKey(found) && originRows.stream().anyMatch(o -> o == found);
                DynamicObject rowDyn = reuse ? found : targetRows.addNew();
                matched.put(rowDyn, Boolean.TRUE);
                fillRow(rowDyn, row, originRows);
            }
            for (DynamicObject origin : originRows) {
                if (!matched.containsKey(origin)) {
                    targetRows.removeIf(o -> o == origin);
                    if (needDeleteEntryDyns != null) {
                        needDeleteEntryDyns.add(origin);
                    }
                }
            }
        }
    }

    private static void compareRow(DynamicObject billRow, MetaRow row, String key, int index, List<DifferDetail> details) {
        for (MetaField field : row.getFields()) {
            Object billValue = billRow.get(field.getProp());
            String xmlValue = (String) field.getValue();
            DiffEnum diff = sameValue(billValue, xmlValue) ? DiffEnum.NODIFF : DiffEnum.DIFF;
            details.add(new DifferDetail(key, index, field.getProp(), field.getName(), text(billValue), xmlValue, diff));
        }
    }

    /** Converts each value to the type named in the XML, else of the current value, else of a sibling row's value, else of the metadata. */
    private static void fillRow(DynamicObject rowDyn, MetaRow row, List<DynamicObject> siblings) {
        for (MetaField field : row.getFields()) {
            String prop = field.getProp();
            if ("id".equalsIgnoreCase(prop)) {
                continue;
            }
            Class<?> type = typeOf(field.getType());
            if (type == null && rowDyn.get(prop) != null) {
                type = rowDyn.get(prop).getClass();
            }
            for (DynamicObject sample : siblings) {
                if (type == null && sample.get(prop) != null) {
                    type = sample.get(prop).getClass();
                }
            }
            if (type == null) {
                type = metadataType(rowDyn, prop);
            }
            rowDyn.set(prop, convert((String) field.getValue(), type));
        }
    }

    private static Class<?> metadataType(DynamicObject rowDyn, String prop) {
        DynamicObjectType.Property property = rowDyn.getDataEntityType().getProperty(prop);
        return property == null ? null : property.getPropertyType();
    }

    /** The type named in the XML, read as a metadata field type; null when none is named. */
    private static Class<?> typeOf(String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }
        return new DynamicObjectType.Property(null, type).getPropertyType();
    }

    private static Object convert(String text, Class<?> type) {
        if (type == null || String.class == type) {
            return text;
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (Date.class.isAssignableFrom(type)) {
            return parseDate(text);
        }
        if (BigDecimal.class == type || Double.class == type || double.class == type) {
            return new BigDecimal(text);
        }
        if (Integer.class == type || int.class == type) {
            return Integer.valueOf(text);
        }
        if (Long.class == type || long.class == type || DynamicObject.class.isAssignableFrom(type)) {
            return Long.valueOf(text);
        }
        if (Boolean.class == type || boolean.class == type) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return text;
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("meta xml date error: " + text);
        }
    }

    private static boolean sameValue(Object billValue, String xmlValue) {
        String xml = xmlValue == null ? "" : xmlValue;
        if (billValue instanceof Boolean) {
            boolean xmlTrue = "1".equals(xml) || "true".equalsIgnoreCase(xml);
            return (Boolean) billValue == xmlTrue;
        }
        if (billValue instanceof DynamicObject) {
            billValue = ((DynamicObject) billValue).getPkValue();
        }
        if (billValue instanceof Number && !xml.isEmpty()) {
            try {
                return new BigDecimal(billValue.toString()).compareTo(new BigDecimal(xml)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return text(billValue).equals(xml);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    private static String rowText(MetaRow row) {
        StringBuilder sb = new StringBuilder();
        for (MetaField field : row.getFields()) {
            sb.append(sb.length() > 0 ? "," : "").append(field.getProp()).append('=').append(field.getValue());
        }
        return sb.toString();
    }

    /** Rows grouped by entry key in document order; the header rows under "". */
    private static Map<String, List<MetaRow>> parse(String metaXml, DynamicObject bill) {
        Map<String, List<MetaRow>> rows = new LinkedHashMap<>();
        if (metaXml == null || metaXml.trim().isEmpty()) {
            return rows;
        }
        String billEntity = bill.getDataEntityType().getName();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(metaXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList rowNodes = root.getChildNodes();
            for (int i = 0; i < rowNodes.getLength(); i++) {
                if (!(rowNodes.item(i) instanceof Element)) {
                    continue;
                }
                Element rowElement = (Element) rowNodes.item(i);
                String entity = rowElement.getAttribute("entity");
                String key = entity.isEmpty() || entity.equals(billEntity) ? HEADER : entity;
                MetaRow row = new MetaRow(new MetaEntity(key.isEmpty() ? billEntity : key));
                NodeList fieldNodes = rowElement.getChildNodes();
                for (int j = 0; j < fieldNodes.getLength(); j++) {
                    Node node = fieldNodes.item(j);
                    if (node instanceof Element) {
                        Element field = (Element) node;
                        String name = field.getAttribute("name");
                        row.addField(new MetaField(field.getTagName(), name.isEmpty() ? field.getTagName() : name,
                                field.getAttribute("type"), field.getTextContent().trim()));
                    }
                }
                rows.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        } catch (Exception e) {
            throw new KDBizException("meta xml parse error: " + e.getMessage());
        }
        return rows;
    }
}
