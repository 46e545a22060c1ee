package com.mivotra.dejavu.model;

import d2.c_2;

/**
 * The annotation values here differ from the field names, so renaming the field alone leaves them
 * unchanged.
 */
public class AlipayParam {
    @c_2("order_info")
    public String orderInfo;
}
