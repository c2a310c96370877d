/*
 * Derives a row's expiry date from its production date, or the production date back from an expiry
 * date, using the shelf-life unit, length, end-date rule and calculation direction held in the
 * material's inventory info for an organisation. shelflifeDateCal does the date arithmetic and
 * isCalShelflife decides which direction may run. changeProduceDate and changeExpiryDate fetch the
 * inventory info on each call and write through an IDataModel field name ending in suffix. The
 * WithCache variants instead take a map built once by batchLoadMaterialInvInfo and write straight
 * into an entry's duedate and proddate. The check methods clear the field just edited and return a
 * localized message when the expiry would fall before the production date.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.enums.CalDirectionEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MaterialUtil;

/**
 * 保质日期计算类
 */
public class ShelfLifeDateUtil {

	/**
	 * Property names read from the material inventory info; the same names appear in the query
	 * selector strings below.
	 */
	public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
	public static final String SHELFLIFEUNIT = "shelflifeunit";
	public static final String SHELFLIFE = "shelflife";
	public static final String CALCULATIONFORENDDATE = "calculationforenddate";
	public static final String CALFORENDDATERULE_0 = "0";// 到期日计算规则：生产日期+保质期=到期日
	public static final String CALFORENDDATERULE_1 = "1";// 到期日计算规则：生产日期+保质期-1=到期日
	public static final String CALFORENDDATERULE_2 = "2";// 到期日计算规则：生产日期+保质期所在月份的月末=到期日
	/**
	 * Values of the shelflifeunit property that select the day, month or year branch of
	 * shelflifeDateCal.
	 */
	public static final String SHELFLIFE_DATEUNIT_DAY = "day";
	public static final String SHELFLIFE_DATEUNIT_MONTH = "month";
	public static final String SHELFLIFE_DATEUNIT_YEAR = "year";

	/**
	 * Adds shelflife units to inDate under the given end-date rule; callers pass a negated
	 * shelflife to go from an expiry date back to a production date. Only the upper bound is
	 * clamped, so negative lengths pass unchanged. Example for rule 1 in days: shelflife 10 adds 9
	 * days, while -10 adds -9 days, so the forward and reverse results mirror each other.
	 */
	public static Date shelflifeDateCal(String shelflifeunit, int shelflife, Date inDate,
			String calculationforenddate) {
		if (SHELFLIFE_DATEUNIT_DAY.equals(shelflifeunit)) {
			// 日的最多重复100年
			if (shelflife > 100 * 365) {
				// Example: 40000 days is cut to 36500 before any rule is applied.
				shelflife = 100 * 365;
			}
			if (CALFORENDDATERULE_0.equals(calculationforenddate)) {
				return DateUtil.addDays(inDate, shelflife);
			} else if (CALFORENDDATERULE_1.equals(calculationforenddate)) {
				return DateUtil.addDays(inDate, shelflife > 0 ? shelflife - 1 : shelflife + 1);
			} else if (CALFORENDDATERULE_2.equals(calculationforenddate)) {
				// 到期日 = 过保质期后的那天所在月份的末尾
				return DateUtil.getLastMonthEndDayByDate(DateUtil.addDays(inDate, shelflife));
			}
		}

		if (SHELFLIFE_DATEUNIT_MONTH.equals(shelflifeunit)) {
			// 月的最多重复100年
			if (shelflife > 100 * 12) {
				shelflife = 100 * 12;
			}
			if (CALFORENDDATERULE_0.equals(calculationforenddate)) {
				return DateUtil.addMonth(inDate, shelflife);
			} else if (CALFORENDDATERULE_1.equals(calculationforenddate)) {
				Date date = DateUtil.addMonth(inDate, shelflife);
				// 保质期为负，返回时间+1天
				if (shelflife < 0) {
					return DateUtil.getNextDay(date);
				} else {
					// Positive lengths land one day before the month-shifted date, matching the
					// minus-one of rule 1.
					return DateUtil.addDays(date, -1);
				}
			} else if (CALFORENDDATERULE_2.equals(calculationforenddate)) {
				// 到期日 = 过保质期后的那天所在月份的末尾
				return DateUtil.getLastMonthEndDayByDate(DateUtil.addMonth(inDate, shelflife));
			}
		}
		if (SHELFLIFE_DATEUNIT_YEAR.equals(shelflifeunit)) {
			if (shelflife > 99) {
				// Years are capped at 99, unlike the 100-year caps on days and months.
				shelflife = 99;
			}
			if (CALFORENDDATERULE_0.equals(calculationforenddate)) {
				return DateUtil.addYear(inDate, shelflife);
			} else if (CALFORENDDATERULE_1.equals(calculationforenddate)) {
				Date date = DateUtil.addYear(inDate, shelflife);
				// 保质期为负，返回时间+1天
				if (shelflife < 0) {
					return DateUtil.getNextDay(date);
				} else {
					return DateUtil.addDays(date, -1);
				}
			} else if (CALFORENDDATERULE_2.equals(calculationforenddate)) {
				// 到期日 = 过保质期后的那天所在月份的末尾
				return DateUtil.getLastMonthEndDayByDate(DateUtil.addYear(inDate, shelflife));
			}
		}

		// Reached for an unrecognised unit, and also when the day unit's rule matches none of the
		// three constants; the length is then added as days.
		return DateUtil.addDays(inDate, shelflife);
	}

	/**
	 * 获取物料保质期信息
	 *
	 * @param material 物料
	 * @param org 组织
	 * @return 物料库存信息，物料或组织为空时返回null
	 */
	private static DynamicObject getMaterialInvInfo(DynamicObject material, DynamicObject org) {
		// Returns null without querying when either argument is missing; callers treat that like
		// shelf-life management being off.
		if (material == null || org == null) {
			return null;
		}
		Set<Long> materialSet = new HashSet<>(1);
		// The query takes a one-element id set, but the result is looked up by the material's
		// primary key value.
		materialSet.add(Long.parseLong(material.get("id").toString()));
		long orgid = Long.parseLong(org.getPkValue().toString());
		String selector = "materialid,id,enablelot,enableshelflifemgr,shelflifeunit,shelflife,calculationforenddate,caldirection";
		Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid, selector);

		return materialMap.get(material.getPkValue());
	}

	/**
	 * 生产日期变更时，按物料在组织下的保质期计算并设置到期日期
	 * 
	 * @return 校验提示信息，没有问题时返回null
	 */
	public static String changeProduceDate(IDataModel model, Date oldValue, Date date, DynamicObject material,
			DynamicObject org, int rowIndex, String suffix) {

		// A cleared production date leaves the due date untouched and produces no message.
		if (date == null) {
			return null;
		}
		DynamicObject materialInvInfo = getMaterialInvInfo(material, org);

		// Materials without inventory info for this organisation, or with shelf-life management
		// off, get no calculation and no message.
		if (materialInvInfo == null || !materialInvInfo.getBoolean(ENABLESHELFLIFEMGR)) {
			return null;
		}

		// When the direction forbids forward calculation, an existing due date is only checked
		// against the new production date; if no due date exists yet, execution falls through and
		// one is still computed.
		if (!isCalShelflife(materialInvInfo, true)) {
			Object expirydateObj = model.getValue("duedate" + suffix, rowIndex);
			if (expirydateObj != null) {
				return checkProdShelflife(model, date, rowIndex, suffix, materialInvInfo, (Date) expirydateObj);
			}
		}

		String shelflifeUnit = materialInvInfo.getString(SHELFLIFEUNIT);
		int shelflife = materialInvInfo.getInt(SHELFLIFE);
		String calculationForEndDate = materialInvInfo.getString(CALCULATIONFORENDDATE);
		Date expirydate = shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);

		return checkProdShelflife(model, date, rowIndex, suffix, materialInvInfo, expirydate);
	}

	/**
	 * Validates the computed or existing expiry date; on failure the production date just entered
	 * is cleared and the message returned, otherwise the due date is written. An equal expiry and
	 * production date passes, since only a strictly earlier expiry fails.
	 */
	private static String checkProdShelflife(IDataModel model, Date date, int rowIndex, String suffix,
			DynamicObject materialInvInfo, Date expirydate) {
		String msg = null;
		if (expirydate.before(date)) {
			String newExpirydateStr = DateUtil.date2str(expirydate, "yyyy-MM-dd");
			String newProduceDateStr = DateUtil.date2str(date, "yyyy-MM-dd");
			// rowIndex is zero-based, so row 0 is reported to the user as row 1.
			msg = ResManager.loadKDString(
					"第{0}行物料[{1}]的到期日期[{2}]小于生产日期[{3}]，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
					"ShelfLifeDateUtil_0", "scm-pur-formplugin", new Object[] { rowIndex + 1,
							materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr });
			model.setValue("proddate" + suffix, null, rowIndex);
		} else {
			// Not firing the expiry change, whose reverse calculation would rewrite a month-end production date.
			model.beginInit();
			model.setValue("duedate" + suffix, expirydate, rowIndex);// 设置到期日期
			model.endInit();
		}
		return msg;
	}

	/**
	 * 到期日期变更时，按物料在组织下的保质期反算并设置生产日期
	 * 
	 * @return 校验提示信息，没有问题时返回null
	 */
	public static String changeExpiryDate(IDataModel model, Date oldValue, Date date, Date producedate,
			DynamicObject material, DynamicObject org, int rowIndex, String suffix) {

		// Unlike changeProduceDate, a null new date still reaches the lookup and the direction
		// check.
		DynamicObject materialInvInfo = getMaterialInvInfo(material, org);

		if (materialInvInfo == null || !materialInvInfo.getBoolean(ENABLESHELFLIFEMGR)) {
			return null;
		}

		// With reverse calculation forbidden, the typed expiry is only checked against the current
		// production date.
		if (!isCalShelflife(materialInvInfo, false)) {
			return checkShelflifeDate(model, date, producedate, rowIndex, suffix, materialInvInfo);
		} else {
			// A production date is derived only when an expiry is entered into an empty field;
			// changing an existing expiry derives nothing and returns null.
			if (oldValue == null && date != null) {
				String shelflifeUnit = materialInvInfo.getString(SHELFLIFEUNIT);
				int shelflife = materialInvInfo.getInt(SHELFLIFE);
				String calculationForEndDate = materialInvInfo.getString(CALCULATIONFORENDDATE);
				if (!CALFORENDDATERULE_2.equals(calculationForEndDate)) { // 计算生产日期=到期日期-保质期
					// Negating the length reverses shelflifeDateCal, e.g. 12 months forward
					// becomes -12 months back from the expiry.
					producedate = shelflifeDateCal(shelflifeUnit, shelflife * -1, date, calculationForEndDate);
					// Not firing the production-date change, whose forward calculation would rewrite the typed expiry date.
					model.beginInit();
					model.setValue("proddate" + suffix, producedate, rowIndex);
					model.endInit();
				} else {
					// Rule 2 maps every date in a month to that month's end, so no single
					// production date follows from an expiry; here the expiry is only checked, and
					// on failure the passed production date is written back to its field outside
					// beginInit and endInit, unlike the derived date above.
					String msg = checkShelflifeDate(model, date, producedate, rowIndex, suffix, materialInvInfo);
					if (StringUtils.isNotEmpty(msg)) {
						model.setValue("proddate" + suffix, producedate, rowIndex);
					}
					return msg;
				}
			}
		}

		return null;
	}

	/**
	 * 校验到期日期不早于生产日期
	 * 
	 * @param model 数据模型
	 * @param date 到期日期
	 * @param producedate 生产日期
	 * @param rowIndex 行号（从0开始）
	 * @param suffix 字段后缀
	 * @param materialInvInfo 物料库存信息
	 * @return 错误消息，如果没有错误则返回null
	 */
	private static String checkShelflifeDate(IDataModel model, Date date, Date producedate, int rowIndex, String suffix,
			DynamicObject materialInvInfo) {
		// Nothing is checked while either date is empty; a failing expiry is cleared from the
		// suffixed due-date field.
		String msg = null;
		// 到期日期 != null && 生产日期 != null && 到期日期 < 生产日期
		if (producedate != null && date != null) {
			if (date.before(producedate)) {
				String newExpirydateStr = DateUtil.date2str(date, "yyyy-MM-dd");
				String newProduceDateStr = DateUtil.date2str(producedate, "yyyy-MM-dd");
				msg = ResManager.loadKDString(
						"第{0}行的物料“{1}”到期日期“{2}”小于生产日期“{3}”，不允许录入，请检查“物料库存信息保质期”的到期日计算方式和保质期设置。",
						"ShelfLifeDateUtil_1", "scm-pur-formplugin", new Object[] { rowIndex + 1,
								materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr });
				model.setValue("duedate" + suffix, null, rowIndex);
			}
		}
		return msg;
	}

	/**
	 * 根据物料库存信息判断是否按指定方向计算保质期
	 * 
	 * @param materialInvInfo 物料库存信息
	 * @param isForward 是否正向（由生产日期计算到期日期）
	 * @return 是否计算
	 */
	public static boolean isCalShelflife(DynamicObject materialInvInfo, boolean isForward) {
		// 根据物料库存属性判断计算方向
		String caldirec = materialInvInfo.getString("caldirection");
		// A blank direction counts as both directions. CALENDDATE allows only the forward pass,
		// CALSTARTDATE only the reverse, and CALNONE or any other value disables both.
		if (StringUtils.isBlank(caldirec) || CalDirectionEnum.CALBOTH.getValue().equals(caldirec)) {
			return true;
		} else if (CalDirectionEnum.CALNONE.getValue().equals(caldirec)) {
			return false;
		} else if (isForward && CalDirectionEnum.CALENDDATE.getValue().equals(caldirec)) {
			return true;
		} else {
			return !isForward && CalDirectionEnum.CALSTARTDATE.getValue().equals(caldirec);
		}
	}
	
	/**
	 * 批量查询物料库存信息，用于提升性能
	 * 
	 * @param entries 明细数据
	 * @param org 组织
	 * @return Map<物料ID, 物料库存信息>
	 */
	public static Map<Object, DynamicObject> batchLoadMaterialInvInfo(List<DynamicObject> entries, DynamicObject org) {
		// Returns a new empty map for missing input, so callers always receive a non-null map.
		if (entries == null || entries.isEmpty() || org == null) {
			return new HashMap<>(0);
		}

		// 提取所有物料ID
		Set<Long> materialIds = new HashSet<>(entries.size());
		// Entries without a material are skipped, and repeated materials collapse into one id in
		// the set, so each material is queried once.
		for (DynamicObject entry : entries) {
			DynamicObject material = entry.getDynamicObject("material");
			if (material != null) {
				materialIds.add(Long.parseLong(material.get("id").toString()));
			}
		}

		if (materialIds.isEmpty()) {
			return new HashMap<>(0);
		}

		long orgId = Long.parseLong(org.getPkValue().toString());
		// Uses the same selector as getMaterialInvInfo, so the cached objects expose the same
		// properties to the WithCache methods.
		String selector = "materialid,id,enablelot,enableshelflifemgr,shelflifeunit,shelflife,calculationforenddate,caldirection";
		
		// 批量查询物料库存信息
		return MaterialUtil.getMaterialInventoryinfo(materialIds, orgId, selector);
	}

	/**
	 * 改变生产日期（性能优化版本）
	 * 使用从批量查询缓存中获取的物料库存信息，避免重复查询
	 * 
	 * @param entry 实体行数据
	 * @param oldValue 旧的生产日期
	 * @param date 新的生产日期
	 * @param material 物料对象
	 * @param cache 物料库存信息缓存 Map<物料ID, 物料库存信息>
	 * @param rowIndex 行号（从0开始）
	 * @return 错误消息，如果没有错误则返回null
	 */
	public static String changeProduceDateWithCache(DynamicObject entry, Date oldValue, Date date, 
			DynamicObject material, Map<Object, DynamicObject> cache, int rowIndex) {
		// Mirrors changeProduceDate, but reads inventory info from the preloaded cache keyed by
		// the material's primary key, and reads and writes the entry's unsuffixed duedate and
		// proddate directly instead of going through a model.
		if (date == null || material == null) {
			return null;
		}

		// 从缓存中获取物料库存信息（避免重复查询）
		DynamicObject materialInvInfo = cache != null ? 
				cache.get(material.getPkValue()) : null;

		// A null cache, or a material missing from it, behaves like shelf-life management being
		// off.
		if (materialInvInfo == null || !materialInvInfo.getBoolean(ENABLESHELFLIFEMGR)) {
			return null;
		}

		// Here a missing due date ends the call with null and nothing computed, whereas
		// changeProduceDate would compute one.
		if (!isCalShelflife(materialInvInfo, true)) {
			Date expirydate = entry.getDate("duedate");
			if (expirydate != null) {
				return checkProdShelflifeByEntry(entry, date, rowIndex, materialInvInfo, expirydate);
			}
			return null;
		}

		String shelflifeUnit = materialInvInfo.getString(SHELFLIFEUNIT);
		int shelflife = materialInvInfo.getInt(SHELFLIFE);
		String calculationForEndDate = materialInvInfo.getString(CALCULATIONFORENDDATE);
		Date expirydate = shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);

		return checkProdShelflifeByEntry(entry, date, rowIndex, materialInvInfo, expirydate);
	}

	/**
	 * 改变到期日期（性能优化版本）
	 * 使用从批量查询缓存中获取的物料库存信息，避免重复查询
	 * 
	 * @param entry 实体行数据
	 * @param oldValue 旧的到期日期
	 * @param date 新的到期日期
	 * @param producedate 生产日期
	 * @param material 物料对象
	 * @param cache 物料库存信息缓存 Map<物料ID, 物料库存信息>
	 * @param rowIndex 行号（从0开始）
	 * @return 错误消息，如果没有错误则返回null
	 */
	public static String changeExpiryDateWithCache(DynamicObject entry, Date oldValue, Date date, Date producedate,
			DynamicObject material, Map<Object, DynamicObject> cache, int rowIndex) {
		// Follows changeExpiryDate step for step, with entry.set in place of model writes and no
		// beginInit/endInit pairing.
		if (material == null) {
			return null;
		}

		// 从缓存中获取物料库存信息（避免重复查询）
		DynamicObject materialInvInfo = cache != null ? 
				cache.get(material.getPkValue()) : null;

		if (materialInvInfo == null || !materialInvInfo.getBoolean(ENABLESHELFLIFEMGR)) {
			return null;
		}

		if (!isCalShelflife(materialInvInfo, false)) {
			return checkShelflifeDateByEntry(entry, date, producedate, rowIndex, materialInvInfo);
		} else {
			if (oldValue == null && date != null) {
				String shelflifeUnit = materialInvInfo.getString(SHELFLIFEUNIT);
				int shelflife = materialInvInfo.getInt(SHELFLIFE);
				String calculationForEndDate = materialInvInfo.getString(CALCULATIONFORENDDATE);
				if (!CALFORENDDATERULE_2.equals(calculationForEndDate)) { // 计算生产日期=到期日期-保质期
					producedate = shelflifeDateCal(shelflifeUnit, shelflife * -1, date, calculationForEndDate);
					entry.set("proddate", producedate);
				} else {
					String msg = checkShelflifeDateByEntry(entry, date, producedate, rowIndex, materialInvInfo);
					if (StringUtils.isNotEmpty(msg)) {
						entry.set("proddate", producedate);
					}
					return msg;
				}
			}
		}

		return null;
	}

	/**
	 * 改变生产日期后校验并设置到期日期（实体行版本）
	 * 
	 * @param entry 实体行数据
	 * @param date 生产日期
	 * @param rowIndex 行号（从0开始）
	 * @param materialInvInfo 物料库存信息
	 * @param expirydate 到期日期
	 * @return 错误消息，如果没有错误则返回null
	 */
	private static String checkProdShelflifeByEntry(DynamicObject entry, Date date, int rowIndex, 
			DynamicObject materialInvInfo, Date expirydate) {
		String msg = null;
		// Same rule and resource key as checkProdShelflife, writing to the entry instead of the
		// model.
		if (expirydate.before(date)) {
			String newExpirydateStr = DateUtil.date2str(expirydate, "yyyy-MM-dd");
			String newProduceDateStr = DateUtil.date2str(date, "yyyy-MM-dd");
			msg = ResManager.loadKDString(
					"第{0}行物料[{1}]的到期日期[{2}]小于生产日期[{3}]，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
					"ShelfLifeDateUtil_0", "scm-pur-formplugin", new Object[] { rowIndex + 1,
							materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr });
			entry.set("proddate", null);
		} else {
			entry.set("duedate", expirydate);// 设置到期日期
		}
		return msg;
	}

	/**
	 * 改变到期日期后校验到期日期不早于生产日期（实体行版本）
	 * 
	 * @param entry 实体行数据
	 * @param date 到期日期
	 * @param producedate 生产日期
	 * @param rowIndex 行号（从0开始）
	 * @param materialInvInfo 物料库存信息
	 * @return 错误消息，如果没有错误则返回null
	 */
	private static String checkShelflifeDateByEntry(DynamicObject entry, Date date, Date producedate, int rowIndex,
			DynamicObject materialInvInfo) {
		String msg = null;
		// 到期日期 != null && 生产日期 != null && 到期日期 < 生产日期
		if (producedate != null && date != null) {
			// Counterpart of checkShelflifeDate for entries: an expiry strictly before the
			// production date is cleared from the entry's duedate.
			if (date.before(producedate)) {
				String newExpirydateStr = DateUtil.date2str(date, "yyyy-MM-dd");
				String newProduceDateStr = DateUtil.date2str(producedate, "yyyy-MM-dd");
				msg = ResManager.loadKDString(
						"第{0}行的物料“{1}”到期日期“{2}”小于生产日期“{3}”，不允许录入，请检查“物料库存信息保质期”的到期日计算方式和保质期设置。",
						"ShelfLifeDateUtil_1", "scm-pur-formplugin", new Object[] { rowIndex + 1,
								materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr });
				entry.set("duedate", null);
			}
		}
		return msg;
	}
}
