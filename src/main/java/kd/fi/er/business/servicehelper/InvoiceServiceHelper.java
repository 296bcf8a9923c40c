package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据发票服务
 */
public class InvoiceServiceHelper {

    /** The serial numbers of the bill's invoice rows that came from the invoice cloud, as a new list. */
    public static List<String> getAllSerialNos(IDataModel model) {
        return model.getEntryEntity("invoiceentry").stream().map(invoice -> invoice.getString("serialno"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toCollection(ArrayList::new));
    }
}
