/*
 * Client from which invoices are imported; PC is its only value.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer;

/**
 * 发票导入的客户端
 */
public enum ClientType {
    PC
}
