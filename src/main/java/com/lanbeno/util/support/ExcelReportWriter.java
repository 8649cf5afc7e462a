/*
 * Builds an old-format Excel workbook from a list of ViolationDto objects and writes it to the
 * caller's stream. The workbook has one sheet: a shaded header row of five column titles, then one
 * row per violation holding the class name, a priority label, the description, the start line and
 * a hyperlink formula to the rule. The license check runs before any workbook is created, so an
 * unlicensed call throws before anything reaches the stream.
 */
package com.lanbeno.util.support;

import com.lanbeno.util.common.ViolationDto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class ExcelReportWriter
{
    /**
     * Every element of results must be a ViolationDto, because the loop casts each one. The stream
     * is written to but not flushed or closed here, so the caller still owns it. An empty list
     * yields a sheet with only the header row.
     */
    public static void writeReport(List results, OutputStream out) throws IOException
    {
        LicenseChecker.checkLicense("12345678");
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("代码检查结果"); //在HSSFWorkbook中添加HSSFSheet
        HSSFFont font = workbook.createFont(); //设置字体对象
        // Font height is given in twentieths of a point, so 200 is a 10-point font, shared by the
        // header and body styles.
        font.setFontHeight((short) 200);

        //加了边框等信息
        HSSFCellStyle headerStyle = workbook.createCellStyle(); //设置属性
        headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER); //设置对齐方式（居中对齐）
        headerStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        //设置前景颜色
        headerStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
        // Both styles use the built-in "text" format, so values such as line numbers are shown as
        // text.
        headerStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
        headerStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        headerStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        headerStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        headerStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        headerStyle.setFont(font); //设置字体
        HSSFCellStyle bodyStyle = workbook.createCellStyle();
        bodyStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        bodyStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
        bodyStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        bodyStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        bodyStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        bodyStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        bodyStyle.setFont(font); //设置字体
        // Widths are in 1/256 of a character, so 15000 is about 58 characters; the five widths
        // follow the five header columns in order.
        sheet.setColumnWidth(0, 15000);
        sheet.setColumnWidth(1, 3000);
        sheet.setColumnWidth(2, 15000); //设置每1行的列宽
        sheet.setColumnWidth(3, 2000);
        sheet.setColumnWidth(4, 8000);
        //在0索引处添加新的HSSFRow
        int i = 0;
        // i is the next free row index: the header takes row 0 and each violation takes the row
        // after the previous one.
        HSSFRow row = sheet.createRow(i++);
        String[] header = {"类名","规则级别","检查结果","开始行号","规则名称"};
        //循环，将表头显示在单元格上
        for (int j = 0; j < header.length; j++) //在当前行中循环添加每一小格
        {
            HSSFCell hssfCell = row.createCell(j);
            hssfCell.setCellStyle(headerStyle); //设置CellStyle
            hssfCell.setCellValue(new HSSFRichTextString(header[j]));
        }
        Iterator it = results.iterator();
        ViolationDto dto;
        while (it.hasNext()) //循环每个ViolationDto对象
        {
            dto = (ViolationDto) it.next();
            row = sheet.createRow(i++);
            // 第一列
            HSSFCell cell = row.createCell(0);
            // An empty package gives just the class name; package "a.b" with class "C" gives
            // "a.b.C".
            cell.setCellValue(new HSSFRichTextString("".equals(dto.getPackageName()) ? dto.getClassName() : dto.getPackageName() + "." + dto.getClassName()));
            cell.setCellStyle(bodyStyle);
            // 第二列
            cell = row.createCell(1);
            // Priorities 1 to 4 get their own labels; every other value, such as 0, 5 or a
            // negative, falls to the default label.
            switch (dto.getPriority())
            {
            case 1:
                cell.setCellValue(new HSSFRichTextString("1-错误隐患"));
                break;
            case 2:
                cell.setCellValue(new HSSFRichTextString("2-安全隐患"));
                break;
            case 3:
                cell.setCellValue(new HSSFRichTextString("3-性能隐患"));
                break;
            case 4:
                cell.setCellValue(new HSSFRichTextString("4-编码风格"));
                break;
            default:
                cell.setCellValue(new HSSFRichTextString("5-可选建议"));
            }
            cell.setCellStyle(bodyStyle);
            // 第三列
            cell = row.createCell(2);
            cell.setCellValue(new HSSFRichTextString(dto.getDescription()));
            cell.setCellStyle(bodyStyle);
            // 第四列
            cell = row.createCell(3);
            // Appending "" turns the int line number into a string, so it is stored as text like
            // the other cells.
            cell.setCellValue(new HSSFRichTextString(dto.getBeginLine() + ""));
            cell.setCellStyle(bodyStyle);
            // 第五列
            cell = row.createCell(4);
            cell.setCellStyle(bodyStyle);
            cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
            // Builds HYPERLINK("url","rule") so the cell shows the rule name and links to its info
            // URL. Example: rule name My"Rule becomes My""Rule inside the formula, so the quote
            // cannot end the literal early.
            cell.setCellFormula("HYPERLINK(\"" + escapeFormulaText(dto.getExternalInfoUrl()) + "\",\"" + escapeFormulaText(dto.getRuleName()) + "\")");
        }
        // The whole workbook is built in memory and written only after every row is filled.
        workbook.write(out); //将Excel（生成sheet）写入out流
    }

    // 公式字符串中的双引号需要写成两个双引号
    private static String escapeFormulaText(String text)
    {
        // A null URL or rule name becomes an empty string, giving HYPERLINK("","") instead of an
        // exception.
        return text == null ? "" : text.replace("\"", "\"\"");
    }
}
