/*
 * Runs the command-line Driver on the example script with standard output captured. It then checks
 * that the printed text names the provision-bill form, shows its first row, and reports the
 * toolbar item as visible before it is reported hidden.
 */
package kd.bos.host;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The start: the README's example script opens both lists and prints their state. */
public class DriverTest {
    @Test
    public void exampleScriptShowsTheListsState() throws Exception {
        // System.out is global, so the old stream is kept and put back in the finally block even
        // when main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Driver.main(new String[] {"examples/fallprice.script"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("form cal_price_provbill") && text.contains("[0] 101 DJTB-0001"));
        assertTrue(text, text.indexOf("bar_updatestocktype {visible=true}") < text.indexOf("bar_updatestocktype {visible=false}"));
    }
}
