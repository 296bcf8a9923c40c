/*
 * One shared instance returns the fixed keys of the contract project entry and its write-off
 * amounts, so callers name these fields in one place.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * 合同关联项目的核销字段：分录及其核销金额（本位币、原币）
 */
public class ContractProjectWriteOffFields {
    private static final ContractProjectWriteOffFields INSTANCE = new ContractProjectWriteOffFields();

    /**
     * The private constructor keeps INSTANCE the only object.
     */
    private ContractProjectWriteOffFields() {
    }

    public static ContractProjectWriteOffFields getInstance() {
        return INSTANCE;
    }

    public String getEntryName() {
        return "projectentryentity";
    }

    public String getWriteOffAmount() {
        return "projectwriteoffamount";
    }

    public String getOriWriteOffAmount() {
        return "oriprojectwriteoffamount";
    }
}
