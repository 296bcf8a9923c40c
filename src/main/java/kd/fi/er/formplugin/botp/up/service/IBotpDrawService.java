package kd.fi.er.formplugin.botp.up.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.util.Pair;
import kd.fi.er.common.Recorder;

/**
 * 选单（拉单）服务
 */
public interface IBotpDrawService {

    /**
     * 把一种源单的所选行转换为当前单据类型的数据
     *
     * @param bill           源单类型 -> 所选行
     * @param convertResults 收集每次转换的结果
     * @param existFail      有失败时记录 (true, 失败的选单参数)
     * @return 转换出的单据数据
     */
    List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill, List<ConvertOperationResult> convertResults,
            Recorder<Pair<Boolean, DrawArgs>> existFail);

    /**
     * 把转换出的分录行并入当前单据
     *
     * @param dataEntitys 转换出的单据数据
     */
    void paint(List<DynamicObject> dataEntitys);
}
