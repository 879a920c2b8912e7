/*
 * Implements the Velocity line directive #query($result, entity, fields, condition), which reads
 * rows through QueryServiceHelper and stores them in the first argument's reference. render
 * evaluates the entity name, a comma-separated field list and a condition string. It then loads
 * the entity's field types with getFildType and passes them to parseFilter, which builds a
 * QFilter. A condition containing = is parsed as field=value pairs joined with AND, and the
 * matching rows are stored as a List of Maps. Otherwise the condition is an id: one row is fetched
 * and stored as a Map, which is empty when no row matches. Any argument count other than four
 * throws KDBizException; empty arguments or an unparseable condition return false and leave the
 * result unassigned.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * 查询数据库并将结果存入变量
 *  支持按id查询单条，或按 字段=值 条件查询多条
 * usage：调用query 指令  
 */
public class Query extends Directive{
	Log logger = LogFactory.getLog(Query.class);
    /**
     * Field name used for the filter when the condition is a bare id.
     */
    private static final String ID = "id";
    /** id单条件查询 */
    private static final int QUERY_ID = 1;
    /** 复合查询 */
    private static final int QUERY_MULTI = 2;




/**
     * 返回值为指令名字
     * @return
     */
    @Override
    public String getName(){
        return "query";
    }

 /**
     * 指令类型
     * @return
     */
    @Override
    public int getType(){
        return Directive.LINE;
    }
    /**
     *     #query($result,$metadataid,$filed,$condition)
     */
    @Override
    public boolean render(InternalContextAdapter internalcontextadapter,Writer writer,
            Node node) throws IOException, ResourceNotFoundException,ParseErrorException,
            MethodInvocationException {
        // 判断参数个数
        int size = node.jjtGetNumChildren();
        // Exactly four arguments are required: the result reference, the entity name, the field
        // list and the condition.
        if (size != 4) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString("velocity错误：query指令参数数量应==3，实际数量",
                    "Query_0", "taxc-tsate-business", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        // #query($result,$metadataid,$filed,$condition)
        String metaname = (String)node.jjtGetChild(1).value(internalcontextadapter);
        // The entity name and field list are cast to String; either one empty ends the call with
        // false, and nothing is stored.
        if(StringUtils.isEmpty(metaname)) {
            return false;
        }
        String filds = (String)node.jjtGetChild(2).value(internalcontextadapter);
        if(StringUtils.isEmpty(filds)) {
            return false;
        }
        
        // 条件
        String queryStr = (String)node.jjtGetChild(3).value(internalcontextadapter);
        // 解析成过滤条件
        QFilter filter = parseFilter(queryStr,getFildType(metaname));
        // 是否解析失败
        if(filter ==null) {
            // parseFilter returns null for an empty condition, for an id of 0, or when no
            // field=value pair yields a value; this is logged at info level and render returns
            // false. A non-numeric id instead throws NumberFormatException out of render.
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(
                    "velocity错误：解析查询条件失败。请求参数-",
                    "Query_1", "taxc-tsate-business", new Object[0])).append(queryStr);            
            logger.info(detailLog.toString());
            return false;
        }
        // The mode is derived from the same string as in parseFilter, so the filter and the query
        // form always match.
        int queryMode = queryMode(queryStr);
        
        // 查询数据库（判断查询方式）
        if(QUERY_ID==queryMode) {
            //单结果
            DynamicObject dyn = QueryServiceHelper.queryOne(metaname, filds, new QFilter[] { filter });
            // Keys are the names in the field list split on commas without trimming, so each key
            // matches the text exactly as written.
            Map<String, Object> map = new HashMap<>(8);
            
            // When no row matches, the map stays empty, and the empty map is still assigned.
            if(dyn!=null) {
                // 多字段使用 ,split
                Arrays.stream(filds.split(",")).forEach(key->map.put(key, dyn.get(key)));
            }
            
            //result存放位置
            Node varNode = node.jjtGetChild(0);
            // If the first argument is not a reference, the query result is dropped, and render
            // still returns true.
            if(varNode instanceof ASTReference) {
            	ASTReference variable=(ASTReference)varNode;
            	if(map!=null) {
            		variable.setValue(internalcontextadapter,  map);
            	}
            }          
            
        }else {
            // 多结果-list
            List<Map<String,Object>>list=new ArrayList<>(8);            
            // Each returned row becomes its own map with the same keys as in id mode; zero rows
            // give an empty list.
            DynamicObjectCollection dyns = QueryServiceHelper.query(metaname, filds, new QFilter[] { filter });
            dyns.forEach(dyn->{
                Map<String, Object> map = new HashMap<>(8);
                Arrays.stream(filds.split(",")).forEach(key->map.put(key, dyn.get(key)));
                list.add(map);
            });
            
            //result存放位置
            Node varNode = node.jjtGetChild(0);
            // If the first argument is not a reference, the list is dropped; nothing is written to
            // the output in either mode.
            if(varNode instanceof ASTReference) {
            	ASTReference variable=(ASTReference)varNode;
            	if(list!=null) {
            		variable.setValue(internalcontextadapter, list);
            	}
            }
        }
        return true;
    }
    
    
    
    
    
    //-------private 内部私有方法-------------------
    /**
     * 输出错误信息使用
     * @param node
     * @return
     */
    private StringBuilder getDetailLog(Node node) {
        // Builds a prefix with localized labels, the template name, line, column and the directive
        // source text; callers append the reason.
        StringBuilder detailLog = new StringBuilder();
        detailLog.append(ResManager.loadKDString("文件 ", "Query_2", "taxc-tsate-business", new Object[0]))
                .append(node.getTemplateName())
                .append(ResManager.loadKDString(" 行号", "Query_3", "taxc-tsate-business", new Object[0]))
                .append(node.getLine())
                .append(ResManager.loadKDString(" 列号", "Query_4", "taxc-tsate-business", new Object[0]))
                .append(node.getColumn())
                .append(ResManager.loadKDString(" 字符串", "Query_5", "taxc-tsate-business", new Object[0]))
                .append(node.literal())
                .append("\n");
        return detailLog;
    }
    
    /**
     * 判断查询方式
     * @param queryStr
     * @return
     */
    private int queryMode(String queryStr) {
        
        // Any = anywhere selects multi mode: number=A01 is multi, while 1024 is id mode.
        if(queryStr.indexOf("=")!=-1) {    
            //a=1,b=2
            return QUERY_MULTI;
        }
        
        return QUERY_ID;
    }
    
 /**
  * Builds the QFilter for either mode; fildsTypes maps field names to property types so that
  * values can be converted in stringToObj.
  */
 private QFilter parseFilter(String queryStr,Map<String,Class> fildsTypes) {
        
        if(StringUtils.isEmpty(queryStr)) {
            return null;
        }
        
        QFilter filter = null;
        int quryMode = queryMode(queryStr);
        //多条件查询
    if(QUERY_MULTI == quryMode) {
            //(a=1,b=2)
            //拆分条件
            Map<String,Object>params=new HashMap<>(8);
            // Pairs are separated by commas; empty pieces, such as the one between two commas, are
            // skipped.
            Arrays.stream(queryStr.split(",")).forEach(row->{
                
                if(StringUtils.isNotEmpty(row)) {
                    // Only pieces with exactly one = and text after it are used: a=1 is kept,
                    // while a= splits to one part and a=b=c to three, so both are dropped.
                    String[] condition = row.split("=");
                    if(condition.length==2) {
                        String filed = condition[0];
                        String valueStr = condition[1];
                        // Type lookup uses the exact field name; a name not in the entity gives a
                        // null type, and its value stays a String.
                        Object value = stringToObj(valueStr,fildsTypes.get(filed));
                        if(value!=null) {
                            // A HashMap keeps the last value for a repeated field, so a=1,a=2
                            // filters only on a=2.
                            params.put(filed, value);
                        }else {
                            logger.info("值为空不解析为QFilter："+queryStr);
                        }
                    }
                }
            });
            
            // All remaining pairs are combined with AND, so the map's iteration order does not
            // change the result.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if(filter==null) {
                    // The first pair creates the filter, and each later pair is joined to it with
                    // and.
                    filter=new QFilter(key,"=",value);
                }else {
                    filter.and(key,"=",value);
                }
            }
        
        }else if(QUERY_ID==quryMode){
            //id查询
            if(StringUtils.isEmpty(queryStr)||"0".equals(queryStr)){
                // An id of exactly 0 is refused, which leads render to return false; 00 is not
                // caught here and parses to 0.
                return null;
            }
            
            // The id is parsed as a long, so values such as abc or " 12" throw
            // NumberFormatException.
            filter=new QFilter(ID,"=",Long.parseLong(queryStr));
            
         }else {
            return null;
        }
        
        return filter;
    }
    
    
    
    /**
     * 返回<字段，类型Class>
     */
    private Map<String, Class> getFildType(String metaKey){
        
        // Rebuilt on every render from the entity's field metadata, mapping each field name to its
        // property type.
        Map<String, Class> fildTypes = new HashMap<>(32);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaKey);
        mainEntityType.getAllFields().entrySet().forEach(entry->{
            String key = entry.getKey();
            IDataEntityProperty value = entry.getValue();
            fildTypes.put(key, value.getPropertyType());
            
        });
        return fildTypes;
    }
    
    private Object stringToObj(String str,Class clazz){
        Object res = null;
        //long
        if(clazz==Long.class
                ||clazz==DynamicObject.class) {
            // Long fields and DynamicObject fields are parsed as long, so org=100 filters on 100L;
            // every other type, including an unknown field, keeps the String. An empty string
            // gives null, and parseFilter then drops the pair.
            res = StringUtils.isNotEmpty(str) ? 
                                    Long.parseLong(str) : null ;
        }else {
            res =str;
        }
        return res;
    }
    
   
 
}
