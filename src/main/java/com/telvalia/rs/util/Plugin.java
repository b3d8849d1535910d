/*
 * Converts delimited text into JSON. stringToArr splits a string into records on $ and into fields
 * on |. SftpDown logs into an SFTP server with a password and strict host-key checking, downloads
 * one file to local disk, and passes the local path to getRecords. getRecords reads the first line
 * as the total amount and count, and every later line as a six-field record. getUUID and print are
 * separate helpers for serial numbers and MDC-tagged debug logging.
 */
package com.telvalia.rs.util;

import com.telvalia.rs.mapper.WebException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jboss.logging.MDC;
import org.json.JSONArray;
import org.json.JSONObject;

public class Plugin {

	/** 将以$分隔记录、以|分隔字段的字符串转换为记录数组
	 * @param text
	 * @return
	 */
	public JSONArray stringToArr(String text) {
		// Both $ and | are regex metacharacters, so they are escaped; for example "A|B|C$D|E|F"
		// yields two objects with consNo A and D.
		String[] records = text.split("\\$");
		JSONArray arr=new JSONArray();
		for (int i = 0; i < records.length; i++) {
			String[] fields = records[i].split("\\|");
			JSONObject obj=new JSONObject();
			obj.put("consNo", fields[0]);
			obj.put("rcvblAmtId", fields[1]);
			obj.put("rcvblYm", fields[2]);
			arr.put(obj);
		}
		return arr;
	}
	
	
	
	/**
	 * 连接上SFTP服务器，下载文件
	 *
	 * @param ftpHost 目标SFTP服务器IP地址
	 * @param ftpPort 目标SFTP端口
	 * @param ftpUserName 目标SFTP用户名
	 * @param ftpPassword 目标SFTP密码
	 * @param ftpPath 目标SFTP下载路径
	 * @param localPath 本地保存路径
	 * @param fileName 下载后的文件名
	 */
	public JSONObject SftpDown(String ftpHost, int ftpPort, String ftpUserName, String ftpPassword, String ftpPath, String localPath, String fileName){
		Session session = null;
		Channel channel = null;
		ChannelSftp chSftp = null;
		JSONObject retObj=new JSONObject();
		try{
			JSch jsch = new JSch();
			// With StrictHostKeyChecking set to yes below, connect fails unless the host key is
			// already in this file.
			jsch.setKnownHosts("~/.ssh/known_hosts");	//服务器主机密钥须在known_hosts中
			//创建一个SFTP客户端会话
			session = jsch.getSession(ftpUserName, ftpHost, ftpPort);
			session.setPassword(ftpPassword);   //设置SFTP用户登录密码
			Properties config = new Properties();	//构造一个配置对象指定严格主机密钥检查
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			session.connect();

			//创建并连接到SFTP频道
			channel = session.openChannel("sftp"); 	// 打开SFTP通道
			channel.connect();	// 建立SFTP通道的连接
			chSftp = (ChannelSftp) channel;
			
			// The two strings are joined directly, so localPath must end with a separator for the
			// file to land inside that directory.
			String localFilePath=localPath + fileName;

			chSftp.cd(ftpPath);	//进入服务器必须的目的地
			File file=new File(localFilePath);
			// Try-with-resources closes the stream before getRecords reopens the file, so the
			// downloaded bytes are written out first.
			try (FileOutputStream out = new FileOutputStream(file)) {
				chSftp.get(fileName, out);
			}
			retObj=getRecords(localFilePath);
			
		}catch (Exception e){
			System.out.println(e.getMessage());
			throw new WebException(4003,"下载对账文件失败");
		}
		finally{
			if(chSftp != null){
				chSftp.quit();
			}
			if(channel != null){
				channel.disconnect();
			}
			if(session != null){
				session.disconnect();
			}
		}
		return retObj;
	}
	
	public static void main(String[] args) throws Exception {
    	Plugin p =new Plugin();
    	JSONObject ret=p.getRecords("e:\\ALIPAY_EXAMPLECITY_DSDZ_00000_20170105.txt");
    	System.out.println(ret.toString());
	}
	
	public JSONObject getRecords(String fileName){
		String line;
		// These defaults remain when the file has no lines.
		JSONObject obj=new JSONObject("{sumMoney:\"0\",count:\"0\",list:[]}");	//要返回的json
		JSONArray records=new JSONArray();	//对账文件所有记录的值
		Scanner in=null;
		int count=0;
		try{
			File file=new File(fileName);
			if(!file.exists()){
				// This is thrown inside the try block but is not a FileNotFoundException, so it
				// passes through unchanged.
				throw new WebException(4003,"对账文件没找到");
			}
			in=new Scanner(file);
			while(in.hasNextLine()){	//循环读取文件所有行
				line=in.nextLine().trim();
				String[] arr=line.split("\\|");
				// For example, a first line "100.00|2" sets sumMoney to 100.00 and count to 2, and
				// each following line becomes one list entry.
				if(count==0){	//首行为总金额、总笔数
					obj.put("sumMoney", arr[0]);
					obj.put("count", arr[1]);
				}else{
					JSONObject child=new JSONObject();
					child.put("consNo", arr[0]);
					child.put("bankSerial", arr[1]);
					child.put("bankDate", arr[2]);
					child.put("rcvAmt", arr[3]);
					child.put("chargeCnt", arr[4]);
					child.put("rcvDet", arr[5]);
					records.put(child);
				}
				count=count+1;
			}
			obj.put("list", records);
		}catch (FileNotFoundException e){
			System.out.println(e.getMessage());
			throw new WebException(4000,"文件格式错误");
		}
		finally{
			if(in!=null){
				in.close();
			}
		}
		return obj;
	}
	
	/** 生成32位不带横线的UUID流水号
	 * @return
	 */
	public String getUUID() {
		// The 36-character UUID string minus its four hyphens leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	private Logger log = Logger.getLogger(Plugin.class);
	//将obj的各字段放入MDC后输出调试日志
	public void print(JSONObject obj,String message) {
		// getNames returns null for an empty object, which is why the null check follows.
		String[] keys = JSONObject.getNames(obj);
		if (keys == null) {
			keys = new String[0];
		}
		for (int i = 0; i < keys.length; i++) {
			MDC.put(keys[i], obj.get(keys[i]).toString());
		}
		this.log.debug(message);
		// Keys are removed after logging so they do not carry into later log lines on the same
		// thread.
		for (int i = 0; i < keys.length; i++) {
			MDC.remove(keys[i]);
		}
	}
}
