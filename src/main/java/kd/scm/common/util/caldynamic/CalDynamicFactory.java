/*
 * Hands out a new CalDynamicImpl on each call, typed as ICalDynamic.
 */
package kd.scm.common.util.caldynamic;

/**
 * 联动计算器工厂
 */
public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return new CalDynamicImpl();
    }
}
