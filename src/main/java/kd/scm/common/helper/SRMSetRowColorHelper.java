/*
 * Builds one cell style per row and field, all with the same background colour, for a grid to
 * apply.
 */
package kd.scm.common.helper;

import java.util.ArrayList;

import kd.bos.entity.report.CellStyle;

/**
 * 表格单元格着色
 */
public class SRMSetRowColorHelper {

    /** 供应商答复字段的颜色 */
    private static final String BACK_COLOR = "#FFF2E5";

    /** 每行的各字段一个单元格样式 */
    public static ArrayList<CellStyle> assmbleCellStyle(int rowCount, String[] fieldKeys) {
        // Styles are added row by row, e.g. 2 rows and 3 keys give 6 styles; a row count of 0
        // gives an empty list, and a negative one makes the ArrayList constructor throw.
        ArrayList<CellStyle> styles = new ArrayList<>(rowCount * fieldKeys.length);
        for (int row = 0; row < rowCount; row++) {
            for (String fieldKey : fieldKeys) {
                CellStyle style = new CellStyle();
                style.setRow(row);
                style.setFieldKey(fieldKey);
                style.setBackColor(BACK_COLOR);
                styles.add(style);
            }
        }
        return styles;
    }
}
