/*
 * Implements the Velocity line directive #cal, which applies one of + - * / to a number and an
 * operand written together as one literal, such as '+1', and writes the result as text. render
 * evaluates the first argument, strips quotes from the second, splits it into an operator
 * character and an operand, checks both, and then calls cal on two BigDecimal values. A wrong
 * argument count, a bad operator or a zero divisor throws KDBizException with a location prefix
 * from getDetailLog. A number that does not parse makes render return false with no output.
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
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * 四则运算<br>
 * 使用方法 #cal(数字,"计算法")<br>
 * 例：#cal('1','+1')
 */
public class Calculate extends Directive {

	Log logger = LogFactory.getLog(Calculate.class);
	
	/**
	 * The allowed operators, each one character long; checkSymbol looks the operator up in this
	 * string with indexOf.
	 */
	private static final String SYMBOL = "+-*/";
	
	/**
	 * 模板中的命令，例：#cal
	 * @return
	 */
	@Override
	public String getName() {
		return "cal";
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
	 * 输出
	 * 执行 #cal(数字,计算法)
	 */
	@Override
	public boolean render(InternalContextAdapter internalcontextadapter, Writer writer, Node node) throws IOException,
			ResourceNotFoundException, ParseErrorException, MethodInvocationException {
		// 判断参数个数
		int size = node.jjtGetNumChildren();
		// A wrong count stops rendering with an exception instead of returning false, so the
		// template name, line and column reach the caller.
		if (size != 2) {
			StringBuilder detailLog = getDetailLog(node);
			detailLog.append(ResManager.loadKDString(" velocity错误：cal指令参数数量为2，实际数量",
					"Calculate_0", "taxc-tsate-business", new Object[0])).append(size);
			logger.error(detailLog.toString());
			throw new KDBizException(detailLog.toString());
		}
		
		// The first argument is evaluated, so it may be a reference or a literal; a null value
		// writes nothing and still reports success.
		Object one = node.jjtGetChild(0).value(internalcontextadapter);
		if(one == null) {
			return true;
		}
		
		// 判断第一个参数是数字
		BigDecimal n1 = null;
		try {
			 // The value is parsed from its toString form, so an Integer 5 becomes 5; text such as
			 // "abc" is logged at info level and render returns false.
			 n1 = new BigDecimal(one.toString());
		} catch (NumberFormatException e) {
			logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
			return false;
		}
		
		// 判断计算法并取出
		String calStr = node.jjtGetChild(1).literal();
		// The second argument is read as written in the template rather than evaluated; one quote
		// is stripped from each end, so '+1.5' becomes +1.5.
		calStr = removeQuotationMark(calStr);
		// An empty operator string such as "" gives an empty symbol, which checkSymbol rejects.
		String symbol = calStr.substring(0, Math.min(1, calStr.length()));
		// Only the first character is checked, so %2 fails on "%" and throws.
		if (!checkSymbol(symbol)) {
			StringBuilder detailLog = getDetailLog(node);
			detailLog.append(ResManager.loadKDString(" velocity错误：cal指令参数运算符号不符合规则，只能属于+-*/",
					"Calculate_1", "taxc-tsate-business", new Object[0])).append(symbol);
			logger.error(detailLog.toString());
			throw new KDBizException(detailLog.toString());
		}
		// The rest after the operator is the operand: +1.5 gives 1.5, and a bare + gives an empty
		// string that fails to parse, so render returns false.
		String s2 = calStr.substring(1);
		
		// 判断数字
		BigDecimal n2 = null;
		try {
			 n2 = new BigDecimal(s2);
		} catch (NumberFormatException e) {
			logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
			return false;
		}
		// signum catches every form of zero, such as 0.00, before cal divides.
		if ("/".equals(symbol) && n2.signum() == 0) {
			StringBuilder detailLog = getDetailLog(node);
			detailLog.append(ResManager.loadKDString(" velocity错误：cal指令除数不能为0",
					"Calculate_7", "taxc-tsate-business", new Object[0]));
			logger.error(detailLog.toString());
			throw new KDBizException(detailLog.toString());
		}
		
		// 计算
		BigDecimal result = cal(n1, symbol, n2);
		// toPlainString avoids exponent notation, so a result of 1E+3 is written as 1000.
		String resultVal = result.toPlainString();
		writer.write(resultVal);
		return true;		
	}

	private String removeQuotationMark(String str) {
		// Strips at most one quote at each end, of either kind, and does not require the two to
		// match: '+1" becomes +1, and a lone ' becomes an empty string.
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
		// Any symbol other than the four returns n1 unchanged; render calls this only after
		// checkSymbol has passed.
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
		// The empty check must come first, because indexOf of an empty string returns 0 and would
		// otherwise accept it.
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
		// Builds the error prefix with localized labels, the template name, line, column and the
		// directive's source text, ending in a newline; callers append the specific reason.
		StringBuilder detailLog = new StringBuilder();
		detailLog.append(ResManager.loadKDString("文件 ", "Calculate_2", "taxc-tsate-business", new Object[0]))
				.append(node.getTemplateName())
				.append(ResManager.loadKDString(" 行号", "Calculate_3", "taxc-tsate-business", new Object[0]))
				.append(node.getLine())
				.append(ResManager.loadKDString(" 列号", "Calculate_4", "taxc-tsate-business", new Object[0]))
				.append(node.getColumn())
				.append(ResManager.loadKDString(" 字符串", "Calculate_5", "taxc-tsate-business", new Object[0]))
				.append(node.literal())
				.append("\n");
		return detailLog;
	}
}
