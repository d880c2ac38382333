/*
 * Supplies the string code for the control-and-occupy budget control mode, which
 * OutBudgetAdjustOpTest compares against.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制方式：CONTROLANDOCCUPY 控制并占用
 */
public enum BudgetCtlModeEnum {
    CONTROLANDOCCUPY("1");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
