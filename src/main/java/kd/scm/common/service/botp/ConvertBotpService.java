/*
 * Runs a platform conversion push from the selected source rows and counts the failed source
 * bills. It then loads the generated target objects and stamps custom parameter values onto them.
 * The steps go in a fixed order: build PushArgs, push, summarise reports, load targets, apply
 * params. The targets are returned unsaved inside the BotpResult.
 */
package kd.scm.common.service.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.service.botp.entity.BotpPushArgs;
import kd.scm.common.service.botp.entity.BotpResult;

/**
 * 本系统按转换规则下推。自定义参数 "字段_源单分录id" 写到由该源单分录生成的目标行上，"字段_源单id" 写到由该源单生成的
 * 目标单头上（如 qty_1001、replenishtype_100）。失败的源单数记为失败行数。
 */
public class ConvertBotpService implements BotpService {

    @Override
    public BotpResult push(BotpPushArgs args) {
        // A null or empty selection returns null before any conversion is attempted.
        if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
            return null;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(args.getSourceEntityNumber());
        pushArgs.setTargetEntityNumber(args.getTargetEntityNumber());
        pushArgs.setRuleId(args.getRuleId());
        pushArgs.setBuildConvReport(args.isBuildConvReport());
        pushArgs.setSelectedRows(args.getSelectedRows());
        ConvertOperationResult converted = ConvertServiceHelper.push(pushArgs);
        BotpResult result = new BotpResult();
        // Success here only means at least one source bill report came back, whatever each
        // report's own flag says; failed reports are counted separately below.
        result.setSucced(!converted.getBillReports().isEmpty());
        result.setMessage(converted.getMessage());
        int failed = 0;
        // Each unsuccessful report adds one, e.g. three reports with one failure give rowFailCount
        // 1.
        for (SourceBillReport report : converted.getBillReports()) {
            failed += report.isSuccess() ? 0 : 1;
        }
        result.setRowFailCount(failed);
        // Targets are loaded with the target entity's metadata so their entries and link
        // collections can be walked; the params below change them in memory only.
        List<DynamicObject> targets = converted.loadTargetDataObjects(null, EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
        for (DynamicObject target : targets) {
            applyCustomParams(target, args.getCustomParams());
        }
        result.setTargetData(targets);
        return result;
    }

    /**
     * Each key is split at its last underscore, so underscores in field names survive:
     * "tax_price_205" gives field "tax_price" and id "205". A key matches by string equality
     * against link ids, and every param is tried on every entry row.
     */
    private static void applyCustomParams(DynamicObject target, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            int at = param.getKey().lastIndexOf('_');
            String field = param.getKey().substring(0, at);
            String id = param.getKey().substring(at + 1);
            // Every property of the target that holds a collection is treated as an entry, and
            // each of its rows is checked.
            for (Object value : target.getValues().values().toArray()) {
                if (!(value instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // A row's links live in a collection named after its entry type plus "_lk". A
                    // link whose sid equals the id sets the field on that row, and one whose
                    // sbillid equals it sets it on the header. sid is tested first, so a link
                    // matching both only updates the row.
                    for (DynamicObject link : row.getDynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType().getName() + "_lk")) {
                        if (id.equals(link.getString("sid"))) {
                            row.set(field, param.getValue());
                        } else if (id.equals(link.getString("sbillid"))) {
                            target.set(field, param.getValue());
                        }
                    }
                }
            }
        }
    }
}
