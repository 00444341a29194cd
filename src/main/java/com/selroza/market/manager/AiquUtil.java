/*
 * Turns raw size counts into short readable strings, and maps a "|"-separated tag string to a
 * drawable id. Each size method divides by 1024 and moves to the next unit once the value reaches
 * 1000. Output has at most one decimal place.
 */
package com.selroza.market.manager;

import android.content.Context;

import com.selroza.market.R;
import com.selroza.market.util.normal.StringUtil;

import java.text.DecimalFormat;

/**   
 * 单位换算工具
 * 计数文件、文件长度单位大小等等
 */  
public class AiquUtil {
	
	/**
	 * KB MB
	 */
	public static String getSpeedSize(long size) {
		// Input is bytes: 1536 becomes 1.5 and prints "1.5KB".
		double mSize = (double) size / 1024; 
		DecimalFormat df = new DecimalFormat("#.#");
		// The threshold is 1000, not 1024, so 1,024,000 bytes gives exactly 1000 KB, moves to MB
		// and prints "1MB" (0.977 rounded to one place).
		if(mSize < 1000){
			return df.format(mSize) + "KB";
		}else{
			mSize = mSize / 1024;
			return df.format(mSize) + "MB";
		}
	}
	
	/**
	 * MB GB
	 */
	public static String getSize(long size) {
		// Input is taken as kilobytes here: 2048 prints "2MB", and 1,536,000 prints "1.5GB".
		double mSize = (double) size / 1024;
		DecimalFormat df = new DecimalFormat("#.#");
		if(mSize < 1000){
			return df.format(mSize) + "MB";
		}else{
			mSize = mSize / 1024;
			return df.format(mSize) + "GB";
		}
	}

	/**
	 * 字节转换为 MB GB
	 */
	public static String getByteSize(long size) {
		// Both divisions happen up front, so input is bytes: 1,572,864 prints "1.5MB".
		double mSize = (double) size / 1024 / 1024;
		DecimalFormat df = new DecimalFormat("#.#");
		if(mSize < 1000){
			return df.format(mSize) + "MB";
		}else{
			mSize = mSize / 1024;
			return df.format(mSize) + "GB";
		}
	}
	
	/**
	 * 根据"|"分隔的应用类型获取对应图标，无匹配返回0
	 */
	public static int getStyle(Context context,String data) {
		if(!StringUtil.isEmpty(data)){
			// The bar is escaped because split takes a regex, where a bare "|" would match the
			// empty string and split between every character.
			String[] types = data.split("\\|");
			// Tags are tested in this fixed order, not the order they appear in data, so when
			// several match, the icon of the earliest loop wins. Labels come from string
			// resources, so matching follows the current locale's text.
			String type = context.getString(R.string.yuanchuang);
			for (int i = 0; i < types.length; i++) {
				if(type.equals(types[i])){
					//原创
					return R.drawable.ic_yuanchuang;
				}
			}
			type = context.getString(R.string.pojie);
			for (int i = 0; i < types.length; i++) {
				if(type.equals(types[i])){
					//破解
					return R.drawable.ic_pojie;
				}
			}
			type = context.getString(R.string.xiugai);
			for (int i = 0; i < types.length; i++) {
				if(type.equals(types[i])){
					//修改
					return R.drawable.ic_xiugai;
				}
			}
			type = context.getString(R.string.jingpin);
			for (int i = 0; i < types.length; i++) {
				if(type.equals(types[i])){
					//精品
					return R.drawable.ic_jingpin;
				}
			}
			type = context.getString(R.string.zhongwen);
			for (int i = 0; i < types.length; i++) {
				if(type.equals(types[i])){
					//中文
					return R.drawable.ic_zhongwen;
				}
			}
		}
		// Returned for empty data or when no tag matches, so callers must treat 0 as "no icon".
		return 0;
	}
}
