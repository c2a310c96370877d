/*
 * Helpers for an e-commerce reconciliation invoicing edit page whose entry rows carry an
 * e-commerce sub-order number. Rows sharing a sub-order number must be deleted or voided together.
 * Deletion takes two steps that share the page-cache key "deletecorderids". First, deleteRow
 * collects the numbers of the selected rows through getSelectRows, caches them comma-joined and
 * warns about unselected rows with the same number. Later, deleteSameEcorderids reads that key,
 * removes every row whose number matches, clears the key and refreshes the grid. cancelBizRow
 * separately checks that all rows are selected before a void.
 */
package kd.scm.pur.formplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.util.CommonUtil;

/**
 * 电商对账开票编辑页面工具
 *
 */
public class PurCheckInvoiceHelper {

    /**
     * @param model      IDataModel
     * @param view       IFormView
     * @param pagecache  IPageCache
     * @param entryGrid  EntryGrid
     * @param entryname  分录标识
     * @param ecordername     电商子订单号标识
     * @desc 缓存选中行的电商子订单号，并提示不在选中行中但电商子订单号相同的行须一起删除
     */
    public static void deleteRow(IDataModel model, IFormView view, IPageCache pagecache,
                                 EntryGrid entryGrid, String entryname, String ecordername) {
        // 获取选中的电商子订单号
        Set corderids = getSelectRows(model, view, entryGrid, entryname, ecordername);
        // If nothing is selected, there are no rows, or every selected row has a blank number,
        // nothing is cached and no tip is shown.
        if (corderids == null || corderids.size() == 0) {
            return;
        }
        // deleteSameEcorderids reads this key, so this call must run before it.
        pagecache.put("deletecorderids", String.join(",", corderids));

        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }

        List<Integer> selectRowList = IntStream.of(selectRows).boxed().collect(Collectors.toList());
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(entryname);
        // i follows the row position during the for-each, so it can be compared with the grid's
        // selected indexes.
        int i = 0;
        StringBuilder msg = new StringBuilder(64);
        for (DynamicObject entry : entrys) {
            String ecorderid = entry.getString(ecordername);
            // Example: rows 0 to 3 hold A, A, B, C and only row 0 is selected, so A is cached and
            // row index 1 is reported as "第2行" (row 2).
            if (corderids.contains(ecorderid) && !selectRowList.contains(i)) {
                msg.append(String.format(ResManager.loadKDString("第%1$s行，“电商子订单号（单号：%2$s）”相同，须一起删除。", "PurCheckEditPlugin_3", "scm-pur-formplugin", new Object[0]),
                        i + 1, ecorderid));
                msg.append("\n");
            }
            i++;
        }
        if (msg.length() > 0) {
            view.showTipNotification(msg.toString(), 3000);
        }
    }

    /**
     * @param model      IDataModel
     * @param view       IFormView
     * @param entryGrid  EntryGrid
     * @param entryname  分录标识
     * @param ecordername     电商子订单号标识
     * @return Set 获取选中的电商子订单号
     * @desc 获取选中的电商子订单号
     */
    public static Set getSelectRows(IDataModel model, IFormView view, EntryGrid entryGrid,
                                    String entryname, String ecordername) {
        // The set is raw and holds each value exactly as entry.get returns it.
        Set corderids = new HashSet(64);
        // 选中行序号
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            // Returns null rather than an empty set, so callers must check for null, as deleteRow
            // does.
            return null;
        }

        DynamicObjectCollection entrys = model.getEntryEntity(entryname);
        if (entrys == null || entrys.size() == 0) {
            return null;
        }

        DynamicObject entry = null;
        for (int index : selectRows) {
            // Selected grid indexes are used directly as positions in the entry collection.
            entry = entrys.get(index);
            // Rows with a blank number are skipped, so they never pull other rows into a deletion.
            if (StringUtils.isNotBlank(entry.get(ecordername))) {
                corderids.add(entry.get(ecordername));
            }
        }
        return corderids;
    }

    /**
     * @param model  IDataModel
     * @param view   IFormView
     * @desc 作废需要选中所有的分录行
     */
    public static StringBuilder cancelBizRow(IDataModel model, IFormView view,
                                             EntryGrid entryGrid, String entryname, String ecordername) {
        StringBuilder msg = new StringBuilder(64);
        // 选中行序号
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return msg;
        }
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(entryname);
        if (entrys == null || entrys.size() == 0) {
            return msg;
        }
        // Example: selecting 3 of 4 rows adds the message, and a non-empty return signals that the
        // void check failed.
        if (selectRows.length != entrys.size()) {//判断是否所有行都选中，没有则提示
            msg.append(ResManager.loadKDString("电商对账开票，须所有分录行一起作废。", "PurCheckInvoiceHelper_1", "scm-pur-formplugin", new Object[0]));
        }
        if (msg.length() > 0) {
            view.showTipNotification(msg.toString(), 3000);
        }
        return msg;
    }

    /**
     * @param model      IDataModel
     * @param view       IFormView
     * @param pagecache  IPageCache
     * @param entryGrid  EntryGrid
     * @param entryname  分录标识
     * @param ecordername     电商子订单号标识
     * @desc 删除电商子订单号在pagecache中的分录行，不再校验，直接删除
     */
    public static void deleteSameEcorderids(IDataModel model, IFormView view, IPageCache pagecache,
                                            EntryGrid entryGrid, String entryname, String ecordername) {
        List<String> ecorderids = new ArrayList<>(16);
        String corderidsstr = pagecache.get("deletecorderids");
        if (StringUtils.isNotBlank(corderidsstr)) {
            // Cached numbers are compared with each row's value through toString.
            ecorderids = CommonUtil.str2List(corderidsstr, ",");
            DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(entryname);
            Iterator<DynamicObject> it = entrys.iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                if (entry.get(ecordername) == null) {
                    continue;
                }
                Object ecorderid = entry.get(ecordername);
                if (ecorderid != null && ecorderids.contains(ecorderid.toString())) {
                    // Removing through the iterator drops rows safely during traversal, and a row
                    // is removed whether or not it was selected.
                    it.remove();
                }
            }
        }
        pagecache.remove("deletecorderids");//删除以后需要remove掉不然影响下次删除
        // The grid is refreshed even when nothing was cached, so the view reflects the current
        // entries.
        view.updateView(entryname);
    }
}
