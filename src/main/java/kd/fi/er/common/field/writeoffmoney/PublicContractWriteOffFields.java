package kd.fi.er.common.field.writeoffmoney;

/**
 * 对公报销单合同冲销字段：合同分录的可冲销余额，按费用明细核定金额冲销
 */
public class PublicContractWriteOffFields {

    private static final PublicContractWriteOffFields INSTANCE = new PublicContractWriteOffFields();

    public static PublicContractWriteOffFields getInstance() {
        return INSTANCE;
    }

    public String getEntryKey() {
        return "contractentry";
    }

    /** The contract's balance that may still be written off (bill currency). */
    public String getBalanceKey() {
        return "contractbalance";
    }

    public String getWriteOffKey() {
        return "contractwriteoff";
    }

    /** The expense row amount that is written off against the contracts. */
    public String getExpenseAmountKey() {
        return "expeapprovecurramount";
    }
}
