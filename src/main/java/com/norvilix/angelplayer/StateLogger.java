/*
 * Stores and reads a per-file play state as JSON in a text file beside the content, named after
 * the content file with its extension replaced by txt. Both methods derive that path the same way
 * and do nothing when external storage isn't mounted. getPlayState joins the file's lines and
 * parses them into a StateData, returning null when nothing is read. savePlayState overwrites the
 * file, creating the folder if needed, and returns whether the write succeeded.
 */
package com.norvilix.angelplayer;

import android.os.Environment;
import android.util.Log;

import com.norvilix.angelplayer.vo.StateData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StateLogger {
	
	private static final String TAG ="tag";
	private static final String FILE_EXTENSION ="txt";

	/**
	 * 컨텐츠 시청 상태 데이터 가져오는 메소드
	 * @param strContentPath	sdcard에 저장된 컨텐츠 경로
	 * @return	컨텐츠 시청 상태 데이터
	 */
	public static StateData getPlayState(String strContentPath){
		
		StateData stateData = null;
		
		String filePathAndName = "";
		boolean isSdCardOn = false;
		boolean logFileExists = false;
		File logFile = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		// When storage isn't mounted, null is returned without touching the file system.
		isSdCardOn = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			
		if(isSdCardOn){

			int lastDotIndex = strContentPath.lastIndexOf(".");
			int lastSlashIndex = strContentPath.lastIndexOf("/");
			// A file name with no dot is kept whole: "ep1" maps to "ep1.txt".
			if(lastDotIndex < lastSlashIndex) lastDotIndex = (strContentPath += ".").length()-1;
			String saveFolderPath = strContentPath.substring(0, lastSlashIndex);
			// For "/sdcard/kids/ep1.mp4" the folder is "/sdcard/kids" and the name is "ep1." plus
			// "txt", giving "/sdcard/kids/ep1.txt".
			String saveFileName = strContentPath.substring(lastSlashIndex+1, lastDotIndex+1)+FILE_EXTENSION;
			filePathAndName = saveFolderPath+"/"+saveFileName;

			logFile = new File(filePathAndName);
            logFileExists = logFile.isFile();
            logFileExists |= logFile.length() != 0;
  
			if(logFileExists){
				
				try{
					fis = new FileInputStream(logFile);
					isr = new InputStreamReader(fis);
					br = new BufferedReader(isr);
					
					String jsonData ="";
					String tempLine = "";
					// Lines are joined without separators; this is enough for JSON, where line
					// breaks are only whitespace.
					while((tempLine = br.readLine()) != null){
						jsonData += tempLine;
					}
		
					// Stays null if reading throws before this point.
					stateData = new StateData(jsonData);
	
				}catch(FileNotFoundException e){
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}catch(IOException e){
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}finally{
					try{
						if(br != null) 	br.close();
					}
					catch(IOException e){ e.printStackTrace(); }
					
					try{
						if(isr != null) 	isr.close();
					}
					catch(IOException e){ e.printStackTrace(); }
					
					try{
						if(fis != null) 	fis.close();
					}
					catch(IOException e){ e.printStackTrace(); }
				}
			}
		}
		
		return stateData;
	}
	
	
	/**
	 * 컨텐츠 시청 데이터 저장하는 메소드
	 * @param strContentPath	sdcard에 저장된 컨텐츠 경로
	 * @param strJsonData		컨텐츠 시청 데이터를 Json 형식으로 인코딩한 String값
	 * @return	progress data 저장 성공 여부
	 */
	public static boolean savePlayState(String strContentPath, String strJsonData){
		
		boolean rv = false;
		boolean isSdCardOn = false;
		File saveFolder = null;
		File logFile = null;
		
		isSdCardOn = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		if(isSdCardOn){
			
			int lastDotIndex = strContentPath.lastIndexOf(".");
			int lastSlashIndex = strContentPath.lastIndexOf("/");
			// Same mapping as getPlayState, so saving and reading use the same file.
			if(lastDotIndex < lastSlashIndex) lastDotIndex = (strContentPath += ".").length()-1;
			String saveFolderPath = strContentPath.substring(0, lastSlashIndex);
			String saveFileName = strContentPath.substring(lastSlashIndex+1, lastDotIndex+1)+FILE_EXTENSION;
		
			saveFolder = new File(saveFolderPath);
			// If the folder still can't be made, opening the stream throws and the method returns
			// false.
			if( !saveFolder.isDirectory() ) saveFolder.mkdirs();
			
			logFile = new File(saveFolder, saveFileName);
			try{
				// Opening truncates any earlier state, so the file holds only the latest write.
				FileOutputStream fos = new FileOutputStream(logFile);
				// The stream is closed even if the write throws, and rv becomes true only after
				// both succeed.
				try{ fos.write(strJsonData.getBytes()); }
				finally{ fos.close(); }
				rv = true;
			}catch(IOException err){
				err.printStackTrace();
				Log.e(TAG, err.getMessage());
			}
		}
		
		return rv;
	}
}
