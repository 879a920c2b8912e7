/*
 * Implements the Velocity line directive #mapping, which looks up a text value from three
 * evaluated string arguments through TsateTextMapBusiness.getByNumber. The first argument is
 * turned into a SupplierEnum with valueOfCode before the lookup. With exactly three arguments the
 * text is written to the output; with more, it is assigned to the fourth argument's reference, or
 * set to an empty string when the lookup gives nothing. Too few arguments throws KDBizException,
 * and an empty argument makes render return false.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.io.IOException;
import java.io.Writer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TsateTextMapBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * 文本映射指令：#mapping(供应商,分栏,数据来源[,存值对象])
 */
public class Mapping extends Directive {

	/**
	 * Used only to log the argument-count error.
	 */
	Log logger = LogFactory.getLog(Mapping.class);

	/**
	 * 模板中的命令，例：#mapping
	 * @return
	 */
	@Override
	public String getName() {
		return "mapping";
	}
	
	/**
	 * 指令类型:行
	 * @return
	 */
	@Override
	public int getType() {
		return Directive.LINE;
	}

	/**
	 * 输出或存值
	 * 执行 #mapping(供应商,分栏,数据来源,存值对象)
	 */
	@Override
	public boolean render(InternalContextAdapter internalcontextadapter, Writer writer, Node node) throws IOException,
			ResourceNotFoundException, ParseErrorException, MethodInvocationException {
		// 判断参数个数
		int size = node.jjtGetNumChildren();
		// Fewer than three arguments throws; with more than four, only the first four are read.
		if (size < 3) {
			StringBuilder detailLog = getDetailLog(node);
			detailLog.append(ResManager.loadKDString("velocity错误：mapping指令参数数量应>=3，实际数量。",
					"Mapping_0", "taxc-tsate-business", new Object[0])).append(size);
			logger.error(detailLog.toString());
			throw new KDBizException(detailLog.toString());
		}
		// Exactly three arguments means output; four or more means assignment into the fourth
		// argument.
		boolean writeText = size == 3;

		// 判断供应商
		String channelNumber = (String)node.jjtGetChild(0).value(internalcontextadapter);
		// Each of the first three values is cast to String, so a non-String value throws
		// ClassCastException; a null or empty value returns false with no output.
		if(StringUtils.isEmpty(channelNumber)) {
			return false;
		}
		// 分栏
		String funclableNumber = (String)node.jjtGetChild(1).value(internalcontextadapter);
		if(StringUtils.isEmpty(funclableNumber)) {
			return false;
		}
		// 数据来源
		String dataNumber = (String)node.jjtGetChild(2).value(internalcontextadapter);
		if(StringUtils.isEmpty(dataNumber)) {
			return false;
		}
		
		// The supplier code goes through SupplierEnum.valueOfCode, then is looked up with the
		// column and data numbers; the result may be null or empty.
		String descValue = TsateTextMapBusiness.getByNumber(SupplierEnum.valueOfCode(channelNumber), funclableNumber, dataNumber);
		if(writeText) {
			// A null or empty lookup result writes nothing in the three-argument form.
			if(StringUtils.isNotEmpty(descValue)) {
				writer.write(descValue);
			}
		} else {
			Node varNode = node.jjtGetChild(3); // 获取需要赋值的变量的Node
			// If the fourth argument is not a reference, nothing is assigned, and render still
			// returns true.
			if (varNode instanceof ASTReference) {
				ASTReference variable = (ASTReference) varNode;
				if(StringUtils.isNotEmpty(descValue)) {
					variable.setValue(internalcontextadapter, descValue);
				} else {
					// Setting "" replaces any value the variable held from an earlier line, so a
					// failed lookup does not leave a stale value behind.
					variable.setValue(internalcontextadapter, "");
				}
			}
		}
		return true;		
	}

	/**
	 * 输出错误信息使用
	 * @param node
	 * @return
	 */
	private StringBuilder getDetailLog(Node node) {
		// Builds a prefix with localized labels, the template name, line, column and the directive
		// source text; callers append the reason.
		StringBuilder detailLog = new StringBuilder();
		detailLog.append(ResManager.loadKDString("文件 ", "Mapping_1", "taxc-tsate-business", new Object[0]))
				.append(node.getTemplateName())
				.append(ResManager.loadKDString(" 行号", "Mapping_2", "taxc-tsate-business", new Object[0]))
				.append(node.getLine())
				.append(ResManager.loadKDString(" 列号", "Mapping_3", "taxc-tsate-business", new Object[0]))
				.append(node.getColumn())
				.append(ResManager.loadKDString(" 字符串", "Mapping_4", "taxc-tsate-business", new Object[0]))
				.append(node.literal())
				.append("\n");
		return detailLog;
	}
}
