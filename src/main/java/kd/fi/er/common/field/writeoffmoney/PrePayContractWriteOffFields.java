package kd.fi.er.common.field.writeoffmoney;

/**
 * 预付单合同冲销字段：合同分录的未付金额，按费用明细未付金额预付
 */
public class PrePayContractWriteOffFields {

    private static final PrePayContractWriteOffFields INSTANCE = new PrePayContractWriteOffFields();

    public static PrePayContractWriteOffFields getInstance() {
        return INSTANCE;
    }

    public String getEntryKey() {
        return "contractentry";
    }

    /** The contract amount not paid yet (bill currency). */
    public String getBalanceKey() {
        return "contractnopayamount";
    }

    public String getWriteOffKey() {
        return "contractwriteoff";
    }

    /** The expense row amount that is prepaid against the contracts. */
    public String getExpenseAmountKey() {
        return "expnonpayamount";
    }
}
