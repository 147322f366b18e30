package com.spark.tcp;

/**
 * Holds the server address and port as mutable static fields with default values.
 */
public class ServerInfo {
    public static String serverIp="203.0.113.10";    
   
    public static  int serverPort=26689;                     //公网服务器端口
    
}
