/* Platform stand-in: the conversion service: push source bills into new target bills, or draw them into a bill. */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Conversion;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Conversion.run(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber(), ConvertOpType.Push,
                args.getSelectedRows(), null, args.getCustomParams());
    }

    public static ConvertOperationResult draw(DrawArgs args) {
        return Conversion.run(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber(), ConvertOpType.Draw,
                args.getSelectedRows(), args.getTargetData(), args.getCustomParams());
    }
}
