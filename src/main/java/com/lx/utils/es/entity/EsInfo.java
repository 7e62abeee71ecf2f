package com.lx.utils.es.entity;

import lombok.Data;

/**
 * 要写入Elasticsearch的一条日志
 */
@Data
public class EsInfo {

    /** ES地址, 多个用逗号分隔, 如 127.0.0.1:9200 */
    private String esHosts;

    /** 索引名前缀, 实际索引为 index + yyyyMMdd */
    private String index;

    /**
     * Sent as _type only when not blank. The log test passes _doc.
     */
    private String type;

    /** JSON文档 */
    private String msg;
}
