/*
 * Mutable holder passed between the batch receive plugins. The filter step reads cacheParams,
 * enttityKey, isFirst and customfilter, then writes filter. The data step reads enttityKey,
 * selector, filter and cacheParams, then writes dynamicObjects. Setters store the given references
 * as-is, and nothing here checks for null.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 批量收货上下文对象
 * 该对象为待弃用对象
 */
@SdkDeprecated
public class PurBatchReceiveContext {

	/**
	 * 选择字段
	 */
	private String selector;
	/**
	 * 实体标识
	 */
	private String enttityKey;
	/**
	 * 缓存变量
	 */
	private Map<String, String> cacheParams;
	/**
	 * 过滤条件
	 */
	private QFilter filter;

	/**
	 * Bills loaded by BatchReceiveGetData after row filtering. Their material entry collections
	 * may have had rows removed.
	 */
	private DynamicObject[] dynamicObjects;

	private TableValueSetter entityTs;

	/**
	 * BatchReceiveGetFilter uses customfilter only when this is null or "0".
	 */
	private String isFirst;
	/** 协同的过滤条件 */
	private Object customfilter;
	/**透传属性：1层：源单字段名：目标单字段名*/
	private Map<String, String> transferPropertyMap;

	public String getIsFirst() {
		return isFirst;
	}

	public void setIsFirst(String isFirst) {
		this.isFirst = isFirst;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getEnttityKey() {
		return enttityKey;
	}

	public void setEnttityKey(String enttityKey) {
		this.enttityKey = enttityKey;
	}

	public Map<String, String> getCacheParams() {
		return cacheParams;
	}

	public void setCacheParams(Map<String, String> cacheParams) {
		this.cacheParams = cacheParams;
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	/**
	 * Returns the same array that was set, not a copy.
	 */
	public DynamicObject[] getDynamicObjects() {
		return dynamicObjects;
	}

	public void setDynamicObjects(DynamicObject[] dynamicObjects) {
		this.dynamicObjects = dynamicObjects;
	}

	public TableValueSetter getEntityTs() {
		return entityTs;
	}

	public void setEntityTs(TableValueSetter entityTs) {
		this.entityTs = entityTs;
	}

	public Object getCustomfilter() {
		return customfilter;
	}

	public void setCustomfilter(Object customfilter) {
		this.customfilter = customfilter;
	}

	public Map<String, String> getTransferPropertyMap() {
		return transferPropertyMap;
	}

	public void setTransferPropertyMap(Map<String, String> transferPropertyMap) {
		this.transferPropertyMap = transferPropertyMap;
	}

}
