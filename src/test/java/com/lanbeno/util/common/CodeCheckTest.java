/*
 * Tests the source check and the Excel report with the licence treated as passed: the two system
 * properties a passed check leaves are set before each test and cleared after it. One test runs
 * the check on a small generated Java file, then confirms both the violations found and that no
 * temporary file is left in the shared work folder. Another confirms the whole-stream read in
 * TempFileCleaner, and the last parses the generated workbook back with POI.
 */
package com.lanbeno.util.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbeno.util.support.HostInfo;
import com.lanbeno.util.support.TempFileCleaner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Code check and Excel report, behind the state a passed licence check leaves.
 */
public class CodeCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void passLicense() {
        System.setProperty("System.OK", "true");
        // The serial must equal this machine's code, because the licence check refuses any other
        // value.
        System.setProperty("System.serialNo", HostInfo.getMachineCode());
    }

    @After
    public void clearLicense() {
        // System properties last for the whole JVM, so without clearing them later tests,
        // including those that expect refusal, would run as licensed.
        System.clearProperty("System.OK");
        System.clearProperty("System.serialNo");
    }

    @Test
    public void checkSourceFindsViolationsAndDeletesReport() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "p").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(src, "p/Foo.java"));
        out.write(("package p;\n\npublic class Foo {\n    private int unused;\n\n"
                + "    public void run() {\n        int local = 1;\n    }\n}\n").getBytes("UTF-8"));
        out.close();
        File dir = new File(System.getProperty("java.io.tmpdir"), ".CodeCheck");
        dir.mkdirs();
        // Snapshot of the shared work folder under the system temp directory, so that only entries
        // the check itself creates are compared afterwards.
        Set before = new HashSet(Arrays.asList(dir.list()));

        List violations = Jsptzs.checkSource(src.getPath(), "5", "UTF-8");

        Set rules = new HashSet();
        for (Iterator it = violations.iterator(); it.hasNext();) {
            ViolationDto dto = (ViolationDto) it.next();
            rules.add(dto.getRuleName());
            if ("UnusedPrivateField".equals(dto.getRuleName())) {
                assertEquals("p", dto.getPackageName());
                assertEquals("Foo", dto.getClassName());
                assertEquals(Integer.valueOf(4), dto.getBeginLine());
                assertEquals(Integer.valueOf(3), dto.getPriority());
            }
        }
        assertEquals(new HashSet(Arrays.asList(new String[] {"UnusedPrivateField", "UnusedLocalVariable"})), rules);
        Set after = new HashSet(Arrays.asList(dir.list()));
        after.removeAll(before);
        // The rule file may remain, but every other new entry, such as a report, must have been
        // deleted.
        after.remove("PMDRule.xml");
        assertTrue(after.isEmpty());
    }

    @Test
    public void ruleFileCopyReadsPastWhatAvailableReports() throws Exception {
        // SequenceInputStream.available() reports only its current stream: 2 here, and 0 for the
        // empty first stream below. The read must therefore continue until end of stream to get
        // all the bytes.
        assertArrayEquals("abcd".getBytes(), TempFileCleaner.readAllBytes(new SequenceInputStream(
                new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("cd".getBytes()))));
        assertArrayEquals("cd".getBytes(), TempFileCleaner.readAllBytes(new SequenceInputStream(
                new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream("cd".getBytes()))));
    }

    @Test
    public void generateReportWritesHeaderAndOneRowPerViolation() throws Exception {
        ViolationDto dto = new ViolationDto();
        dto.setPackageName("p");
        dto.setClassName("Foo");
        dto.setPriority(Integer.valueOf(3));
        dto.setDescription("Avoid unused private fields");
        dto.setBeginLine(Integer.valueOf(4));
        dto.setRuleName("Say \"hi\"");
        dto.setExternalInfoUrl("http://rules/a\"b");
        ViolationDto other = new ViolationDto();
        other.setPackageName("");
        other.setClassName("Bar");
        other.setPriority(Integer.valueOf(7));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Jsptzs.generateReport(Arrays.asList(new ViolationDto[] {dto, other}), out);

        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        assertEquals("代码检查结果", sheet.getSheetName());
        // getLastRowNum is zero-based, so 2 means the header plus one row per violation.
        assertEquals(2, sheet.getLastRowNum());
        HSSFRow header = sheet.getRow(0);
        assertEquals("类名", header.getCell(0).getStringCellValue());
        assertEquals("规则名称", header.getCell(4).getStringCellValue());
        HSSFRow row = sheet.getRow(1);
        assertEquals("p.Foo", row.getCell(0).getStringCellValue());
        assertEquals("3-性能隐患", row.getCell(1).getStringCellValue());
        assertEquals("Avoid unused private fields", row.getCell(2).getStringCellValue());
        // The begin line is written as text, not as a number.
        assertEquals("4", row.getCell(3).getStringCellValue());
        // Quotes inside the formula's string literals are doubled, so a"b becomes a""b and Say
        // "hi" becomes Say ""hi"".
        assertEquals("HYPERLINK(\"http://rules/a\"\"b\",\"Say \"\"hi\"\"\")", row.getCell(4).getCellFormula());
        assertEquals("Bar", sheet.getRow(2).getCell(0).getStringCellValue());
        // The second violation has no begin line, description or link, yet it still gets a row,
        // and its priority 7 appears under the label that starts with 5.
        assertEquals("5-可选建议", sheet.getRow(2).getCell(1).getStringCellValue());
    }
}
