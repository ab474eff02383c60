/*
 * Holds the latest file search result for a single device in a process-wide singleton, guarded by
 * the instance's monitor. SetSearchResult appends batches of FileItem copies and starts a new list
 * when a batch begins at index 0 or below. GetSelectDevice and GetSearchResult read under the same
 * lock and return copies, so callers can iterate without holding it.
 */
package com.galranix.auvilink.network;

import java.util.ArrayList;
import java.util.List;

public class FileList {
	public static class FileTime{
		/**
		 * nTime needs at least 7 entries, ordered year through millisecond; a shorter array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		FileTime(int[] nTime){			
			year = nTime[0];
			month = nTime[1];
			day = nTime[2];
			hour = nTime[3];
			minute = nTime[4];
			second = nTime[5];
			millisecond = nTime[6];
		}
		public int year;
		public int month;
		public int day;
		public int hour;
		public int minute;
		public int second;
		public int millisecond;
	}
	
	public static class FileItem{
		public FileTime fileBeginTime;
		public FileTime fileEndTime;
		public int	nFileSize;
		public String strFileName;
		public int fileHandler[];
	}
	
	public static class SearchResult{
		public String strDeviceID = null;
		public List<FileItem> fileItem = new ArrayList<FileItem>();
	}
	
	SearchResult m_searchResult = new SearchResult();
	
	public static FileList m_fileList = new FileList();
	public static FileList Instant(){
		return m_fileList;
	}
	
	/**
	 * nBeginFileIndex is only tested for being 0 or below; it is never used as a position. For
	 * example, calling with begin 0 and count 3 gives 3 items, and then begin 3 and count 2 gives
	 * 5. fileItem must hold at least nFileCount entries.
	 */
	public int SetSearchResult(String strDeviceID, final int nBeginFileIndex, final int nFileCount, FileItem fileItem[]){
		synchronized(this) {
			if(nBeginFileIndex <= 0){
				m_searchResult.fileItem.clear();
				m_searchResult.strDeviceID = strDeviceID;
			}
			
			for(int i = 0; i < nFileCount; i++){
				FileItem item = new FileItem();
				item.fileBeginTime = fileItem[i].fileBeginTime;
				item.fileEndTime = fileItem[i].fileEndTime;
				item.nFileSize = fileItem[i].nFileSize;
				item.strFileName = fileItem[i].strFileName;
				item.fileHandler = fileItem[i].fileHandler;
				m_searchResult.fileItem.add(item);
			}
		}
		
		return 0;
	}
	public String GetSelectDevice(){
		synchronized(this){
			if(m_searchResult.strDeviceID == null){
				return null;
			}
			return new String(m_searchResult.strDeviceID);
		}
	}
	
	/**
	 * The FileItem wrappers are new, but their FileTime objects and handle arrays are shared with
	 * the stored list.
	 */
	public SearchResult GetSearchResult(){
		SearchResult searchResult = new SearchResult();
		
		synchronized(this){
			searchResult.strDeviceID = m_searchResult.strDeviceID;
			for(int i = 0; i < m_searchResult.fileItem.size(); i++){
				FileItem itemList = m_searchResult.fileItem.get(i);
				FileItem item = new FileItem();
				item.fileBeginTime = itemList.fileBeginTime;
				item.fileEndTime = itemList.fileEndTime;
				item.nFileSize = itemList.nFileSize;
				item.strFileName = itemList.strFileName;
				item.fileHandler = itemList.fileHandler;
				searchResult.fileItem.add(item);
			}
		}
		
		return searchResult;
	}
}
