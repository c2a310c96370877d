/*
 * Registry of batch-receive steps keyed by interface simple name. calculateScore looks up a name
 * and runs each registered step in list order on the given context. A new step object is built
 * from its supplier on every run, so steps share state only through the context.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 批量收货扩展步骤的注册表：按接口简单名依次执行登记的实现
 */
public class PluginExtendHelper {

	/**
	 * Filled once in the static block and only read after that.
	 */
	private static final Map<String, List<Supplier<IPurBatchReceiveExtendPlugin>>> STEPS = new HashMap<>();

	static {
		STEPS.put(IBatchReceiveGetSelector.class.getSimpleName(), Arrays.asList(BatchReceiveGetSelector::new));
		// The filter key has two steps, base then extension. The second runs after the first and
		// sees what it put on the context.
		STEPS.put(IBatchReceiveGetFilter.class.getSimpleName(), Arrays.asList(BatchReceiveGetFilter::new, BatchReceiveGetFilterExt::new));
		STEPS.put(IBatchReceiveGetData.class.getSimpleName(), Arrays.asList(BatchReceiveGetData::new));
		STEPS.put(IBatchReceiveGetEASTransferProperty.class.getSimpleName(), Arrays.asList(BatchReceiveGetEASTransferProperty::new));
		STEPS.put(IBatchReceiveGetXHTransferProperty.class.getSimpleName(), Arrays.asList(BatchReceiveGetXHTransferProperty::new));
	}

	private final PurBatchReceiveContext context;

	public PluginExtendHelper(PurBatchReceiveContext context) {
		this.context = context;
	}

	/** 执行该接口登记的全部步骤，返回执行的步骤数 */
	public static int calculateScore(String interfaceName, PurBatchReceiveContext context) {
		// An unregistered name runs nothing and returns 0.
		List<Supplier<IPurBatchReceiveExtendPlugin>> steps = STEPS.getOrDefault(interfaceName, Collections.emptyList());
		for (Supplier<IPurBatchReceiveExtendPlugin> step : steps) {
			step.get().process(context);
		}
		return steps.size();
	}
}
