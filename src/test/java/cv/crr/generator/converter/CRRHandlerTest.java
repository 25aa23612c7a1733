/*
 * Tests CRRHandler against the specification it ships with: counting the fields and rules on each
 * tab, converting a generated workbook into a text file plus a gzip copy, naming the cell that
 * holds a bad value, and accepting only Excel files. Each test gets a fresh handler, with the
 * specification loaded in @Before, and a temporary folder from the rule. Workbooks are built in
 * memory with titled, row and common, then written into that folder. The assertions show that the
 * outputs land in the same folder as the input.
 */
package cv.crr.generator.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRRHandlerTest {

    /**
     * Expected start of every C1, P1, P9 and Z9 line, built from the five values common() puts
     * first in each row. The two dates appear as 20261130 and 202612051430, and the identifier is
     * space-padded.
     */
    private static final String COMMON = "2026113012345CKLEECV4    M202612051430";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CRRHandler crrHandler = new CRRHandler();

    @Before
    public void readSpecification() throws Exception {
        crrHandler.readSpecificationFile();
    }

    @Test
    public void readsEachTabOfTheShippedSpecification() {
        // Parallel arrays: fieldCounts[i] is the expected number of fields on tabs[i]. Rules are
        // collected in this tab order, then in specification order within each tab.
        final String[] tabs = {"HEADER", "C1", "P1 EQU101", "P1 ISS", "P1 TRE", "P9", "FOOTER"};
        final int[] fieldCounts = {7, 8, 9, 9, 9, 7, 3};
        final List<String> rules = new ArrayList<>();
        for (int i = 0; i < tabs.length; i++) {
            int count = 0;
            for (final CRRField field : crrHandler.getSpecificationStructure()) {
                if (field.getTab().equals(tabs[i])) {
                    count++;
                    if (field.getManagementRuleCRR() != null && !field.getManagementRuleCRR().isEmpty()) {
                        rules.add(tabs[i] + ":" + field.getManagementRuleCRR());
                    }
                }
            }
            assertEquals(tabs[i], fieldCounts[i], count);
        }
        assertEquals(Arrays.asList("HEADER:séparateur", "HEADER:séparateur", "HEADER:séparateur",
                "FOOTER:séparateur", "FOOTER:Compter enregistrement"), rules);
    }

    @Test
    public void convertsAWorkbookToTheCRRTextFileAndItsGzipCopy() throws Exception {
        final File input = writeFullWorkbook();
        // No output exists for this input before conversion.
        assertFalse(crrHandler.checkIfOuputExists(input));

        final Map<String, String> names = crrHandler.convertInputFile(input);

        assertEquals("CRR_12345_20261130.txt", names.get("outputFileName"));
        assertEquals("CRR_12345_20261130.GZ", names.get("compressedOutputFileName"));
        assertEquals(folder.getRoot().getAbsolutePath(), names.get("outputPath"));
        final File text = new File(folder.getRoot(), "CRR_12345_20261130.txt");
        final byte[] bytes = Files.readAllBytes(text.toPath());
        // With limit -1, split keeps a trailing empty string, so a count of 9 means the footer
        // line has no newline after it.
        final String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
        assertEquals(9, lines.length);
        // The header timestamp changes from run to run, so it is matched by a pattern rather than
        // compared exactly.
        assertTrue(lines[0], lines[0].matches("HEADER;12345;20261130;\\d{8}T\\d{6}"));
        // "Société n°5\nParis" comes out as "SOCIETE N5 PARIS": upper case, accent and ° removed,
        // newline turned into a space, and padded to the column width.
        assertEquals(COMMON + "C1          ID1                 SOCIETE N5 PARIS                   ", lines[1]);
        assertEquals(COMMON + "C1          ID2                 SIMPLE                             ", lines[2]);
        // 42 becomes +000000000042, and -1234.56 becomes a minus sign followed by zero-padded
        // digits with no decimal point.
        assertEquals(COMMON + "EQU101      FR0000120271+000000000042-000000000000123456", lines[3]);
        assertEquals(COMMON + "ISS         FR0000131104125000+00001500000000", lines[4]);
        assertEquals(COMMON + "TRE         20270630+000125000000007", lines[5]);
        // The P9 date keeps its seconds: 2026-12-05 14:30:15 becomes 20261205143015.
        assertEquals(COMMON + "P9          20261205143015", lines[6]);
        // No Z9 sheet is written, so this line is produced by the handler and padded to 8000
        // characters. Its count of 7 covers the lines from the first C1 through Z9 itself, while
        // the footer's 9 counts every line.
        assertEquals(StringUtils.rightPad("2026113012345CKLEECV4    M202612051430Z9          000000000007", 8000), lines[7]);
        assertEquals("FOOTER;000000000009", lines[8]);
        // The gzip copy decompresses to exactly the bytes of the text file.
        try (InputStream gzip = new GZIPInputStream(new FileInputStream(new File(folder.getRoot(), "CRR_12345_20261130.GZ")))) {
            assertArrayEquals(bytes, IOUtils.toByteArray(gzip));
        }

        assertTrue(crrHandler.checkIfOuputExists(input));
        assertTrue(text.delete());
        // Still true after the text file is deleted, so the GZ copy alone is enough for an
        // existing output to be reported.
        assertTrue(crrHandler.checkIfOuputExists(input));
    }

    @Test
    public void aDateFieldHoldingTextNamesItsTabLineAndColumn() throws Exception {
        final Workbook workbook = new XSSFWorkbook();
        final Sheet sheet = titled(workbook, "P1 TRE");
        // "fin juin" is cell index 6 of the sheet's row index 1, below the title row. The message
        // counts both from one: ligne 2, colonne 7.
        row(workbook, sheet, date("2026-11-30 00:00"), "12345", "CKLEECV4", "M", date("2026-12-05 14:30"), "TRE",
                "fin juin", 1.25, 7);
        try {
            crrHandler.convertInputFile(write(workbook, "erreur.xlsx"));
            fail("a text in a DATE field must be refused");
        } catch (final InvalidFormatException e) {
            assertEquals("La valeur d'un champ n'est pas correcte sur l'onglet P1 TRE ligne : 2 et colonne : 7", e.getMessage());
        }
    }

    @Test
    public void takesExcelFilesOnly() throws Exception {
        // Both the .xlsx and .xls formats pass without an exception.
        crrHandler.checkIfInputIsExcelFile(write(new XSSFWorkbook(), "crr.xlsx"));
        crrHandler.checkIfInputIsExcelFile(write(new HSSFWorkbook(), "crr.xls"));
        final File textFile = folder.newFile("crr.txt");
        Files.write(textFile.toPath(), "pas un classeur".getBytes(StandardCharsets.UTF_8));
        try {
            crrHandler.checkIfInputIsExcelFile(textFile);
            fail("a text file must be refused");
        } catch (final IOException e) {
            // A non-workbook file is rejected with an IOException that carries no message.
            assertNull(e.getMessage());
        }
    }

    /**
     * Writes one sheet per specification tab except Z9, each with a title row, so data starts on
     * row index 1.
     */
    private File writeFullWorkbook() throws Exception {
        final Workbook workbook = new XSSFWorkbook();
        row(workbook, titled(workbook, "HEADER"), "HEADER", "12345", date("2026-11-30 00:00"));
        final Sheet c1 = titled(workbook, "C1");
        row(workbook, c1, common("C1", "ID1", "Société n°5\nParis"));
        row(workbook, c1, common("C1", "ID2", "Simple"));
        row(workbook, titled(workbook, "P1 EQU101"), common("EQU101", "FR0000120271", 42, -1234.56));
        row(workbook, titled(workbook, "P1 ISS"), common("ISS", "FR0000131104", 12.5, 1.5));
        row(workbook, titled(workbook, "P1 TRE"), common("TRE", date("2027-06-30 00:00"), 1.25, 7));
        row(workbook, titled(workbook, "P9"), common("P9", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-05 14:30:15")));
        row(workbook, titled(workbook, "FOOTER"), "FOOTER");
        return write(workbook, "crr.xlsx");
    }

    /**
     * Puts the five shared values in front of the given ones. For example, common("C1", "ID1",
     * "x") yields eight cells.
     */
    private static Object[] common(final Object... values) throws Exception {
        final Object[] row = new Object[5 + values.length];
        System.arraycopy(new Object[] {date("2026-11-30 00:00"), "12345", "CKLEECV4", "M", date("2026-12-05 14:30")}, 0, row, 0, 5);
        System.arraycopy(values, 0, row, 5, values.length);
        return row;
    }

    private static Date date(final String value) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value);
    }

    private static Sheet titled(final Workbook workbook, final String tab) {
        final Sheet sheet = workbook.createSheet(tab);
        // Row 0 holds only a title, so row() places the first data row at index 1.
        sheet.createRow(0).createCell(0).setCellValue("Titre");
        return sheet;
    }

    private static void row(final Workbook workbook, final Sheet sheet, final Object... values) {
        final Row row = sheet.createRow(sheet.getLastRowNum() + 1);
        // Builds a new date style on every call so that Date values are stored as date-formatted
        // cells.
        final CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Date) {
                row.createCell(i).setCellValue((Date) values[i]);
                row.getCell(i).setCellStyle(dateStyle);
            } else if (values[i] instanceof Number) {
                // Every Number is stored as a double. Any other non-Date value is cast to String,
                // so other types throw ClassCastException.
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            } else {
                row.createCell(i).setCellValue((String) values[i]);
            }
        }
    }

    private File write(final Workbook workbook, final String name) throws IOException {
        final File file = new File(folder.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        // The workbook is closed after writing, so each one built here is written only once.
        workbook.close();
        return file;
    }
}
