/*
 * Plain holder of public result fields, with no methods.
 */
package com.mivotra.dejavu.model.qiyu;

public class QiyuReturnData {
    public int total;
    public boolean noRecord;
    public String type;
    public String message;
    public long timestamp;
}
