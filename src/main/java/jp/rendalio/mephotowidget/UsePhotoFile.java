/*
 * Keeps, per widget id, a sorted list of image file paths from one directory. addFileList0 scans
 * the directory through getFileList0 and stores the list under the id; isKeyStored checks for an
 * entry, getFilePath reads one path by index, and deleteFileList drops the entry. The map is the
 * only shared state, so getFilePath needs an earlier successful addFileList0 for that id.
 */
package jp.rendalio.mephotowidget;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class UsePhotoFile {
	
	String TAG_KEY = "ConfigPanelActivity";
	// 画像ファイル(png,jpeg)をフィルタリングして取得する正規表現
	final String FILTER_IMAGES = ".+\\.(PNG|png|JPEG|jpeg)$";
	/**
	 * Adding again under the same id replaces the earlier list.
	 */
	HashMap<Integer, ArrayList<String>> DLlist0 = new HashMap<Integer, ArrayList<String>>();
	
	public UsePhotoFile() {
		Log.d(TAG_KEY,"UsePhotoFile = " + DLlist0.size());
	}
	
	//arg_widgetIdのKEYにリストが登録されていればtrueを返す
	public boolean isKeyStored(int arg_widgetId) {
		Log.d(TAG_KEY,"isKeyStored arg_widgetId = " + arg_widgetId);
		return DLlist0.containsKey(arg_widgetId);
	}
	
	//指定パスの画像ファイルリストをarg_widgetIdのKEYに登録してそのKEYを返す。登録できなければ-1を返す
	public int addFileList0(int arg_widgetId,String arg_path) {
		File v_dir = new File(arg_path);
		Log.d(TAG_KEY,"addFileList arg_widgetId = " + arg_widgetId
				+ "arg_path = " + arg_path);
		if (v_dir.isDirectory()){
			ArrayList<String> v_fileList =  getFileList0(arg_path);
			if(v_fileList != null){
				DLlist0.put(arg_widgetId,v_fileList);
				// A directory with no matching images still stores an empty list and returns the
				// id.
				return arg_widgetId;
			}

		}
		return -1 ;
	}
	
	public String getFilePath(int arg_keyNum,int arg_num) {
		ArrayList<String> v_fileList;
		v_fileList = DLlist0.get(arg_keyNum);
		// A list must be stored for the key, and arg_num must be between 0 and size-1.
		String v_ret = v_fileList.get(arg_num);
		return v_ret;
	}
	
	//KEYに指定されているリストを削除する
	public void deleteFileList(int arg_keyNum) {
		DLlist0.remove(arg_keyNum);
	}
	
	
	/**
	 * 指定ディレクトリ内の画像ファイルリストを取得する
	 * @param arg_path 対象ディレクトリのパス
	 * @return 画像ファイルパスのソート済みリスト。ディレクトリでないか読めなければnull
	 */
	private ArrayList<String> getFileList0(String arg_path) {
		ArrayList<String> v_ret = new ArrayList<String>();
		String v_path = arg_path;
		// 指定したパス名のオブジェクトを取得
		File v_file = new File(v_path);
		Log.d(TAG_KEY ,"getFileList file = " + v_file.getPath());
		// ディレクトリの場合のみ処理する
		if (v_file.isDirectory()) {    
			// 正規表現でフィルタリング　画像対象
			File[] v_fileList = v_file.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					return filename.matches(FILTER_IMAGES);
				}
			});
			// listFiles gives null when the directory cannot be read, so addFileList0 then returns
			// -1.
			if (v_fileList == null) return null;
			// 画像ファイルのパスをリストに追加する
			for (File file: v_fileList) {				
				Log.d(TAG_KEY ,"file = " + file.getPath());
				v_ret.add(file.getPath());
			}

			// Sorts by plain string order of the full path, so "/d/a10.png" comes before
			// "/d/a2.png".
			Collections.sort(v_ret);
			return v_ret;
		}
		return null;
	}

	
	class ImageFileSortComparator implements Comparator<File> {

		// 比較は未実装で、常に等しいとみなす
		@Override
		public int compare(File file1, File file2) {
			return 0;
		}

	}

	
}
