package kd.fi.er.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.form.IFormView;

/**
 * 选单转换报告
 */
public class ErEnhancedConvertReportUtil {

    /** Shows the reasons of the failed conversions, one a line, under the source bill type of the failed draw. */
    public static void showEnhancedConvertReport(List<ConvertOperationResult> convertResults, DrawArgs drawArgs, IFormView view) {
        String reasons = convertResults.stream().filter(r -> !r.isSuccess() && r.getMessage() != null)
                .map(ConvertOperationResult::getMessage).collect(Collectors.joining("\n"));
        view.showMessage(ResManager.loadKDString("选单（%1$s）未全部成功：\n%2$s", "ErEnhancedConvertReportUtil_0", "fi-er-business",
                drawArgs.getSourceEntityNumber(), reasons));
    }
}
