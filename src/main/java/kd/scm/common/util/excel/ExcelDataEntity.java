/*
 * Holds export content in memory as sheets of rows of string cells; callers create a sheet, then
 * rows, then set the row values, and ExcelUtil writes sheets and rows in list order.
 */
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出 Excel 的内容：文件名、列标识、表头和各页的行（第 0 行为表头）
 */
public class ExcelDataEntity {
    private String fileName;
    private List<String> columnKeyList = new ArrayList<>();
    private final List<List<List<String>>> sheets = new ArrayList<>();

    /**
     * Returns the new sheet's index, counting from 0.
     */
    public int createSheet() {
        sheets.add(new ArrayList<>());
        return sheets.size() - 1;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public void setExcelHeader(List<String> header) {
        // Writes to sheet 0, so createSheet must have been called at least once before this.
        createRow(0, 0);
        setRowValue(0, header, 0);
    }

    public void createRow(int sheet, int row) {
        List<List<String>> rows = sheets.get(sheet);
        // Pads with empty rows up to the index; for example, creating row 3 on an empty sheet adds
        // rows 0 to 3.
        while (rows.size() <= row) {
            rows.add(new ArrayList<>());
        }
    }

    public void setRowValue(int sheet, List<String> values, int row) {
        // set needs an existing row, so createRow must come first; the values are copied.
        sheets.get(sheet).set(row, new ArrayList<>(values));
    }

    public List<List<List<String>>> getSheets() {
        return sheets;
    }
}
