/*
 * Renders the template vmtemplate/directives.vm with a chosen case and checks the output of its
 * custom directives and the errors they raise. The case variable picks what the template renders,
 * and n and curId feed the directives. The expected strings therefore depend on that template as
 * well as on the rows seeded in each test.
 */
package kd.taxc.tsate.business.vmtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.StoreTestBase;

class VmTemplateDirectivesTest extends StoreTestBase {

    /**
     * The rendered output is trimmed, so expected strings carry no surrounding whitespace.
     */
    private static String render(String testCase) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("case", testCase);
        vars.put("n", 10);
        vars.put("curId", 10L);
        return VmTemplateUtils.generateFromTemplate("vmtemplate/directives.vm", vars).trim();
    }

    // B29-B32
    @Test
    void rendersTheFourDirectives() {
        save("tsate_textmap", "channel", "1", "funclabel", "fl01", "datanumber", "d01", "text", "一般纳税人");
        // Currency 10 is the one curId points at, giving the CNY part of the expected output.
        save("bd_currency", "id", 10L, "number", "CNY", "name", "人民币");

        assertEquals("一般纳税人|[]|15|30|CNY|1", render("ok"));

        // list form: a row without a name is listed too
        save("bd_currency", "number", "USD", "name", "美元", "org", 101L);
        // XXX has no name, so it is listed with nothing after its colon.
        save("bd_currency", "number", "XXX", "org", 101L);
        assertEquals("USD:美元;XXX:;", render("queryList"));
        // a quotient without an end is rounded to 34 digits
        assertEquals("0.3333333333333333333333333333333333|0.6666666666666666666666666666666667", render("divide"));
    }

    // B29-B31: a directive written wrongly stops the rendering with a message naming the mistake
    @Test
    void directiveMistakesAreReported() {
        // Each case makes one mistake and only the end of the message is compared.
        KDBizException e = assertThrows(KDBizException.class, () -> render("mapping"));
        assertTrue(e.getMessage().endsWith("mapping指令参数数量应>=3，实际数量。2"), e.getMessage());
        e = assertThrows(KDBizException.class, () -> render("cal"));
        assertTrue(e.getMessage().endsWith("只能属于+-*/x"), e.getMessage());
        e = assertThrows(KDBizException.class, () -> render("calValue"));
        assertTrue(e.getMessage().endsWith("只能属于+-*/。%"), e.getMessage());
        e = assertThrows(KDBizException.class, () -> render("calZero"));
        assertTrue(e.getMessage().endsWith("cal指令除数不能为0"), e.getMessage());
        // This message differs from the calZero one only by its trailing "。".
        e = assertThrows(KDBizException.class, () -> render("calValueZero"));
        assertTrue(e.getMessage().endsWith("cal指令除数不能为0。"), e.getMessage());
    }
}
