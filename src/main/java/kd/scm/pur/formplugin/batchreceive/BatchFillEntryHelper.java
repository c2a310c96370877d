/*
 * Copies the focused cell's value down the rows beneath it by passing the focus field and row to
 * the data model's batch fill.
 */
package kd.scm.pur.formplugin.batchreceive;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;

/**
 * 批量填充：把焦点单元格的值填到其下各行
 */
public class BatchFillEntryHelper {

	public static void batchFillRow(IFormView view, String entryKey) {
		EntryGrid grid = view.getControl(entryKey);
		EntryState state = grid.getEntryState();
		// No focused field, or a negative focus row, means nothing is selected, so the method
		// returns without filling.
		if (state.getFocusField() == null || state.getFocusRow() < 0) {
			return;
		}
		((AbstractFormDataModel) view.getModel()).batchFillEntry(entryKey, state.getFocusField(), state.getFocusRow());
	}
}
