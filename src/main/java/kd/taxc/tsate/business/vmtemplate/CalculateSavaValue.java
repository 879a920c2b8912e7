/*
 * Implements the Velocity line directive #calValue, which computes n1 op n2 with BigDecimal in one
 * of three forms. With two arguments, the second is a literal such as '*2', as in #cal. With three
 * or four arguments, the second is only the operator and the third is evaluated as the operand.
 * Two or three arguments write the result to the output; four arguments store it in the reference
 * given last. Argument-count, operator and zero-divisor errors throw KDBizException with a
 * location from getDetailLog, while numbers that fail to parse make render return false without
 * logging.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * 四则运算及赋值<br> 
 * 使用方法 #calValue(数字,"计算法")、#calValue(数字,"运算符",数字) 输出结果<br>
 * #calValue(数字,"运算符",数字,存值对象) 将存值对象赋值为计算结果
 */
public class CalculateSavaValue extends Directive {

	Log logger = LogFactory.getLog(CalculateSavaValue.class);
	
	/**
	 * The allowed operators, each one character long, matched by indexOf in checkSymbol.
	 */
	private static final String SYMBOL = "+-*/";
	
	@Override
	public String getName() {
		return "calValue";
	}
	
	@Override
	public int getType() {
		return Directive.LINE;
	}

	/**
	 * 输出或存值
	 * 执行 #calValue(数字,运算符,数字,存值对象)
	 */
	@Override
	public boolean render(InternalContextAdapter internalcontextadapter, Writer writer, Node node) throws IOException,
			ResourceNotFoundException, ParseErrorException, MethodInvocationException {
		// 判断参数个数
		int size = node.jjtGetNumChildren();
		// Any count other than two, three or four throws, and the exception message includes the
		// actual count.
		if (size != 2 && size != 3 && size != 4) {
			StringBuilder detailLog = getDetailLog(node);
			detailLog.append(ResManager.loadKDString("velocity错误：cal指令参数数量有误，实际数量。",
					"CalculateSavaValue_0", "taxc-tsate-business", new Object[0])).append(size);
			logger.error(detailLog.toString());
			throw new KDBizException(detailLog.toString());
		}
		
		// A null first value ends the call with success before anything is written or assigned.
		Object one = node.jjtGetChild(0).value(internalcontextadapter);
		if(one == null) {
			return true;
		}
		
		// 判断第一个参数是数字
		BigDecimal n1 = null;
		try {
			 // Unlike #cal, a parse failure here is not logged; render returns false with no
			 // output.
			 n1 = new BigDecimal(one.toString());
		} catch (NumberFormatException e) {
			return false;
		}
		
		// 判断计算法并取出
		String calStr = node.jjtGetChild(1).literal();
		// In every form the second argument is taken from its source text, not evaluated, so the
		// operator must be written inline.
		String symbol = null;
		String s2 = null;
		
		if(size==2) {
			// Two-argument form: '*2' becomes *2, split into the operator * and the operand 2.
			calStr = removeQuotationMark(calStr);
			symbol = calStr.substring(0, Math.min(1, calStr.length()));
			 s2 = calStr.substring(1);
		} else {
			symbol = removeQuotationMark(calStr);
			// The operand is evaluated, so it may be a reference; a null value ends the call with
			// success and no output.
			Object o2 = node.jjtGetChild(2).value(internalcontextadapter);
			if(o2 == null) {
				return true;
			}
			s2 = o2.toString();
		}
		
		// In the two-argument form, an empty literal yields an empty symbol, and checkSymbol
		// rejects it.
		if (!checkSymbol(symbol)) {
			StringBuilder detailLog = getDetailLog(node);
			detailLog.append(ResManager.loadKDString("velocity错误：cal指令参数运算符号不符合规则，只能属于+-*/。",
					"CalculateSavaValue_1", "taxc-tsate-business", new Object[0])).append(symbol);
			logger.error(detailLog.toString());
			throw new KDBizException(detailLog.toString());
		}
		
		// 判断数字
		BigDecimal n2 = null;
		try {
			 // The operand comes from the toString of the value or from the literal's remainder,
			 // so a non-numeric value returns false.
			 n2 = new BigDecimal(s2);
		} catch (NumberFormatException e) {
			return false;
		}
		// signum treats 0, 0.0 and 0.00 alike, so division never reaches cal with a zero divisor.
		if ("/".equals(symbol) && n2.signum() == 0) {
			StringBuilder detailLog = getDetailLog(node);
			detailLog.append(ResManager.loadKDString("velocity错误：cal指令除数不能为0。",
					"CalculateSavaValue_6", "taxc-tsate-business", new Object[0]));
			logger.error(detailLog.toString());
			throw new KDBizException(detailLog.toString());
		}
		
		// 计算
		BigDecimal result = cal(n1, symbol, n2);
		
		// 存值
		if(size <= 3) {
			// Two- or three-argument form: the plain string is written, so 10 * 3 prints 30 with
			// no exponent.
			String resultVal = result.toPlainString();
			writer.write(resultVal);
		} else {
			// With four arguments, size - 1 is 3, so the target is the fourth argument; if that
			// argument is not a reference, nothing is written or assigned and render still returns
			// true.
			Node varNode = node.jjtGetChild(size - 1); // 获取需要赋值的变量的Node
			if (varNode instanceof ASTReference) {
				ASTReference variable = (ASTReference) varNode;
				if(StringUtils.isNotEmpty(result.toPlainString())) {
					// The variable receives a String, not a BigDecimal: 5 / 2 stores "2.5".
					variable.setValue(internalcontextadapter, result.toPlainString());
				} else {
					variable.setValue(internalcontextadapter, "");
				}
			}
		}
		return true;		
	}

	private String removeQuotationMark(String str) {
		// Strips at most one quote of either kind from each end; the two quotes need not match.
		if(str.startsWith("\"") || str.startsWith("'")) {
			str = str.substring(1, str.length());
		}
		if(str.endsWith("\"") || str.endsWith("'")) {
			str = str.substring(0, str.length()-1);
		}
		return str;
	}

	/**
	 * 根据运算法计算
	 * @param n1
	 * @param symbol
	 * @param n2
	 * @return
	 */
	private BigDecimal cal(BigDecimal n1, String symbol, BigDecimal n2) {
		// A symbol outside the four returns n1 unchanged; render calls this only after
		// checkSymbol.
		if ("*".equals(symbol)) {
			return n1.multiply(n2);
		} else if ("/".equals(symbol)) {
			// Rounded to 34 significant digits, so 1/3 gives a result. render rejects a zero divisor.
			return n1.divide(n2, MathContext.DECIMAL128);
		} else if ("+".equals(symbol)) {
			return n1.add(n2);
		} else if ("-".equals(symbol)) {
			return n1.subtract(n2);
		}
		return n1;
	}

	/**
	 * 校验运算法
	 * @param symbol
	 * @return
	 */
	private boolean checkSymbol(String symbol) {
		// Needed before indexOf, which returns 0 for an empty string and would let it pass.
		if(StringUtils.isEmpty(symbol)) {
			return false;
		}
		if(SYMBOL.indexOf(symbol)  == -1) {
			return false;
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
		detailLog.append(ResManager.loadKDString("文件 ", "CalculateSavaValue_2", "taxc-tsate-business", new Object[0]))
				.append(node.getTemplateName())
				.append(ResManager.loadKDString(" 行号", "CalculateSavaValue_3", "taxc-tsate-business", new Object[0]))
				.append(node.getLine())
				.append(ResManager.loadKDString(" 列号", "CalculateSavaValue_4", "taxc-tsate-business", new Object[0]))
				.append(node.getColumn())
				.append(ResManager.loadKDString(" 字符串", "CalculateSavaValue_5", "taxc-tsate-business", new Object[0]))
				.append(node.literal())
				.append("\n");
		return detailLog;
	}
}
