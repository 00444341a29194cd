/*
 * Shared constants: three directory paths under one folder, a 150 by 150 bound on stored thumbnail
 * sides, a rounding value for circular images, and 30000 for both HTTP connect and read timeouts.
 */
package com.selroza.market.util;

/**
 * 常用常量
 */
public class UtilConstants {
    /**
     * 应用文件目录
     */
    public static final String APP_FILE_DIR = "/27az/apps/";

    /**
     * 图片文件目录
     */
    public static final String IMAGE_FILE_DIR = "/27az/images/";

    /**
     * 数据文件目录
     */
    public static final String DATA_FILE_DIR = "/27az/datas/";

    /**
     * 存放图片的最长边
     */
    public static final float THUBNAILIMAGE_MAX_WIDTH = 150f;

    /**
     * 存放图片的最长边
     */
    public static final float THUBNAILIMAGE_MAX_HEIGHT = 150f;

    /**
     * 圆圈图片弧度角
     */
    public static final float CIRCULAR_BEAD_IMAGE_ANGLE = 0.04f;

    public static final int HTTP_CONNECT_TIMEOUT_INTERVAL = 30000;

    public static final int HTTP_READ_TIMEOUT_INTERVAL = 30000;

}
