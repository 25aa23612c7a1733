/*
 * Converts an Excel workbook into a fixed-width text file and a gzip copy of it, using a field
 * layout loaded from a specification workbook on the classpath. readSpecificationFile must run
 * first, because it fills specificationStructure, which convertInputFile,
 * convertExcelRowToOutputString and formatCell then rely on. convertInputFile walks the tabs in
 * TABS order and builds one line per data row by placing formatCell results at each field's
 * 1-based position. It inserts a Z9 line carrying the running line count just before the footer,
 * and that same count feeds the header and footer count rules. The output name is built from the
 * entity and closing date read on the first data tab present, and checkOutputFileInFolder keeps
 * that name inside the input file's folder.
 */
package cv.crr.generator.converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.POIXMLDocument;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Each instance carries its own date formatters and the loaded field list, so the layout read once
 * on an instance is reused by every later conversion on it.
 */
public class CRRHandler {

    private static final String SPECIFICATION_FILE_PATH = "/Specification_CRR_V4_4.xlsx";
    /**
     * Sheet names in processing order: the specification is read in this order and output lines
     * are written in this order, so HEADER lines come first and FOOTER last; the date and entity
     * getters use the first tab present that is neither HEADER nor FOOTER.
     */
    private static final String[] TABS = {"HEADER", "C1", "P1 EQU101", "P1 ISS", "P1 TRE", "P9", "FOOTER"};
	
    /**
     * Rule-column texts that exclude a specification row; matched with exact equality, so a
     * difference in case or spacing keeps the row.
     */
    private static final String[] DO_NOT_EXPORT_FIELD_STRINGS = {"Ne pas exporter dans le CRR"};
	
    /**
     * 0-based column indexes in the specification sheets for the zone, format name, length,
     * 1-based position and management rule.
     */
    private static final int ZONE_COLUMN = 0;
    private static final int FORMAT_COLUMN = 4;
    private static final int LONG_COLUMN = 5;
    private static final int POS_COLUMN = 6;
    private static final int RULE_COLUMN = 7;
	
    /**
     * Used both for cell values and for the dates in the output name and Z9 line; they format in
     * the default time zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private final DateFormat datetimeFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private final DateFormat datetimeSecondFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    
    /**
     * N2V4 pattern: at least two integer digits, exactly four decimals and grouping, with
     * separators taken from the default locale.
     */
    private static final DecimalFormat n2v4Format = new DecimalFormat("#,###,###,##00.0000");
    
    
    /**
     * DATETIME_T settings: a T follows the first 8 characters of the timestamp, and zeros pad the
     * result to the field length.
     */
    private static final String DATE_TIME_T_PADDING_VALUE = "0";
    private static final String DATE_TIME_T_SEPERATOR_VALUE = "T";
    private static final Integer DATE_TIME_T_PADDING_LENGTH = 8;

    /**
     * Digit widths for the signed formats: formatCell writes a sign and then the scaled absolute
     * value, left-padded with zeros to 18 (S16V2), 9 (S4V5), 12 (S12V0) or 14 (S5V9) digits.
     */
    private static final String S16V2_PADDING_VALUE = "0";
    private static final Integer S16V2_PADDING_LENGTH = 18;    
    
    private static final String S4V5_PADDING_VALUE = "0";
    private static final Integer S4V5_PADDING_LENGTH = 9;	
    
    private static final String S12V0_PADDING_VALUE = "0";
    private static final Integer S12V0_PADDING_LENGTH = 12;    
    
    
    private static final String S5V9_PADDING_VALUE = "0";
    private static final Integer S5V9_PADDING_LENGTH = 14;
    
    
    /**
     * The line count in the Z9 line is left-padded with zeros to 12 digits, so 57 becomes
     * 000000000057.
     */
    private static final int Z9_LINE_NUMBER_PADDING_LENGTH = 12;
    private static final String Z9_LINE_NUMBER_PADDING_VALUE = "0";
    
    private static final int Z9_LINE_LENGTH = 4200;    
    
    
    private static final String OUTPUT_FILE_EXTENSION = ".txt";
    private static final String OUTPUT_COMPRESSED_FILE_EXTENSION = ".GZ";
    
    
    private static final String INCORRECT_VALUE_LOG = "La valeur d'un champ n'est pas correcte sur l'onglet ";
    private static final String INCORRECT_VALUE_LOG_LINE = " ligne : ";
    private static final String INCORRECT_VALUE_LOG_COLUMN = " et colonne : ";

    /**
     * With both flags true, only the first data row of HEADER and FOOTER is converted, and the Z9
     * line precedes the footer.
     */
    private static final boolean USING_HEADER = true;
    private static final boolean USING_FOOTER = true;
    private static final String HEADER = "HEADER";
    private static final String FOOTER = "FOOTER";
    private static final String SEPARATEUR_HEADER_FOOTER = ";";
    /**
     * Rule texts from the specification's rule column, compared with equals; only HEADER and
     * FOOTER fields have their rule loaded.
     */
    private static final String SEPARATEUR_RULE = "séparateur";
    private static final String COUNT_RECORDS = "Compter enregistrement";


    /**
     * Stays empty until readSpecificationFile runs, and while it is empty every row converts to an
     * empty string that is not written. Each call appends to it again, so a second call duplicates
     * every entry.
     */
    private List<CRRField> specificationStructure = new ArrayList<CRRField>();

    public CRRHandler() {}

    /**
     * Inside a jar, the resource is copied to a temporary file that is deleted at JVM exit;
     * otherwise the resource URL's path is opened directly.
     */
    public void readSpecificationFile() throws IOException, InvalidFormatException {
    	File file = null;
        URL res = getClass().getResource(SPECIFICATION_FILE_PATH);
        if(res.toString().startsWith("jar:")){//jar
        	InputStream input = getClass().getResourceAsStream(SPECIFICATION_FILE_PATH);
        	file = File.createTempFile("tempfile", ".tmp");
      	  	try(OutputStream out = new FileOutputStream(file)){
      	  		int read;
      	  		byte[] bytes = new byte[1024];
      	  		while((read = input.read(bytes)) != -1){
      	  			out.write(bytes, 0, read);
      	  		}
      	  		file.deleteOnExit();
      	  	}

        }else{
        	file = new File(res.getFile());
        }
         FileInputStream specificationFile = new FileInputStream(file);

        try (Workbook workbook = WorkbookFactory.create(specificationFile)) {
            for (String tab : TABS) {
                Sheet sheet = workbook.getSheet(tab);
                Iterator<Row> iterator = sheet.iterator();
                // The first row of each specification sheet holds column titles and is skipped.
                Row currentRow = iterator.next();
                while (iterator.hasNext()) {

                    CRRField field = new CRRField();
                    field.setTab(tab);

                    currentRow = iterator.next();
                    // Gap rows and excluded rows get no field, so in the input workbook the
                    // columns must match only the exported fields, taken in position order.
                    if (currentRow.getCell(ZONE_COLUMN) == null || currentRow.getCell(ZONE_COLUMN).getCellType() == Cell.CELL_TYPE_BLANK||
                        Arrays.asList(DO_NOT_EXPORT_FIELD_STRINGS).contains(currentRow.getCell(RULE_COLUMN).getStringCellValue())) {
                        continue;
                    }

                    // The cell types are forced so that the format is read as text and the length
                    // and position are read as numbers.
                    currentRow.getCell(FORMAT_COLUMN).setCellType(Cell.CELL_TYPE_STRING);
                    currentRow.getCell(LONG_COLUMN).setCellType(Cell.CELL_TYPE_NUMERIC);
                    currentRow.getCell(POS_COLUMN).setCellType(Cell.CELL_TYPE_NUMERIC);

                    // The uppercased, trimmed text must name a CRRFieldFormat constant; otherwise
                    // valueOf throws IllegalArgumentException and loading stops.
                    field.setFormat(CRRFieldFormat.valueOf(currentRow.getCell(FORMAT_COLUMN).getStringCellValue().toUpperCase().trim()));
                    field.setLength((int) currentRow.getCell(LONG_COLUMN).getNumericCellValue());
                    field.setPosition((int) currentRow.getCell(POS_COLUMN).getNumericCellValue());

                    // Header and Footer contains supplementary rules
                    if(tab.equals(HEADER) || tab.equals(FOOTER)){
                        currentRow.getCell(RULE_COLUMN).setCellType(Cell.CELL_TYPE_STRING);
                        field.setManagementRuleCRR(currentRow.getCell(RULE_COLUMN).getStringCellValue());
                    }

                    specificationStructure.add(field);

                }
            }
            specificationFile.close();
        }
    }

    /**
     * Writes the text file next to the input, then gzips it to a .GZ file beside it, and returns a
     * map with the keys outputFileName, compressedOutputFileName and outputPath.
     */
    public Map<String, String> convertInputFile(File crrFile) throws IOException, InvalidFormatException {

        // Preparing output file path
        String outputFolder = crrFile.getParentFile().getAbsolutePath();

        // Reading input excel file
        FileInputStream inputCRRFile = new FileInputStream(crrFile);
        Workbook workbook = WorkbookFactory.create(inputCRRFile);
        // Number of lines written so far; each row receives the count of the lines before it, and
        // the Z9 line counts as one.
        int lineCounter = 0;

        String dateArrete = getDateArrete(workbook);
        String dateTraitement = getDateTraitement(workbook);
        String entitePorteuse = getEntitePorteuse(workbook);
        String outputFileName = "CRR_"+entitePorteuse+"_"+dateArrete;
        // Fails before anything is written if the entity value would place the file outside the
        // input folder.
        checkOutputFileInFolder(outputFolder, outputFileName + OUTPUT_FILE_EXTENSION);

        // FileOutputStream replaces any existing file of the same name.
        try (Writer outputStreamWriter = new OutputStreamWriter(new FileOutputStream(outputFolder + File.separator + outputFileName + OUTPUT_FILE_EXTENSION), StandardCharsets.UTF_8)) {

            for (String tab : TABS) {

                // Z9 line written just before the footer
                if(USING_FOOTER && FOOTER.equals(tab)){
                    // Written whenever FOOTER is reached in TABS, even when the workbook has no
                    // FOOTER sheet.
                    outputStreamWriter.write(generateZ9OutputString(dateArrete, dateTraitement, entitePorteuse, lineCounter));
                    outputStreamWriter.write('\n');
                    lineCounter++;
                }

                Sheet sheet = workbook.getSheet(tab);

                // A tab missing from the input workbook is skipped without error.
                if (sheet != null) {
                    Iterator<Row> rowIterator = sheet.iterator();
                    // The first existing row is taken as titles and is never converted.
                    Row currentRow = rowIterator.next();


                    while (rowIterator.hasNext()) {
                        currentRow = rowIterator.next();

                        // Generating the converted line depending on the concerned excel tab
                        String lineOutput = convertExcelRowToOutputString(currentRow, tab, lineCounter);

                        // A row that yields only spaces, such as one whose cells are all blank
                        // with no DATETIME_T field, is neither written nor counted.
                        if(!lineOutput.trim().isEmpty()) {
                            // writing output line

                            outputStreamWriter.write(lineOutput);
                            // The footer line ends the file with no newline after it and is not
                            // added to the count.
                            if(!FOOTER.equals(tab)){
                                outputStreamWriter.write('\n');
                                lineCounter++;
                            }

                        }
                        // Only the first data row of HEADER and FOOTER is used, even when it
                        // produced a blank line.
                        if (USING_HEADER && HEADER.equals(tab) || USING_FOOTER && FOOTER.equals(tab)) {
                            break;
                        }
                    }
                }
            }
        }
        workbook.close();
        inputCRRFile.close();

        //Compress the output file
        GzipGenerator zipGenerator = new GzipGenerator(outputFolder + File.separator + outputFileName + OUTPUT_COMPRESSED_FILE_EXTENSION);
        zipGenerator.addFile(outputFolder + File.separator + outputFileName+OUTPUT_FILE_EXTENSION);
        zipGenerator.close();
        // The returned names are bare file names, and outputPath is the folder that holds both.
        HashMap<String, String> returnMap = new HashMap<String, String>();
        returnMap.put("outputFileName", outputFileName+OUTPUT_FILE_EXTENSION);
        returnMap.put("compressedOutputFileName", outputFileName+OUTPUT_COMPRESSED_FILE_EXTENSION);
        returnMap.put("outputPath", outputFolder);

        return returnMap;
    }

    /**
     * Builds one output line from a row: the tab's fields are sorted by position, and the i-th
     * field reads input column i, except separator fields, which read none. Each value replaces
     * the characters from position-1 up to position+length-1.
     */
    public String convertExcelRowToOutputString(Row inputRow, String tab, int lineCounter) throws InvalidFormatException {

        StringBuilder outputStringBuilder = new StringBuilder();

        List<CRRField> fieldsSet = specificationStructure.stream()
                .filter(field -> field.getTab().equals(tab))
                .sorted(Comparator.comparingInt(CRRField::getPosition))
                .collect(Collectors.toList());

        int fieldCounter = 0;
        for (CRRField crrField : fieldsSet) {

            // Example: with the line at length 10 and a field at position 15 of length 3,
            // 3+15-1-10 = 7 spaces bring the length to 17, and indexes 14 to 16 then take the
            // value. A field whose position is not beyond the current length gets no padding and
            // overwrites existing text.
            if(crrField.getPosition() > outputStringBuilder.length()) {
                // pad with spaces up to the end of this field to fill the gap in field positions
                char[] jumpingCharArray = new char[crrField.getLength() + crrField.getPosition() - 1 - outputStringBuilder.length()];
                Arrays.fill(jumpingCharArray, ' ');
                outputStringBuilder.append(jumpingCharArray);
            }

            // A missing column comes back as a blank cell, so short rows leave their remaining
            // fields as the padding spaces.
            Cell currentCell = inputRow.getCell(fieldCounter++, Row.CREATE_NULL_AS_BLANK);

            // In HEADER or FOOTER we treat a management rule
            if(HEADER.equals(tab) || FOOTER.equals(tab)) {
                // The count written is lineCounter plus one, meaning the lines before this one
                // plus this line, so the header gets 1. The value is set as text, so the field's
                // format receives a string cell, which NUM left-pads with zeros. Only the local
                // copy changes, not the caller's count.
                if(COUNT_RECORDS.equals(crrField.getManagementRuleCRR())) {
                    lineCounter++;
                    currentCell.setCellValue(String.valueOf(lineCounter));
                }else if(SEPARATEUR_RULE.equals(crrField.getManagementRuleCRR())) {
                    // This field's whole range is replaced by the single separator character.
                    outputStringBuilder.replace(crrField.getPosition() - 1, crrField.getPosition() + crrField.getLength() - 1, SEPARATEUR_HEADER_FOOTER);
                    // a separator does not consume an input column
                    fieldCounter--;
                    continue;
                }
            }

            // Blank cells keep the padding spaces; DATETIME_T is exempt because its value does not
            // come from the cell.
            if (currentCell.getCellType() == Cell.CELL_TYPE_BLANK && !(crrField.getFormat().equals(CRRFieldFormat.DATETIME_T))) {
                continue;
            }

            // StringBuilder.replace clamps the end to the current length, so a field that reaches
            // past the end extends the line.
            outputStringBuilder.replace(crrField.getPosition() - 1, crrField.getPosition() + crrField.getLength() - 1, formatCell(currentCell, crrField.getFormat(), crrField.getLength()));
        }

        return outputStringBuilder.toString();

    }

    /**
     * Joins the closing date, entity, fixed text, processing date and zero-padded line count, then
     * right-pads the result with spaces to 8000 characters.
     */
    private String generateZ9OutputString(String dateArrete, String dateTraitement, String entitePorteuse, int lineCounter) {
        return StringUtils.rightPad(dateArrete + entitePorteuse + "CKLEECV4    M" + dateTraitement + "Z9          " + StringUtils.leftPad(Integer.toString(lineCounter), Z9_LINE_NUMBER_PADDING_LENGTH, Z9_LINE_NUMBER_PADDING_VALUE), 8000);
    }

    /**
     * Date formats accept only numeric, date-formatted cells, and N2V4 and the S formats accept
     * only numeric cells; NUM also takes text and ALPHA takes anything. A rejected cell raises
     * InvalidFormatException naming the sheet and the 1-based row and column.
     */
    private String formatCell(Cell inputCell, CRRFieldFormat crrFieldFormat, int crrFieldLength) throws InvalidFormatException {
        switch (crrFieldFormat) {
            case ALPHA:
                // Numbers are rounded to whole and left-padded with zeros, so 42.6 with length 5
                // gives 00043.
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    String cellValue = Long.toString(Math.round(inputCell.getNumericCellValue()));
                    return StringUtils.leftPad(cellValue, crrFieldLength, '0');
                } else {
                    inputCell.setCellType(Cell.CELL_TYPE_STRING);
                    // Example: " Société " becomes SOCIETE; text longer than the field is cut and
                    // shorter text is padded with spaces.
                    String cellValue = StringUtils.stripAccents(inputCell.getStringCellValue().trim())
                            .replaceAll("°", "")
                            .replaceAll("\r", " ")
                            .replaceAll("\n", " ")
                            .toUpperCase();
                    if (cellValue.length() > crrFieldLength) {
                        // truncate cell value to keep field length compliant
                        cellValue = cellValue.substring(0, crrFieldLength);
                    }
                    return StringUtils.rightPad(cellValue, crrFieldLength, ' ');
                }
            case DATE:
                // Text that looks like a date is rejected, because only numeric cells with a date
                // format qualify; the output is yyyyMMdd.
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    if (DateUtil.isCellDateFormatted(inputCell)) {
                        Date cellValueDate = inputCell.getDateCellValue();
                        return dateFormat.format(cellValueDate);
                    }else {
                        throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                                INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                                INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                    }
                }else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                }
            case DATETIME:
                // Same rule as DATE, written as yyyyMMddHHmm, which is 12 characters.
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    if (DateUtil.isCellDateFormatted(inputCell)) {
                        Date cellValueDate = inputCell.getDateCellValue();
                        return datetimeFormat.format(cellValueDate);
                    }
                    else {
                        throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                                INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                                INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                    }

                }else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                }
            case DATETIME_T:               
                    // Uses the current time, not the cell: yyyyMMddHHmmss becomes yyyyMMddTHHmmss
                    // (15 characters), and zeros are appended up to the field length.
                    Date cellValueDate = new Date();
                    String dateTimeFormatString = datetimeSecondFormat.format(cellValueDate);
                    String dateTimeFormatISO8601 = dateTimeFormatString.substring(0, DATE_TIME_T_PADDING_LENGTH) + DATE_TIME_T_SEPERATOR_VALUE;
                    if(dateTimeFormatString.length() > DATE_TIME_T_PADDING_LENGTH)
                    	dateTimeFormatISO8601 = dateTimeFormatISO8601 + dateTimeFormatString.substring(DATE_TIME_T_PADDING_LENGTH);
                    return StringUtils.rightPad(dateTimeFormatISO8601, crrFieldLength, DATE_TIME_T_PADDING_VALUE);           

            case DATETIME_SECOND:
                // Same rule as DATE, written as yyyyMMddHHmmss.
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    if (DateUtil.isCellDateFormatted(inputCell)) {
                        Date vCellValueDate = inputCell.getDateCellValue();
                        return datetimeSecondFormat.format(vCellValueDate);
                    }
                    else {
                        throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                                INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                                INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                    }
                }else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                }
            case NUM:
                // Numbers are rounded, so 2.5 gives 3, and left-padded with zeros; text is padded
                // as it is, and leftPad never shortens, so a longer value keeps its full length.
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {

                    String cellValue = Long.toString(Math.round(inputCell.getNumericCellValue()));
                    return StringUtils.leftPad(cellValue, crrFieldLength, '0');
                }else if (inputCell.getCellType() == Cell.CELL_TYPE_STRING) {
                    String cellValue = inputCell.getStringCellValue();
                    return StringUtils.leftPad(cellValue, crrFieldLength, '0');
                }else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                }
            case N2V4:
            	if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
            		// The number gets at least two integer digits and four decimals, then only the
            		// first non-digit character is removed: 3.5 formats as 03.5000 (03,5000 in a
            		// comma locale) and becomes 035000, and spaces then fill the field.
            		String cellValue = n2v4Format.format(inputCell.getNumericCellValue());
            		cellValue = cellValue.replaceFirst("\\D", "");
            		return StringUtils.rightPad(cellValue, crrFieldLength, ' ');
                }else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                }
            case S16V2: 
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    // The value is scaled by 100 and rounded, and the sign comes from the unscaled
                    // value: -7.25 gives 725, written as - followed by 725 left-padded to 18
                    // digits, then spaces up to the field length; zero gets +.
                    String cellValue = Long.toString(Math.abs(Math.round(inputCell.getNumericCellValue() * 100)));
                    String s16v2FormatString = (inputCell.getNumericCellValue() >=0 ? "+" : "-") +  StringUtils.leftPad(cellValue, S16V2_PADDING_LENGTH, S16V2_PADDING_VALUE);
                     return StringUtils.rightPad(s16v2FormatString, crrFieldLength, ' ');                   

                }
                else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                }                
                
            case S4V5: 
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    // Same layout with a scale of 100000 and 9 digits, so 1.5 gives +000150000.
                    String cellValue = Long.toString(Math.abs(Math.round(inputCell.getNumericCellValue() * 100000)));
                    String s4v5FormatString = (inputCell.getNumericCellValue() >=0 ? "+" : "-") +  StringUtils.leftPad(cellValue, S4V5_PADDING_LENGTH, S4V5_PADDING_VALUE);
                    return StringUtils.rightPad(s4v5FormatString, crrFieldLength, ' ');                   

                }
                else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                } 
                
            case S12V0: 
                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    // Unscaled and rounded to 12 digits, so 42 gives +000000000042.
                    String cellValue = Long.toString(Math.abs(Math.round(inputCell.getNumericCellValue()))); 
                    String s12v0FormatString = (inputCell.getNumericCellValue() >=0 ? "+" : "-") +  StringUtils.leftPad(cellValue, S12V0_PADDING_LENGTH, S12V0_PADDING_VALUE); 
                    return StringUtils.rightPad(s12v0FormatString, crrFieldLength, ' ');                   

                }
                else {
                    throw new InvalidFormatException(INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                }                    
                

                
            case S5V9:

                if (inputCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    // Scale of one billion and 14 digits, so 0.5 gives +00000500000000.
                    String cellValue = Long.toString(Math.abs(Math.round(inputCell.getNumericCellValue() * 1000000000)));
                    String s5v9FormatString = (inputCell.getNumericCellValue() >=0 ? "+" : "-") +  StringUtils.leftPad(cellValue, S5V9_PADDING_LENGTH, S5V9_PADDING_VALUE);
                    return StringUtils.rightPad(s5v9FormatString, crrFieldLength, ' ');                   

                }
                else {
                    throw new InvalidFormatException("s5v9:"+INCORRECT_VALUE_LOG + inputCell.getSheet().getSheetName() +
                            INCORRECT_VALUE_LOG_LINE + (inputCell.getRowIndex() + 1) +
                            INCORRECT_VALUE_LOG_COLUMN + (inputCell.getColumnIndex() + 1));
                } 
            default:
                // Reached for any CRRFieldFormat constant that has no case above.
                throw new InvalidFormatException("Le champ suivant possède un format non géré par l'application" +
                        " onglet " + inputCell.getSheet().getSheetName() +
                        " ligne : " + (inputCell.getRowIndex() + 1) +
                        " et colonne : " + (inputCell.getColumnIndex() + 1)
                );
        }
    }

    /**
     * Looks for an OLE2 (.xls) or OOXML (.xlsx) signature at the start of the file and throws an
     * IOException with no message otherwise. The 8-byte pushback buffer lets the first check peek
     * and push bytes back, so the second check sees the same start.
     */
    public void checkIfInputIsExcelFile(File crrFile) throws IOException {
        InputStream fileInputStream = new FileInputStream(crrFile);
        InputStream pushbackInputStream = new PushbackInputStream(fileInputStream, 8);
        if (!(POIFSFileSystem.hasPOIFSHeader(pushbackInputStream) || POIXMLDocument.hasOOXMLHeader(pushbackInputStream))) {
        	throw new IOException();

        }
    }

    /**
     * Builds the same name as convertInputFile without writing anything, and returns true if
     * either the .txt or the .GZ file already exists in the input folder; a name outside the
     * folder throws IOException instead.
     */
    public boolean checkIfOuputExists(File crrFile) throws IOException, InvalidFormatException {
        String outputFolder = crrFile.getParentFile().getAbsolutePath();
        // Reading input excel file
        FileInputStream inputCRRFile = new FileInputStream(crrFile);

        Workbook workbook = WorkbookFactory.create(inputCRRFile);
        String dateArrete = getDateArrete(workbook);
        String entitePorteuse = getEntitePorteuse(workbook);
        String outputFileName = "CRR_"+entitePorteuse+"_"+dateArrete;
        workbook.close();
        inputCRRFile.close();
        checkOutputFileInFolder(outputFolder, outputFileName + OUTPUT_FILE_EXTENSION);

        File outputFile = new File(outputFolder + File.separator + outputFileName + OUTPUT_FILE_EXTENSION);
        File outputCompressedFile = new File(outputFolder + File.separator + outputFileName + OUTPUT_COMPRESSED_FILE_EXTENSION);

        return outputFile.exists() || outputCompressedFile.exists();
    }

    /**
     * Reads the second row (index 1), first column, of the first data tab present and returns it
     * as yyyyMMdd; only that one sheet is consulted, and if no data tab exists an IOException is
     * thrown.
     */
    public String getDateArrete(Workbook workbook) throws IOException {
        for (String tab : TABS) {
            if(!(HEADER.equals(tab) || FOOTER.equals(tab))) {
                Sheet sheet = workbook.getSheet(tab);
                if(sheet != null){
                    return dateFormat.format(sheet.getRow(1).getCell(ZONE_COLUMN).getDateCellValue());
                }
            }
        }
        throw new IOException("La date d'arrêté n'a pu etre récupéré");
    }

    /**
     * Same sheet and row as getDateArrete, column index 4, returned as yyyyMMddHHmm.
     */
    public String getDateTraitement(Workbook workbook) throws IOException {
        for (String tab : TABS) {
            if(!(HEADER.equals(tab) || FOOTER.equals(tab))) {
                Sheet sheet = workbook.getSheet(tab);
                if(sheet != null){
                    return datetimeFormat.format(sheet.getRow(1).getCell(4).getDateCellValue());
                }
            }
        }
        throw new IOException("La date de traitement n'a pu etre récupéré");
    }

    /**
     * Same sheet and row, column index 1, read as text; because it becomes part of the file name,
     * callers pass the name through checkOutputFileInFolder.
     */
    public String getEntitePorteuse(Workbook workbook) throws IOException {
        for (String tab : TABS) {
            if(!(HEADER.equals(tab) || FOOTER.equals(tab))) {
                Sheet sheet = workbook.getSheet(tab);
                if(sheet != null){
                    return sheet.getRow(1).getCell(1).getStringCellValue();
                }
            }
        }
        throw new IOException("L'entité porteuse n'a pu etre récupéré");
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect later conversions.
     */
    public List<CRRField> getSpecificationStructure() {
        return specificationStructure;
    }

    /**
     * Resolves both paths canonically and requires the target's parent to be exactly the folder:
     * an entity of a/b yields CRR_a/b_..., whose parent is a subfolder, so it throws.
     */
    private static void checkOutputFileInFolder(String outputFolder, String fileName) throws IOException {
        File base = new File(outputFolder).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!base.equals(target.getParentFile())) {
            throw new IOException("Nom de fichier de sortie invalide : " + fileName);
        }
    }

}
