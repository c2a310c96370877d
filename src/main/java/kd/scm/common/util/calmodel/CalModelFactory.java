/*
 * Hands out a new CalModelImpl on each call, typed as ICalModel.
 */
package kd.scm.common.util.calmodel;

/**
 * 联动计算器工厂
 */
public class CalModelFactory {

    public ICalModel createCal() {
        return new CalModelImpl();
    }
}
