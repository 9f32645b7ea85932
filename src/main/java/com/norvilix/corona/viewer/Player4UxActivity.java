/*
 * Full-screen player activity that works out which content to show from its launch intent,
 * prepares it on disk, and then either plays it in its own rendering layout or hands it to an
 * external player and closes when that returns. onCreate chooses the path: comma-separated names
 * go to the external player as a list. A single name is played from its .mpu if present, else from
 * an unpacked document.st, else after an AsyncTask unpacks the zip (embedded content is first
 * copied from assets). Each unpack task ends in startContent, which loads the document through
 * CoreLib and passes its ContentInfo to repositionContent on the UI thread. While resumed, a
 * self-reposting Handler callback drives the layout's update loop.
 */
package com.norvilix.corona.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ansca.corona.CoronaEnvironment;
import com.norvilix.angelplayer.AngelPlayerManager;
import com.norvilix.corona.download.CoronaDownloadManager;
import com.norvilix.tomokidsPororoAdEng.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kr.co.welrirex.playercore.ContentInfo;
import kr.co.welrirex.playercore.CoreLib;
import kr.co.welrirex.playercore.MTopLayout;
import kr.co.welrirex.playercore.MVideoView;
import kr.co.welrirex.playercore.VideoManager;

import org.xmlpull.v1.XmlSerializer;

public class Player4UxActivity extends Activity{
	/**
	 * Intent extra keys read in onCreate and startContent; EXTRA_CONTENTS_PATH carries a content
	 * name, or a comma-separated list of names when IS_ARRAY is true, not a full path.
	 */
	public final static String EXTRA_CONTENTS_PATH = "contents_path";
	public final static String IS_EMBED = "is_embed";
	public final static String EXTRA_XML_CONFIG = "xml_config";
	public static final String IS_ARRAY = "is_array";
	public static final String ANTIALIASING = "antialiasing";
	public static final String TRACK_VIDEOS = "track_videos";
	
	/**
	 * Folder name used only in test mode, under Player4UX on external storage.
	 */
	static final String mContentName = "simple";
	private static final String ASSET_FILE = "document.zip";
	private static final String DOC_FILE = "document.st"; 
	
	/**
	 * Static and mutable: onCreate overwrites both with the content name plus .zip and .mpu for
	 * single-content launches, so the value is shared by every instance of the activity.
	 */
	public static String ZIP_FILE = "content.zip";
	public static String MPU_FILE = "content.mpu";
	
	// Layout rendering the content
	MTopLayout mLayout;

	// UI panel/dialogs
	ProgressBar mProgressBar;
	TextView mProgressText;
	Dialog mProgressDlg;
	
	ArrayList<String> mContentPathList;

	/**
	 * Set by startContent; tells MTopLayout.startContent whether the document sits in the app
	 * files directory or in mContentsPath.
	 */
	boolean mIsLocalFilePlaying;
	boolean mIsTestMode = false;
	private String mContentsPath;

	boolean mDeleteImages = false;
	/**
	 * True from startUnzip until startContent runs; while set, onKeyDown consumes every key, so
	 * Back cannot leave during extraction.
	 */
	boolean isUnzipping = false;

	private boolean mTrackVideos;
	private boolean mAntialiasing;	
	
	String contentName;
	boolean isEmbed;
	boolean isArray;
	
	/**
	 * Created with the activity on the main thread, so the status-text messages posted from
	 * startUnzip's timer thread are handled on the UI thread.
	 */
	public UIHandler uihandler = new UIHandler();
	/**
	 * Request code for the external player; a result with this code finishes the activity, since
	 * playback happened there.
	 */
	private final int REQCODE_ANGELPLAYER = 5000;
	
	/**
	 * Forwards orientation changes to the layout once it exists; before the first
	 * repositionContent there is nothing to notify.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Update the layout's orientation.
		if (mLayout != null) {
			mLayout.notifyOrientationChanged(newConfig.orientation);
		}
	}

	/**
	 * Applies the document's orientation (0 landscape, 1 portrait, 2 sensor; other values keep the
	 * current request). On the first call only, it builds MTopLayout, wires its listeners,
	 * attaches it to main_frame and starts the content; every call then hands the info to the
	 * layout.
	 */
	public void repositionContent(ContentInfo info) {
		switch (info.orientation) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}

		if (mLayout == null) {
			mLayout = new MTopLayout(this);
			mLayout.setTrackVideos(mTrackVideos);
			mLayout.setAntialiasing(mAntialiasing);
			mLayout.setOnMessageListener(new MTopLayout.OnMessageListener() {
				public void onMessage(String message) {
					Log.e( "test", "message = " + message );
		
					// Messages from the content: __continue and any unrecognised message both
					// close the player, differing only in the Viewer.isFromPlayer flag left
					// behind; __capture saves a screenshot, and a message starting with capture
					// sets it as wallpaper without closing.
					if( message.contentEquals("__continue") ) {
						Viewer.isFromPlayer = true;
						Player4UxActivity.this.finish();
					}
					else if( message.contentEquals("__capture") ) {
						Player4UxActivity.this.mLayout.screenCapture(true);
						Toast.makeText(Player4UxActivity.this, R.string.screen_capture_msg, 3000).show();
					}
					else if( message.startsWith("capture") ) {
						Player4UxActivity.this.setWallpaper(); 
					}
					else {
						Viewer.isFromPlayer = false;
						Player4UxActivity.this.finish();
					}
				}
			});
			
			mLayout.setOnLaunchAppListener(new MTopLayout.OnLaunchAppListener() {
				public void onLaunchApp(String url) {
					Log.e( "test", "url = " + url );
		
					// Content-supplied URLs open through an ACTION_VIEW intent; when no activity
					// can handle it, the exception is logged and playback continues.
					Uri uri = Uri.parse(url);
					Intent launchAppActivity = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(launchAppActivity);
					} catch (Exception e) {
						Log.e("Player4UX", "Couldn't open appLaunchUrl: " + url + ". " + e.getMessage());
					}
				}
			});

			FrameLayout fl = (FrameLayout) findViewById(R.id.main_frame);
			fl.addView(mLayout);
			 FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		     lp.gravity = Gravity.CENTER;
		     mLayout.setLayoutParams(lp);
		     
		     // Runs after addView and the layout params so content starts in an attached,
		     // full-size view; mContentsPath and mIsLocalFilePlaying were set earlier by onCreate
		     // and startContent.
		     mLayout.startContent(mContentsPath, mIsLocalFilePlaying);
		}

		mLayout.setContentInfo(info);
	}

	/**
	 * Request code 111 returns a picked image: it is decoded through MediaStore, re-encoded as
	 * JPEG at quality 90 into tmp.jpg in the cache subfolder, and that path is handed to
	 * CoreLib.photoSetFileName. Other codes, apart from the player's, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap selPhoto = null;
		if(requestCode != REQCODE_ANGELPLAYER) {
			if(requestCode == 111){
				// A cancelled pick gives null data, and nothing is written.
				if (data != null)
				{
					try {
						Uri selPhotoUri = data.getData();
						selPhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), selPhotoUri);
			    	    Log.e( "test", "" +  selPhotoUri.toString() );
			    	    Log.e( "test", "" +  selPhotoUri.getPath() );
						Log.e( "test", "" +  selPhotoUri.getQuery() ); 
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                    				
					Long tsLong = System.currentTimeMillis();
					String ts = tsLong.toString();
					Log.e("Loggggger",ts);
      	 
					File file = new File(CoronaEnvironment.getCoronaActivity().getExternalCacheDir().getPath() + File.separator + ".norvilix" + File.separator + "tmp.jpg");
					// If decoding failed, selPhoto is still null; compress then throws
					// NullPointerException, which is caught below, so CoreLib is given no path.
					try {			
	      	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	      	    	selPhoto.compress(Bitmap.CompressFormat.JPEG, 90, stream);
	      	    	byte[] byte_arr = stream.toByteArray();
	      	    	FileOutputStream out = new FileOutputStream(file);
	      	    	out.write(byte_arr);
	      	    	out.close();
			      	Log.e( "test", file.getPath() );
			      	CoreLib.photoSetFileName( file.getPath() );
	      		} catch (FileNotFoundException e) {
	      			e.printStackTrace();
	      		} catch (IOException e) {
	      			e.printStackTrace();
	      		} catch (NullPointerException e) {
	      			e.printStackTrace();
	      		}
				}
			}
		}
		else {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	 }

	/**
	 * Requires three times the file size to be free on the filesystem holding mContentsPath; for
	 * example, a 40 MB archive needs 120 MB available. StatFs is built from mContentsPath, so the
	 * copy task creates that folder before calling this.
	 */
	private boolean checkRemainStorage(long fileSize) {
		StatFs stat = new StatFs(mContentsPath);
		 
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Block size times block count is computed in long, so large volumes do not overflow int.
		long availableSize = blockSize * availableBlocks; 
		
		if( 3 * fileSize > availableSize ) {
			// Storage Full
			com.norvilix.common.Log.info("Log", "[Player4UxActivity][checkRemainStorage] Storage Full => fileSize:"+fileSize+" , availableSize:"+ availableSize);
			return false;
		}
		else {
			com.norvilix.common.Log.info("Log", "[Player4UxActivity][checkRemainStorage] Storage OK => fileSize:"+fileSize+" , availableSize:"+ availableSize);
			return true;
		}
	}
			
	

	/**
	 * The screen stays on from onStart to onStop, covering both playback and the unzip progress
	 * screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}	

	/**
	 * When the forced-GPU system property is on, only a blocking dialog is shown: CoreLib is not
	 * initialised and no content view is set, and its single button opens developer settings and
	 * closes the player.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (SystemProperties.getBoolean("persist.sys.ui.hw", false)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.notification);
			dialog.setMessage(R.string.force_gpu_notify);
			dialog.setPositiveButton(R.string.go_to_developer_option, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
					Player4UxActivity.this.finish();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			
		} else {
		
			// Paired with CoreLib.uninit in onDestroy; must run before any loadContent.
			CoreLib.init();
	
			setContentView(R.layout.viewer);
			
			File sdCard = Environment.getExternalStorageDirectory();
			
			Intent i = getIntent();
			contentName = i.getStringExtra(EXTRA_CONTENTS_PATH);
			isEmbed = i.getBooleanExtra(IS_EMBED, false);
			isArray = i.getBooleanExtra(IS_ARRAY, false);
			// Array mode: each comma-separated name maps to <cache>/<subfolder>/<name>/<name>.mpu,
			// so a,b gives a/a.mpu and b/b.mpu. External cache is preferred, with internal cache
			// used when it is unavailable; mContentsPath stays unset in this mode.
			if(isArray){
				com.norvilix.common.Log.info("Log", "IS_ARRAY TRUE");
				String[] tmp = contentName.split(",");
				
				int tmpsize = tmp.length;
				
				mContentPathList = new ArrayList<String>();
				if(CoronaEnvironment.getCoronaActivity().getExternalCacheDir()!=null){
					for (int k=0; k<tmpsize; k++) {
						
						String myDownloadPath = CoronaEnvironment.getCoronaActivity().getExternalCacheDir().getPath() + File.separator + ".norvilix" + File.separator + tmp[k];
						
						File myDownloadFile = new File(myDownloadPath,tmp[k]+".mpu");
						com.norvilix.common.Log.info("Log", "[Player4UxActivity] mContentsPath => " + myDownloadFile.getAbsolutePath());
						mContentPathList.add(myDownloadFile.getAbsolutePath());
					}
				}
				else{
					for (int k=0; k<tmpsize; k++) {
						
						String myDownloadPath =  CoronaEnvironment.getCoronaActivity().getCacheDir().getPath() + File.separator + ".norvilix" + File.separator + tmp[k];
						
						File myDownloadFile = new File(myDownloadPath,tmp[k]+".mpu");
						com.norvilix.common.Log.info("Log", "[Player4UxActivity] mContentsPath => " + myDownloadFile.getAbsolutePath());
						mContentPathList.add(myDownloadFile.getAbsolutePath());
					}
				}
				com.norvilix.common.Log.info("Log", "INSERT ARRAY"+ mContentPathList.size());
			}
			else{
				com.norvilix.common.Log.info("Log", "IS_ARRAY FALSE");
				// Single content: the folder is named after the content and holds <name>.zip,
				// <name>.mpu and, once unpacked, document.st.
				if(CoronaEnvironment.getCoronaActivity().getExternalCacheDir()!=null){
					mContentsPath = CoronaEnvironment.getCoronaActivity().getExternalCacheDir().getPath() + File.separator + ".norvilix" + File.separator + contentName;
				}
				else{
					mContentsPath = CoronaEnvironment.getCoronaActivity().getCacheDir().getPath() + File.separator + ".norvilix" + File.separator + contentName;
				}
				com.norvilix.common.Log.info("Log", "[Player4UxActivity] mContentsPath => " + mContentsPath);
				ZIP_FILE = contentName+".zip";
				MPU_FILE = contentName+".mpu";
				com.norvilix.common.Log.info("Log", "[Player4UxActivity] ZIP_FILE => " + ZIP_FILE);
				com.norvilix.common.Log.info("Log", "[Player4UxActivity] MPU_FILE => " + MPU_FILE);
			}
			
		
			// An explicit extra wins; otherwise video tracking defaults on for API 11 (Honeycomb)
			// and newer.
			if (i.hasExtra(TRACK_VIDEOS)) {
				mTrackVideos = i.getBooleanExtra(TRACK_VIDEOS, true);
			}
			else {
				// Set default
				int sdkVersion = Build.VERSION.SDK_INT;
	
				if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
					mTrackVideos = true;
				}
				else {
					mTrackVideos = false;
				}
			}
	
			mAntialiasing = i.getBooleanExtra(ANTIALIASING, false);
	
			// Test mode reads a fixed folder on external storage, can first delete its jpg and png
			// files, and plays it directly without unpacking.
			if( mIsTestMode ) {
				File folder = new File(sdCard.getAbsolutePath() + "/Player4UX/" + mContentName);
				mContentsPath = folder.getAbsolutePath();
	
				if( mDeleteImages ) {
					File[] files = folder.listFiles();
					for (File file : files) {
						String filename = file.getName();
						String ext = filename.substring(filename.lastIndexOf('.') + 1);
	
						if( ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png") ) {
							file.delete();
						}
					}
				}
				
				Log.e( "Log", "startContent start");
				startContent(false);
				Log.e( "Log", "startContent end");
			}
			else{
			
				// Array content is never unpacked here; the whole list goes to the external
				// player, and its result finishes this activity.
				if( isArray ) {
					AngelPlayerManager angelPlayerManager = new AngelPlayerManager(this);
					angelPlayerManager.startPlayContentBunchForResult(mContentPathList, REQCODE_ANGELPLAYER);
				}
				else{
					// Without a content path, the bundled document.zip asset is unpacked into the
					// app files directory when the app version has risen or document.st is absent
					// there; otherwise the earlier unpack is reused.
					if (mContentsPath == null) {
						if(isVersionUpdated()){
							findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
							startUnzip(false,null);
						}
						else{
							if (!getFileStreamPath(DOC_FILE).exists()) {
								findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
								startUnzip(false,null);
							}
							else {
								startContent(true);
							}
						}
					} else {
						File mpuFile = new File(mContentsPath, MPU_FILE);
						File zipFile = new File(mContentsPath, ZIP_FILE);			
						Log.e( "Log", "Test"+mpuFile.exists()+" " +zipFile.exists());
						// Precedence: a .mpu file goes to the external player; otherwise an
						// already unpacked document.st next to the zip is played; otherwise the
						// zip is unpacked first.
						if(mpuFile.exists()){
							Log.e( "Log2222", mpuFile.getAbsolutePath());
							AngelPlayerManager angelPlayerManager = new AngelPlayerManager(this);
							angelPlayerManager.startPlayContentForResult(mpuFile.getAbsolutePath(), REQCODE_ANGELPLAYER);
						}
						else {
							File file = new File(zipFile.getParent() + "/" + DOC_FILE);
							if (!file.exists()) {
								startUnzip(true,zipFile);
							}
							else {
								startContent(false);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows the progress panel, starts its animation and picks the task chain. Embedded content is
	 * copied from assets before extraction; otherwise isSDCARD selects extracting the zip in file
	 * versus the bundled asset.
	 */
	private void startUnzip(boolean isSDCARD,File file){
		isUnzipping = true;
		View v = findViewById(R.id.progress_layout);
		v.setVisibility(View.VISIBLE);
		
		AnimationDrawable pa = (AnimationDrawable) ((ImageView) findViewById(R.id.unzipAni)).getDrawable();
		if (!pa.isRunning()){
		pa.start();
		}
		
		if(isEmbed){
			new CopyEmbededFileToSdcard(isSDCARD,file).execute();
			}
		else{
			if(isSDCARD){
				new ExtractZipFileTaskInSdcard(file).execute();
				}
			else{
				new ExtractZipFileTaskInLocal().execute();
				}
		}
		
		//2초단위로 텍스트 변경하기
       new Thread(new Runnable() {
    	   // Four messages two seconds apart step UIHandler through its status texts, on a timer
    	   // independent of how long extraction takes.
    	   public void run() {
    		   uihandler.sendMessage(new Message());
    		   try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
    		   uihandler.sendMessage(new Message());
    		   try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
    		   uihandler.sendMessage(new Message());
    		   try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
    		   uihandler.sendMessage(new Message());
    	   }
       }
       ).start();		
	}

	/**
	 * Counts the messages it receives: the first three show the three unzip_start texts, and from
	 * the fourth on it shows installing without advancing further.
	 */
	class UIHandler extends Handler {
		int count = 1;	
  
		public void handleMessage(Message msg) {
			if(count == 1){
				((TextView)findViewById(R.id.installstart_text)).setText(R.string.unzip_start1);
				count++;
			}
			else if(count == 2){
				((TextView)findViewById(R.id.installstart_text)).setText(R.string.unzip_start2);
				count++;
			}
			else if(count == 3){
				((TextView)findViewById(R.id.installstart_text)).setText(R.string.unzip_start3);
				count++;
			}
			else if(count == 4){
				((TextView)findViewById(R.id.installstart_text)).setText(R.string.installing);
			}
					
		}
	}	
	
	/**
	 * Copies assets/contents_files/<name>.zip into mContentsPath and, on success, starts the
	 * matching extraction task; doInBackground returns true when an error occurred.
	 */
	private class CopyEmbededFileToSdcard extends AsyncTask<Void, Void, Boolean> {
		boolean isSDCARD;
		File zipFile;
		
		public CopyEmbededFileToSdcard (boolean isSDCARD,File file){
			this.isSDCARD = isSDCARD;
			this.zipFile = file;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isError = false;
						
			File contentFolder = new File(mContentsPath);
			// The zip is named only once it is whole, so a copy that failed or was cut short is made again.
			if(!zipFile.exists()){
				com.norvilix.common.Log.info("Log", "contentFolder => " +contentFolder.getPath()+ " create");
				contentFolder.mkdirs();
				
				AssetManager am = CoronaEnvironment.getApplicationContext().getResources().getAssets();
				InputStream is = null;
				FileOutputStream fos = null;
				
				try {
					is = am.open("contents_files/"+contentName+".zip");
					com.norvilix.common.Log.info("Log", "[Player4UxActivity] Embeded Content => " + contentName+".zip , size => "+is.available());
					// available() on the asset stream is taken as the archive size; failing the
					// space check throws into the same IOException path, so the error dialog
					// appears.
					if( !checkRemainStorage(is.available()) ){ // Storage Full Error		
						throw new IOException();
					}
					else{
						File newFile = new File(contentFolder.getPath() + File.separator + contentName + ".zip.part");
						if(!newFile.exists()){
							newFile.createNewFile();
							com.norvilix.common.Log.info("Log", "[Player4UxActivity] newFile => " +newFile.getPath()+ " create");
						}
				
						fos = new FileOutputStream(newFile);
						int c;
     			
						byte[] tmp = new byte[32768];
						while ((c = is.read(tmp)) != -1) {
						    fos.write(tmp, 0, c);
						    fos.flush();
						}	
						fos.close();
						is.close();
						newFile.renameTo(zipFile);
					}
		
				} catch (IOException e) {
					e.printStackTrace();
					isError = true;
				}
				finally{
					// The streams are closed again here, so an exception partway through the copy
					// does not leave them open.
					System.gc();
					try { if (fos != null) fos.close(); if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
				}

			}
			
			return isError;
				
			}
			
		@Override
		protected void onPostExecute (Boolean isError){
			// On error the user is asked whether to quit; answering no keeps the activity open.
			if( isError ) {	
			
				AlertDialog.Builder dialog = new AlertDialog.Builder(Player4UxActivity.this);
				dialog.setTitle(R.string.notification);
				dialog.setMessage(R.string.really_quit);
				dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
						Player4UxActivity.this.finish();
					}}
				);
				dialog.setNegativeButton(R.string.no, null);
				dialog.show();
			}
	
			else{
				if(isSDCARD){
					new ExtractZipFileTaskInSdcard(zipFile).execute();
				}
				else{
					new ExtractZipFileTaskInLocal().execute();
				}
				
			}
			
		}
		
	}	

	// Unzips the content archive next to the zip file
	private class ExtractZipFileTaskInSdcard extends AsyncTask<String, ZipProgress, String> {
		/**
		 * entryCount is filled in, but progress in this task is measured in bytes.
		 */
		int entryCount = 0;
		ZipProgress zipProgress = new ZipProgress();
		long lastCall = 0;
		TextView progressTextview = null;
		File zipFile ;
		
		public ExtractZipFileTaskInSdcard(File file){
			zipFile = file;
		}
		
		protected String doInBackground(String... params) {
			try {
				createDocumentFileInSdCard(zipFile);
				Log.d("LOG", "Contents File Proc Complete............");
				return "Success";
			} catch (Exception e) {
				e.printStackTrace();
				return "Fail";
			}
		}
		
		/**
		 * Minimum milliseconds between progress publications while bytes are copied; finishing a
		 * file publishes at once.
		 */
		private static final long INTERVAL = 500;
		/**
		 * Looks up the progress text view lazily on the first update and shows the overall
		 * percentage.
		 */
		@Override
		protected void onProgressUpdate(ZipProgress... value) {
			final ZipProgress zip = value[0];
			
			if (progressTextview == null) {
				progressTextview = (TextView) findViewById(R.id.current_progress_text);
			}

			runOnUiThread(new Runnable() {
				public void run() {
					progressTextview.setText(zip.totalPercent + "%");
				}
			});
		}
		
		@Override
		protected void onPostExecute(String result) {
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.progress_layout).setVisibility(View.GONE);
				}
			});

			// Success plays from mContentsPath rather than the files directory; any failure shows
			// a toast and finishes.
			if (result.contentEquals("Success")) {
				startContent(false);
			} else {
				errorMessage();
				return;
				}	
		}
	
	   	/**
	   	 * Two passes over the zip: the first sums the declared uncompressed size of every entry,
	   	 * and the second writes each entry under the zip's own folder while updating totalPercent
	   	 * from bytes written against that sum.
	   	 */
	   	private void createDocumentFileInSdCard(File file) throws Exception {
		
			ZipFile zf = new ZipFile(file);
	   	    ZipEntry ze;  
		   	entryCount = zf.size();
		   	zf.close();
			long totalSize = 0;
			long readSize = 0;
			
			ZipInputStream zipsize = new ZipInputStream(new FileInputStream(file));
			while ((ze = zipsize.getNextEntry()) != null) {
				zipsize.closeEntry();
				totalSize += ze.getSize();
			}
			com.norvilix.common.Log.info("LOG", "totalSize : "+totalSize + " , fileSize : "+file.length());
			zipsize.close();
		
			ZipInputStream zin = new ZipInputStream(new FileInputStream(file)); 
			String parentFolder = file.getParent();
			// Entries are resolved canonically, and any entry that would land outside the zip's
			// folder aborts the whole extraction with an IOException, which doInBackground reports
			// as Fail.
			String parentCanonical = new File(parentFolder).getCanonicalPath() + File.separator;
			while ((ze = zin.getNextEntry()) != null) {
				String filename = ze.getName();
				zipProgress.currentFilename = filename;
				File outFile = new File(parentFolder, filename);
				if (!outFile.getCanonicalPath().startsWith(parentCanonical)) {
					throw new IOException("Entry is outside of the target folder: " + filename);
				}
				if (ze.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// Parent folders are created for nested entries, even when the archive has no
				// separate directory entries.
				if(ze.getName().indexOf("/") != -1) {
					File dir = outFile.getParentFile();
					if (!dir.exists() && !dir.mkdirs()) {
						throw new IOException("Unable to create folder " + dir);
					}
				}
				Log.d("LOG", filename);
	
				FileOutputStream fout = new FileOutputStream(outFile);
				byte[] buffer = new byte[4096];
				
				int c = zin.read(buffer);
				while (c != -1) {
					fout.write(buffer, 0, c);
					readSize += c;
					
					// Multiplying before dividing keeps precision in long arithmetic: 500,000 of
					// 2,000,000 bytes gives 25. A totalSize of zero throws ArithmeticException,
					// which doInBackground turns into Fail.
					int totalPercent = (int) (100 * readSize / totalSize);
					zipProgress.totalPercent = totalPercent;
					this.callPublishProgress(false);
					c = zin.read(buffer);
				}
				zin.closeEntry();
				fout.close();
				
				callPublishProgress(true);
			}
			zin.close();
			
	   	}
	
		/**
		 * Throttles publishProgress to once per INTERVAL during copying; a completed file always
		 * publishes, so its final percentage is shown.
		 */
		private void callPublishProgress(boolean isFileCompleted) {
			long current = System.currentTimeMillis();
			if (isFileCompleted || current > lastCall + INTERVAL) {
				publishProgress(zipProgress);
				lastCall = current;
			}
		}


	}

	// Unzips the bundled asset archive into the app's files directory
	private class ExtractZipFileTaskInLocal extends AsyncTask<String, ZipProgress, String> {
		int entryCount = 0;
		ZipProgress zipProgress = new ZipProgress();
		long lastCall = 0;
		TextView progressTextview = null;
		
		/**
		 * Opens document.zip from assets once, only to tell a missing archive (FileNotFound) apart
		 * from an extraction failure (Fail).
		 */
		protected String doInBackground(String... params) {
		 	try {
		 		ZipInputStream zipFile = new ZipInputStream(getAssets().open(ASSET_FILE));
		 		zipFile.close();
		 	} catch (IOException e) {
		 		e.printStackTrace();
				return "FileNotFound";
		 	}

			try {
				createDocumentFileInLocal();
				return "Success";
			} catch (Exception e) {
				e.printStackTrace();
				return "Fail";
			}
		}
		
		private static final long INTERVAL = 500;
		@Override
		protected void onProgressUpdate(ZipProgress... value) {
			final ZipProgress zip = value[0];
			
			if (progressTextview == null) {
				progressTextview = (TextView) findViewById(R.id.current_progress_text);
			}

			runOnUiThread(new Runnable() {
				public void run() {
					progressTextview.setText(zip.totalPercent + "%");
				}
			});
		}
		
		@Override
		protected void onPostExecute(String result) {
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.progress_layout).setVisibility(View.GONE);
				}
			});

	
			// Success plays from the app files directory, where createDocumentFileInLocal writes.
			if (result.contentEquals("Fail")) {
				errorMessage();
				return;
			} else if (result.contentEquals("FileNotFound")) {
				FileNotFoundErrorMessage();
				return;
			} else {
				startContent(true);
			}	
		}
		
		/**
		 * Single pass over the bundled archive into getFilesDir. Overall progress counts entries
		 * (3 of 12 gives 25%), while currentPercent tracks bytes within the current entry. The
		 * same canonical-path check and parent-folder creation as the storage task apply.
		 */
		private void createDocumentFileInLocal() throws Exception {
			entryCount = getZipEntryCount();
			
			ZipEntry ze;	
				
			ZipInputStream zin = new ZipInputStream(getAssets().open(ASSET_FILE));	
			String filesCanonical = getFilesDir().getCanonicalPath() + File.separator;
			int index = 0;
				
			while ((ze = zin.getNextEntry()) != null) {
				String filename = ze.getName();
				zipProgress.currentFilename = filename;
				
				index++;
				int totalPercent = (int) (100 * index / entryCount);
				zipProgress.currentIndex = index;
				zipProgress.totalPercent = totalPercent;

				File f = new File(getFilesDir(), filename);
				if (!f.getCanonicalPath().startsWith(filesCanonical)) {
					throw new IOException("Entry is outside of the target folder: " + filename);
				}
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				if(ze.getName().indexOf("/") != -1) {
					File dir = f.getParentFile();				
					if (!dir.exists() && !dir.mkdirs()) {
						throw new IOException("Unable to create folder " + dir);
					}
				}
				FileOutputStream fout = new FileOutputStream(f);
				byte[] buffer = new byte[4096];
				int c;
				int currentPercent;
				long entrysize = ze.getSize();
				long readsize = 0;
				c = zin.read(buffer);
				while (c != -1) {
					fout.write(buffer, 0, c);
					readsize += c;
					currentPercent = (int)(100 * readsize / entrysize);
					// currentPercent is recorded, but onProgressUpdate displays only totalPercent.
					zipProgress.currentPercent = currentPercent;
					this.callPublishProgress(false);
					c = zin.read(buffer);
					}
				zin.closeEntry();
				fout.close();
				
				callPublishProgress(true);
				}
			zin.close();
			}
		
		private void callPublishProgress(boolean isFileCompleted) {
			long current = System.currentTimeMillis();
			if (isFileCompleted || current > lastCall + INTERVAL) {
				publishProgress(zipProgress);
				lastCall = current;
			}
		}
		
		// Reads the entry count from the zip's end-of-central-directory record
		private int getZipEntryCount() throws IOException {
			FileInputStream fis = getAssets().openFd(ASSET_FILE).createInputStream();
			int size = fis.available();
			
			// The zip end record is 22 bytes when the archive has no trailing comment, so its
			// 16-bit total entry count starts 12 bytes before the end; the count is right only for
			// comment-free archives. available() is taken as the asset length.
			long result = fis.skip(size - 12);
			if (result != (size - 12)) {
				throw new IOException("file skip fail");
			}
			
			int b;
			b = fis.read();
			if (b == -1) {
				throw new IOException("read fail");
			} else {
				size = b;
			}
			
			b = fis.read();
			if (b == -1) {
				throw new IOException("read fail");
			} else {
				// Little-endian: low byte first, then the high byte shifted by 8; bytes 0x0C, 0x00
				// give 12.
				size = size | (b << 8);
			}
			fis.close();
			
			return size;
		}
	}

	/**
	 * One mutable snapshot per task, updated on the worker thread and passed by reference to every
	 * publishProgress call.
	 */
	private class ZipProgress {
		String currentFilename;
		int currentIndex;
		int currentPercent;
		int totalPercent;
	}



	/**
	 * Serialises every key of the bundle as a tab-indented child element of root, with
	 * bundle.getString as its text, and writes it to xmlConfig.xml in mContentsPath. Any failure
	 * is rethrown unchecked; startContent calls this before loadContent.
	 */
	private void writeXmlConfig(Bundle bundle){

		Set<String> tagList = bundle.keySet();
		XmlSerializer xmlSer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSer.setOutput(writer);
			xmlSer.startTag("", "root");
			xmlSer.text("\n");
			for( String tag:tagList ) {
				xmlSer.text("\t");
				xmlSer.startTag("", tag);
				xmlSer.text(bundle.getString(tag));
				xmlSer.endTag("", tag);
				xmlSer.text("\n");
			}
			xmlSer.endTag("", "root");
			xmlSer.endDocument();

			String xmlPath = mContentsPath + "/xmlConfig.xml";

			File xmlFile = new File(xmlPath);
			FileOutputStream fileos = new FileOutputStream(xmlFile);
			fileos.write(writer.toString().getBytes());
			fileos.close();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a fresh capture through the layout and streams that file to the system wallpaper;
	 * try-with-resources closes the file even when setStream fails, and IO errors are only logged.
	 */
	private void setWallpaper() {
		String captureImagePath = mLayout.screenCapture(true);

		Log.i( "test", "path = " + captureImagePath );

		WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
		try (FileInputStream capture = new FileInputStream(captureImagePath)) {
			wallpaperManager.setStream(capture);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Options are inflated only in test mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if( mIsTestMode ) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);
		}

		return true;
	}

	/**
	 * The options dialog mirrors the layout's current video tracking and antialiasing settings and
	 * applies each checkbox change immediately.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.text:
			Dialog dlg = new Dialog(this);
			dlg.setContentView(R.layout.options_dlg);
			dlg.setTitle("Options");
			dlg.setCancelable(true);

			final CheckBox trackVideos = (CheckBox) dlg.findViewById(R.id.track_videos);
			trackVideos.setChecked(mLayout.isTrackVideos());
			trackVideos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mLayout != null) {
						mLayout.setTrackVideos(trackVideos.isChecked());
					}
				}
			});

			final CheckBox aa = (CheckBox) dlg.findViewById(R.id.antialiasing);
			
			aa.setChecked(mLayout.isAntialiasing());
			aa.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mLayout != null) {
						mLayout.setAntialiasing(aa.isChecked());
					}
				}
			});

			dlg.show();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * While extraction runs, every key is consumed. Otherwise Back first leaves fullscreen video,
	 * or else asks for confirmation before finishing; other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( !isUnzipping ) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				if (mLayout != null) {
					if (VideoManager.isPlayingFullscreenVideo() || MVideoView.isFullScreen) {
						mLayout.stopVideo();
						mLayout.stopVideo();
					}

					else {
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setTitle(R.string.notification);
						dialog.setMessage(R.string.really_quit);
						dialog.setPositiveButton(R.string.yes, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Player4UxActivity.this.finish();
							}
						});
						dialog.setNegativeButton(R.string.no, null);
						dialog.show();
					}
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(R.string.notification);
					dialog.setMessage(R.string.really_quit);
					dialog.setPositiveButton(R.string.yes, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Player4UxActivity.this.finish();
						}
					});
					dialog.setNegativeButton(R.string.no, null);
					dialog.show();
				}

				return true;
			}

			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}

	/**
	 * Resets isUnzipping and picks the document folder (the files directory for the bundled asset,
	 * otherwise mContentsPath). It checks that document.st exists, writes the optional XML config,
	 * loads the document through CoreLib and passes its ContentInfo to repositionContent. Each
	 * failure shows a dialog or toast and finishes the activity.
	 */
	public void startContent(boolean isLocalFilePlaying) {
		isUnzipping = false;
		mIsLocalFilePlaying = isLocalFilePlaying;
		String writeDir = (isLocalFilePlaying) ? getFilesDir().getAbsolutePath() : mContentsPath;

		/* error check begin */

		String filePath = writeDir + "/" + DOC_FILE;

		File file = new File(filePath);
		if (!file.exists()) {
			String message = getString(R.string.file_not_found) + "( " + filePath + " )";
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(message);
			dialog.setPositiveButton(R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Player4UxActivity.this.finish();
				}
			});
			dialog.show();
			return;
		}

		/* error check end */

		if (getIntent().hasExtra(EXTRA_XML_CONFIG)) {
			writeXmlConfig(getIntent().getBundleExtra(EXTRA_XML_CONFIG));
		}

		// Needs CoreLib.init from onCreate; returns an error string, with NO_ERROR meaning
		// success.
		String errStr = CoreLib.loadContent(filePath, 0, 0);

		/* error check begin */

		if (errStr.contentEquals("Could not open file: Object version mismatch")) {
			String message = getString(R.string.object_version_mismatch);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(message);
			dialog.setPositiveButton(R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Player4UxActivity.this.finish();
				}
			});
			dialog.show();
			return;
		}

		if (!errStr.contentEquals("NO_ERROR")) {
			Toast.makeText(Player4UxActivity.this, errStr, 3000).show();
			finish();
			return;
		}

		/* error check end */

		CoreLib.readTextFeatures(writeDir);
		// Text features are read from the same folder before the content info is fetched into a
		// fresh ContentInfo.
		final ContentInfo contentInfo = new ContentInfo();
		CoreLib.getContentInfo(contentInfo);
		// Posted to the UI thread because repositionContent touches views and the requested
		// orientation.
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				repositionContent(contentInfo);
			}
		});
	}

	/**
	 * Main loop state: the callback reposts itself through mMainLoopHandler while mRunMainLoop is
	 * true, so clearing the flag ends the loop after at most one more run.
	 */
	boolean mRunMainLoop = true;
	Handler mMainLoopHandler = new Handler();
	HandlerCallback mMainLoopCallback = new HandlerCallback();

	class HandlerCallback implements Runnable {
		public void run() {
			if (mRunMainLoop) {
				mMainLoopHandler.post(this);
			}

			// Each tick either redraws the layout when its objects changed or advances it with
			// update.
			if (mLayout != null) {
				if (mLayout.appObjectsChanged()) {
					mLayout.invalidate();
				}
				else {
					mLayout.update();
				}
			}
		}
	};
	

	@Override
	protected void onPause() {
		super.onPause();

		if (mLayout != null) {
			mLayout.onPause();
		}

		// Stops the main loop; onResume restarts it by posting the callback again.
		mRunMainLoop = false;
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mLayout != null) {
			mLayout.onResume();
		}

		mRunMainLoop = true;
		mMainLoopHandler.post(mMainLoopCallback);
		
	}

	@Override
	protected void onDestroy() {
		// The download manager is resumed before teardown; CoreLib.uninit comes last, after the
		// layout is destroyed.
		CoronaDownloadManager.getInstance().resume();
		
		super.onDestroy();

		if (mLayout != null) {
			mLayout.onDestroy();
		}

		CoreLib.uninit();
	}

	/**
	 * Returns true once per upgrade. It compares the installed versionCode with the one stored in
	 * this activity's preferences (default 1) and stores the newer one. For example, stored 3 and
	 * installed 4 gives true and stores 4, and the next launch gives false; a first install with
	 * versionCode 1 gives false.
	 */
	private boolean isVersionUpdated(){
		boolean ret;
		
		PackageManager pm = getPackageManager();
		int currentVer;
		try {
			currentVer = pm.getPackageInfo(getPackageName(), 0).versionCode;
		
			Log.e("test", "ver = " + currentVer);
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		int previousVer = getPreferences(Activity.MODE_PRIVATE).getInt("versionCode", 1);
		Log.e("test", "pref versionCode = " + previousVer);
		
		if (previousVer < currentVer) {
		    Log.e("test", "update");
		    ret = true;
		    SharedPreferences.Editor editor = getPreferences(Activity.MODE_PRIVATE).edit();
		    editor.putInt("versionCode", currentVer);
		    editor.commit();
		}
		else{
			ret = false;
		}    
		
		return ret;
	}
	

	/**
	 * Shared failure exit for the extraction tasks: shows a toast, then finishes.
	 */
	private void errorMessage(){
		Toast.makeText(Player4UxActivity.this, R.string.contents_construct_error, 3000).show();
		finish();
	}

	private void FileNotFoundErrorMessage(){
		Toast.makeText(Player4UxActivity.this, R.string.contents_not_found_error, 3000).show();
		finish();
	}
}
