// Stand-in for the platform's cell style of a grid: a background colour on one field of one row.
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private int row;
    private String backColor;
    private String foreColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "] " + (backColor != null || foreColor == null ? backColor : "text " + foreColor);
    }
}
