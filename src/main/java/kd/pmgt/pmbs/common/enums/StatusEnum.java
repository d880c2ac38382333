/*
 * Supplies the billstatus code of an audited bill, which BudgetDataRelHelper filters on.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态：CHECKED 已审核
 */
public enum StatusEnum {
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
