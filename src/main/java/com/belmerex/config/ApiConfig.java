package com.belmerex.config;

/**
 * 接口配置
 */
public class ApiConfig {
	
	/** 微信api id */
	public static final String wxAppId = "YOUR_WX_APP_ID";
	
	/** 列表每页显示记录数 */
    public static final int pageSize = 32;
    
    /** 服务器地址 */
    public static final String baseUrl = "https://app.groupbuy.example";
    
    /** 接口路径 */
    public static final String apiPath = "/pzapi.aspx?api=";
    
    /** 网络是否可用，由BelmeRexApplication随网络变化更新 */
    public static boolean isNetworkAvailable = false;
    
    /** 日志 */
    public static boolean isLogEnabled = false;
    
    /** 测试数据 */
    public static boolean isMock = false; // 测试数据
}
