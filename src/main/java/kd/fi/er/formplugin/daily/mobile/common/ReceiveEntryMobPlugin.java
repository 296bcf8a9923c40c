package kd.fi.er.formplugin.daily.mobile.common;

import kd.fi.er.formplugin.daily.web.ReceiveEntryPlugin;

/**
 * 移动端收款信息插件：收款分录的默认行、账户币别与收款人同 PC 端处理
 */
public class ReceiveEntryMobPlugin extends ReceiveEntryPlugin {
}
