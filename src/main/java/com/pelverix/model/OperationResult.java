/*
 * Read-only holder of a single integer result-type code for an operation.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 操作结果
 *
 */
public class OperationResult implements Serializable{

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    private int resultType;

    public int getResultType() {
        return resultType;
    }
}
