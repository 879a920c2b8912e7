/*
 * Turns a plain notification message into HTML by adding <br> breaks and wrapping failure phrases
 * in a red span. getNotifyText is the entry point: it calls getNotifyTextEx, and if that throws,
 * it logs the stack trace and returns the message unchanged. getNotifyTextEx chooses rules by
 * supplier, looking for three localized phrases for QXY and two for ZWY. Each phrase is located by
 * index and the string is edited step by step, so each later search runs on already modified text.
 * The private helpers find punctuation around a position, insert breaks and build the span.
 */
package kd.taxc.tsate.business.taxdialog;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;

public class DeclareRecordNotifyText {
    private static Log logger = LogFactory.getLog(DeclareRecordNotifyText.class);

    /**
     * Any failure, such as a null text or an offset past the end of the string, returns the
     * original input, including any <br> it held.
     */
    public static String getNotifyText(SupplierEnum supplierEnum, String text) {
        try {
            return getNotifyTextEx(supplierEnum, text);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return text;
        }
    }

    public static String getNotifyTextEx(SupplierEnum supplierEnum, String text) {
        // Existing <br> tags are removed first, so the only breaks in the result are those
        // inserted below.
        text = text.replaceAll("<br>", "");
        StringBuilder sb = new StringBuilder(text);
        // Suppliers other than QXY and ZWY get the text back with only the <br> tags removed.
        if (SupplierEnum.QXY == supplierEnum) {
            int index = sb.indexOf(ResManager.loadKDString("比对不通过", "DeclareRecordNotifyText_0", "taxc-tsate-business", new Object[0]), 0);
            if (index != -1) {
                int sufIndex = findSeSentencePunctuationIndex(text, index, false);
                // The offsets +5, +8 and +9 used here are the lengths of the default Chinese
                // phrases. Because the phrase holds no punctuation, a passing check means sufIndex
                // equals index + 5.
                if (index != -1 && isSentencePunctuation(text.charAt(index + 5))) {
                    text = inserEnter(text, sufIndex);
                    // The span starts at 0, so any text before the phrase is also red, and it ends
                    // after the punctuation but before the new <br>. For "比对不通过，原因" this gives the
                    // span around "比对不通过，", then <br>, then "原因".
                    text = wrapperRedcorlor(text, 0, sufIndex + 1);
                }
                // This break after every 。 is added whether or not the punctuation check passed.
                text = inserEnter(text, "。");
            }
            index = text.indexOf(ResManager.loadKDString("账号频繁登录失败", "DeclareRecordNotifyText_1", "taxc-tsate-business", new Object[0]), 0);
            if (index != -1) {
                if (index != -1 && isSentencePunctuation(text.charAt(index + 8))) {
                    // Only the eight-character phrase turns red, not the punctuation after it, and
                    // the <br> follows that punctuation.
                    text = inserEnter(text, index + 8);
                    text = wrapperRedcorlor(text, index, index + 8);
                }
                text = inserEnter(text, "。", "！");
            }
            index = text.indexOf(ResManager.loadKDString("本次缴款结果返回：", "DeclareRecordNotifyText_2", "taxc-tsate-business", new Object[0]), 0);
            if (index != -1) {
                // Everything after the nine-character prefix, up to the end of the message, is
                // red, and the breaks added next fall inside that span.
                text = wrapperRedcorlor(text, index + 9, text.length());
                text = inserEnter(text, "。", "！");
            }
        } else if (SupplierEnum.ZWY == supplierEnum) {
            int index = sb.indexOf(ResManager.loadKDString("未校验通过", "DeclareRecordNotifyText_3", "taxc-tsate-business", new Object[0]), 0);
            if (index != -1) {
                text = inserEnter(text, "】；");
                // Searched again because the breaks inserted above shift its position.
                index = text.indexOf(ResManager.loadKDString("未校验通过", "DeclareRecordNotifyText_3", "taxc-tsate-business", new Object[0]), 0);
                int preIndex = findSeSentencePunctuationIndex(text, index, true);
                int sufIndex = findSeSentencePunctuationIndex(text, index, false);
                // Without punctuation on a side, the span reaches the start or end of the text;
                // with a preceding mark, the span starts at that mark. In "A，B未校验通过，C", preIndex
                // is 1 and sufIndex 8, giving "A", the span around "，B未校验通过，", then <br> and "C".
                int pre = preIndex == -1 ? 0 : preIndex;
                int suf = sufIndex == -1 ? text.length() : sufIndex + 1;

                if (sufIndex != -1) {
                    // The <br> goes after sufIndex, so suf = sufIndex + 1 still ends the span
                    // before the break.
                    text = inserEnter(text, sufIndex);
                }
                text = wrapperRedcorlor(text, pre, suf);
            }
            index = text.indexOf(ResManager.loadKDString("比对不一致", "DeclareRecordNotifyText_4", "taxc-tsate-business", new Object[0]), 0);
            // A phrase already inside the highlight above is not wrapped a second time.
            if (index != -1 && text.lastIndexOf("<span", index) <= text.lastIndexOf("</span>", index)) {
                int pre = 0;
                // Scan back to the previous punctuation or end of a tag; the highlight starts just
                // after it, or at 0.
                for (int i = index; i > -1; i--) {
                    if (isSentencePunctuation(text.charAt(i)) || text.charAt(i) == '>') {
                        pre = i + 1;
                        break;
                    }
                }
                // The highlight ends at the next punctuation or tag, or directly after the
                // five-character phrase.
                int suf = index + 5;
                for (int i = index + 5; i < text.length(); i++) {
                    if (isSentencePunctuation(text.charAt(i)) || text.charAt(i) == '<') {
                        suf = i;
                        break;
                    }
                }
                text = wrapperRedcorlor(text, pre, suf);
                return text;
            }
        }
        return text;
    }


    /**
     * When the flag is true the scan moves left from startIndex - 1, otherwise right from
     * startIndex + 1. The character at startIndex is never tested, and -1 means none was found.
     */
    private static int findSeSentencePunctuationIndex(String text, int startIndex, boolean forward) {
        if (forward) {
            for (int i = startIndex - 1; i > -1; i--) {
                if (isSentencePunctuation(text.charAt(i)))
                    return i;
            }
        } else {
            for (int i = startIndex + 1; i < text.length(); i++) {
                if (isSentencePunctuation(text.charAt(i)))
                    return i;
            }
        }
        return -1;
    }

    /**
     * The span covers start inclusive to end exclusive; start must not exceed end nor end the
     * length, or substring throws.
     */
    private static String wrapperRedcorlor(String text, int start, int end) {
        String segment = text.substring(start, end);
        return text.substring(0, start) + wrapperRedcorlor(segment) + text.substring(end);
    }

    /**
     * Every literal occurrence of target is wrapped.
     */
    private static String wrapperRedcorlor(String text, String target) {
        String corlored = wrapperRedcorlor(target);
        return text.replace(target, corlored);
    }

    private static String wrapperRedcorlor(String content) {
        return "<span style=\"color: #e03e2d;\">" + content + "</span>";
    }

    private static String inserEnter(String text, String... endCodes) {
        for (String endCode : endCodes) {
            // replaceAll treats each code as a regular expression, and every occurrence gets a
            // <br> after it.
            text = text.replaceAll(endCode, endCode + "<br>");
        }
        return text;
    }

    /**
     * Inserts <br> directly after the character at index, which must be less than the text length.
     */
    private static String inserEnter(String text, int index) {
        String pre = text.substring(0, index + 1);
        String end = text.substring(index + 1);
        return pre + "<br>" + end;
    }

    /**
     * Full-width 。！？，： and ASCII colon, comma and space count; the ASCII period and exclamation
     * mark do not.
     */
    private static boolean isSentencePunctuation(char c) {
        return c == '。' || c == '！' || c == '？' || c == '，' || c == '：' || c == ':' || c == ',' || c == ' ';
    }

}
