/*
 * Writes each sheet of an ExcelDataEntity into a new xlsx workbook in a fresh temporary directory
 * and has the form view open the resulting file URL.
 */
package kd.scm.common.util.excel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.IFormView;

/**
 * 把 ExcelDataEntity 写成 xlsx 文件并交给界面下载
 */
public class ExcelUtil {

    public static void exportExcel(IFormView view, ExcelDataEntity data) throws IOException {
        // A new temporary directory for each export keeps exports with the same file name from
        // colliding.
        File file = new File(Files.createTempDirectory("export").toFile(), data.getFileName());
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
            for (List<List<String>> rows : data.getSheets()) {
                Sheet sheet = book.createSheet();
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows.get(r).size(); c++) {
                        String value = rows.get(r).get(c);
                        // Null cells become empty strings; row and cell positions follow the list
                        // indexes.
                        row.createCell(c).setCellValue(value == null ? "" : value);
                    }
                }
            }
            book.write(out);
        }
        // The try block has already closed the workbook and the stream, so the file is complete
        // before it is opened.
        view.openUrl(file.toURI().toString());
    }
}
