/*
 * Supplies, through getValue, the string code of the split-by-total-amount type.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 分摊类型：TOTALAMTSPLIT 按总金额分摊
 */
public enum SplitTypeEnum {
    TOTALAMTSPLIT("1");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
