/*
 * Writes two Czech property bundles into a temporary folder, one UTF-8 with the UTF8_BOM prefix
 * and one in ISO-8859-2. It loads them through an isolated class loader to check that
 * ResourceBundleControl decodes each one. It also checks that MyResourceBundleModel formats
 * messages inside FreeMarker templates and that StringEscapeUtils escapes single quotes for
 * MessageFormat.
 */
package com.avast.web;

import static org.junit.Assert.assertEquals;

import com.avast.web.util.MyResourceBundleModel;
import com.avast.web.util.StringEscapeUtils;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizedMessagesTest {
    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    private static final Charset LATIN2 = Charset.forName("ISO-8859-2");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassLoader bundles() throws Exception {
        Path root = folder.getRoot().toPath();
        byte[] utf8 = "greeting=Dobrý den\nhello=Don't wait, {0}!\n".getBytes(StandardCharsets.UTF_8);
        // Copies UTF8_BOM and then the UTF-8 text into one array, so the file starts with the
        // mark.
        byte[] withBom = new byte[UTF8_BOM.length + utf8.length];
        System.arraycopy(UTF8_BOM, 0, withBom, 0, UTF8_BOM.length);
        System.arraycopy(utf8, 0, withBom, UTF8_BOM.length, utf8.length);
        Files.write(root.resolve("bom_cs.properties"), withBom);
        Files.write(root.resolve("latin2_cs.properties"), "greeting=Dobrý den, Řehoři\n".getBytes(LATIN2));
        // A null parent leaves only the bootstrap loader above this one, so the bundles can be
        // found only in the temporary folder.
        return new URLClassLoader(new URL[]{root.toUri().toURL()}, null);
    }

    @Test
    public void readsBundlesByTheirBomOrAnExplicitCharset() throws Exception {
        ClassLoader loader = bundles();
        Locale czech = new Locale("cs");
        // The no-argument control is expected to notice the mark and read UTF-8. The second file
        // has no mark, so its charset is passed in.
        ResourceBundle bom = ResourceBundle.getBundle("bom", czech, loader, new ResourceBundleControl());
        assertEquals("Dobrý den", bom.getString("greeting"));
        ResourceBundle latin2 = ResourceBundle.getBundle("latin2", czech, loader, new ResourceBundleControl(LATIN2));
        assertEquals("Dobrý den, Řehoři", latin2.getString("greeting"));
    }

    @Test
    public void formatsMessagesInTemplates() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("bom", new Locale("cs"), bundles(), new ResourceBundleControl());
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
        // msg takes a key and optional arguments; for a missing key the test expects the key
        // itself to be printed rather than an error.
        Template template = new Template("messages", "${msg('hello', 'Anna')}|${msg('greeting')}|${msg('missing.key')}", configuration);
        StringWriter out = new StringWriter();
        template.process(Collections.singletonMap("msg",
                new MyResourceBundleModel(bundle, new BeansWrapperBuilder(Configuration.VERSION_2_3_23).build())), out);
        // Plain MessageFormat would treat the apostrophe in "Don't" as opening a quoted section
        // and leave {0} unfilled. The expected text shows the quote kept and Anna filled in.
        assertEquals("Don't wait, Anna!|Dobrý den|missing.key", out.toString());
    }

    @Test
    public void doublesSingleQuotesForMessageFormat() {
        // Lone quotes are doubled, but a pair that is already doubled stays as is: "'a' b'c ''"
        // gives "''a'' b''c ''".
        assertEquals("''a'' b''c ''", StringEscapeUtils.escapeQuotesForMessageFormat("'a' b'c ''"));
        assertEquals("rock ''n'' roll", StringEscapeUtils.escapeQuotesForMessageFormat("rock 'n' roll"));
    }
}
