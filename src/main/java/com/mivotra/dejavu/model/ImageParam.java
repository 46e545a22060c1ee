/*
 * Options for taking or picking images; the field comments describe each value.
 */
package com.mivotra.dejavu.model;

public class ImageParam {
    // 拍摄或者选择的图片数量
    public int imageCount;
    // 选出的图片的最大宽
    public int maxWidth;
    // 选出的图片的最大高
    public int maxHeight;
    // 是否要显示摄像头选项
    public boolean capture;
}
