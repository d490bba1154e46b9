/*
 * Runs at launch before the Unity activity: it checks that external storage is mounted, the
 * network type and the screen size, then asks a server whether a different build of this app
 * exists and, if so, gets update.apk installed. Control moves through two Handlers: dialogHandler
 * turns a message's what into a managed dialog built by onCreateDialog, and checkScreenHandler
 * measures the screen and starts UpdateSelfTask. The task returns TRUE to install, FALSE to go on
 * or report a background download, and null on error; the foreground download instead reports
 * through the ProgressCallBack methods. The installSelfApk flag links launching the system
 * installer to onResume, which then opens UnityActivity.
 */
package com.u3u2.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.u3u2.main.util.HttpHelp;
import com.u3u2.main.util.MultiDownLoadManager;
import com.u3u2.main.util.ProgressCallBack;
import com.u3u2.main.util.ResourceIdManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends Activity {
	public static final String LOGTAG = "VerifyActivity";
	public static final String SHARE_NAME = "version_share";
	
    /**
     * Dialog ids sent as a Message's what through dialogHandler and received by onCreateDialog,
     * which builds the matching AlertDialog.
     */
    public static final int DIALOG_NET_ERROR = 1;
    public static final int DIALOG_SDCARD_ERROR = 2;
    public static final int DIALOG_3G_HINT = 3;
    public static final int DIALOG_SCREEN_MIN = 4;
    public static final int DIALOG_DOWNLOAD_ERROR = 5;
    public static final int DIALOG_RUNTIME_ERROR = 6;
    public static final int DIALOG_NOT_ENOUGH_SPACE = 7;
    public static final int DIALOG_DOWNLOADING_BACK = 8;
    
    /**
     * Milliseconds that sendEmptyMessageDelayed waits before a dialog is shown.
     */
    public static final int DELAY_TIME = 500;	//延迟显示DIALOG
    
    //UI组件
    TextView loadingTextView;
    TextView speedTextView;
    /**
     * Visibility applied to loadingLayout when UpdateSelfTask starts; it is static and not final,
     * so it holds for every instance.
     */
    public static int DISPLAY_LOADING_BAR = View.VISIBLE;
    private ProgressBar loadProgressBar;
    private LinearLayout loadingLayout;
    
    /**
     * Marks the unused slot in a progress pair: onProgressUpdate skips any slot equal to -1.0, so
     * updateProgress and updateSpeed can each publish one value.
     */
    public static final float NULL_ARG = -1.0f;
    public static final float FULL_ARG = 100.0f;
    
    //参数
    public static final int DOWNLOAD_PROCESS_XML = 0;
    public static final int DOWNLOAD_ZIP_XML = 1;
    
    /**
     * Set once the system installer has been launched for update.apk; onResume reads it to move on
     * when the user comes back.
     */
    private boolean installSelfApk = false;
    
    SharedPreferences sharedPreferences;
    MultiDownLoadManager multiDownloadMgr;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiDownloadMgr = new MultiDownLoadManager();
        
        // Resource ids are looked up by name through ResourceIdManager, so it has to be set up
        // with this package's R class before any getId call below.
        ResourceIdManager.getInstance().init(getPackageName() + ".R");
        // Base directory on external storage where update.apk is read and written by the whole
        // update flow.
        AppEntryConst.FILE_PATH = Environment.getExternalStorageDirectory()+"/"+"u3u2"+"/";
        Log.d(LOGTAG, "FILE_PATH = " + AppEntryConst.FILE_PATH);
        
        //初始化UI组件
        setContentView(ResourceIdManager.getInstance().getId("layout.verify_activity"));
        loadingTextView = (TextView)findViewById(ResourceIdManager.getInstance().getId("id.hint"));
        speedTextView = (TextView)findViewById(ResourceIdManager.getInstance().getId("id.speed_hint"));
        loadProgressBar = (ProgressBar)findViewById(ResourceIdManager.getInstance().getId("id.loadProgressbar"));
        loadingLayout = (LinearLayout)findViewById(ResourceIdManager.getInstance().getId("id.loadinglayout"));
        
        // Storage that is not mounted for reading and writing stops the flow here. Only a mounted
        // card goes on to the network check.
        sharedPreferences = getSharedPreferences(SHARE_NAME, MODE_PRIVATE);
        if(noSDCard()){
            Log.d(LOGTAG, "此设备没有安装存储卡");
            dialogHandler.sendEmptyMessageDelayed(DIALOG_SDCARD_ERROR, DELAY_TIME);
        }else{
            Log.d(LOGTAG, "存储卡已安装可以正常使用");
            // Only wifi goes straight to the screen check; mobile data first asks the user through
            // the 3G hint dialog, and no connection ends in the network error dialog.
            int state = HttpHelp.getInstance(getApplicationContext()).checkNetState();
            switch(state){
            case HttpHelp.NET_NONE:
	            Log.d(LOGTAG, "用户手机没有联网");
	            dialogHandler.sendEmptyMessageDelayed(DIALOG_NET_ERROR, DELAY_TIME);
	            break;
            case HttpHelp.NET_MOBILE:
            	Log.d(LOGTAG, "用户使用手机流量联网");
	            dialogHandler.sendEmptyMessageDelayed(DIALOG_3G_HINT, DELAY_TIME);
            	break;
            case HttpHelp.NET_WIFI:
            	Log.d(LOGTAG, "用户使用WIIF联网");
            	checkScreenHandler.sendEmptyMessage(0);
            	break;
            }
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before navigating so the Unity activity is started only once, on the
		// first resume after the installer was shown.
		if(installSelfApk){
			installSelfApk = false;
			Log.d(LOGTAG, "onResume begin mainActivity");
			goToU3DActvity();
		}
	}
	
	//是否没有SD卡
	public boolean noSDCard(){
		// Any state other than mounted counts as no card, including a card mounted read-only.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}
	
	private void goToU3DActvity() {
		// finish() closes this screen so going back from the Unity activity does not come back
		// here.
		Intent intent = new Intent();
		intent.setClass(this, UnityActivity.class);
		this.startActivity(intent);
		this.finish();
	}
	
	Handler dialogHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		// showDialog creates each id's dialog once through onCreateDialog and shows that
    		// instance again for later requests with the same id.
    		showDialog(msg.what);
    		super.handleMessage(msg);
    	};
    };
    
    Handler checkScreenHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			{
			  // The default display's size comes first; it can leave out system decorations, so it
			  // only stays in use if the reflective lookup below fails.
			  Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			  AppEntryConst.SCENE_WIDTH_PIXELS = display.getWidth();
			  AppEntryConst.SCENE_HEIGHT_PIXELS = display.getHeight();
			}
			//通过反射获取屏幕真实尺寸
			try {
			    Display display = getWindowManager().getDefaultDisplay();
			    // getRealHeight and getRealWidth are fetched by reflection; where they are missing
			    // the exception is only logged and the sizes read above are kept.
			    Class<?> c = Class.forName("android.view.Display");
			    Method mHgt = c.getMethod("getRealHeight");
			    Method mWdt = c.getMethod("getRealWidth");
			    AppEntryConst.SCENE_HEIGHT_PIXELS = (Integer) mHgt.invoke(display);
			    AppEntryConst.SCENE_WIDTH_PIXELS = (Integer) mWdt.invoke(display);
			} catch (Exception e) {
			    Log.e(LOGTAG, e.toString());
			}
			Log.d(LOGTAG, "width = "+AppEntryConst.SCENE_WIDTH_PIXELS +";height = "+AppEntryConst.SCENE_HEIGHT_PIXELS);
			
			//判断手机分辨率是否满足要求:480*800
			if(AppEntryConst.SCENE_WIDTH_PIXELS>=480 && AppEntryConst.SCENE_HEIGHT_PIXELS>=800){
				new UpdateSelfTask().execute();
			}else{
				dialogHandler.sendEmptyMessageDelayed(DIALOG_SCREEN_MIN, DELAY_TIME);
				Log.d(LOGTAG, "屏幕尺寸不满足最低需求");
			}
		}
    };
    
    /**
     * Checks for and fetches a new build of this app off the main thread. Progress is published as
     * a pair (percentage, speed) and the Boolean result has three meanings: TRUE to install
     * update.apk, FALSE to continue or report a background download, null on failure.
     */
    class UpdateSelfTask extends AsyncTask<Void, Float, Boolean>  implements ProgressCallBack {
    	String checkVersion;
    	String updateSelf;
    	String speedHint;
    	/**
    	 * Set on the foreground download path, where the outcome arrives through downFinished
    	 * rather than onPostExecute.
    	 */
    	boolean skipPostExcute;
    	/**
    	 * Set when the download runs in UpdateService, so onPostExecute tells the user instead of
    	 * opening the Unity activity.
    	 */
    	boolean isDownloadingBack;
    	
    	float speed;
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Strings are loaded here on the main thread; updateSelf and speedHint are format
    		// patterns filled in by onProgressUpdate.
    		checkVersion = getString(ResourceIdManager.getInstance().getId("string.check_self_version"));
    		updateSelf = getString(ResourceIdManager.getInstance().getId("string.update_self_msg"));
    		speedHint = getString(ResourceIdManager.getInstance().getId("string.loading_speed"));
            loadingTextView.setText(checkVersion);
            loadingLayout.setVisibility(DISPLAY_LOADING_BAR);
            loadProgressBar.setProgress(0);
    	}
    	@Override
    	protected void onProgressUpdate(Float... values) {
    		super.onProgressUpdate(values);
    		
    		// A progress of 42.5 becomes the text "42.5" in the message, while the bar gets
    		// intValue() and shows 42.
    		if(values[0] != NULL_ARG) {
        		loadingTextView.setText(String.format(updateSelf,values[0]+""));
        		loadProgressBar.setProgress(values[0].intValue());
        	}
    		if(values[1] != NULL_ARG) {
        		speedTextView.setText(String.format(speedHint,values[1]+""));
    		}
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		PackageManager pm = getPackageManager();   
            PackageInfo packInfo = null;  
            PackageInfo packInfoSdcard = null;  
    		int localVersion = 0;
    		int sdCardAPKVersion = 0;
    		int serverApkVerion = 0;
    		String url = "";
    		try {
				// The installed versionCode is what the server's version is compared against in
				// getRrgDevVerInfo.
				packInfo = pm.getPackageInfo(getPackageName(), 0);
				localVersion = packInfo.versionCode;
				Log.i(LOGTAG, "获得rrgdev的版本信息,当前版本信息"+localVersion);
				// Null means no update: the local versionCode equals the server's. The task then
				// returns FALSE and the app goes straight to the Unity activity. A failed lookup
				// throws, which the outer catch shows as the network error.
				RrgDevVerInfo rrgDevVerInfo = getRrgDevVerInfo(localVersion);
				if (null == rrgDevVerInfo) {
					return false;
				} else {
					serverApkVerion = Integer.parseInt(rrgDevVerInfo.getVersion());
					url=rrgDevVerInfo.getUrl();
				}
				
				//检查存储卡上已有的自身apk
				File apkFile = new File(AppEntryConst.FILE_PATH+"update.apk");
				// A leftover update.apk that has the same package name, matching signatures and
				// the server's version is installed without downloading again.
				if(apkFile.exists()){
					Log.d(LOGTAG, "存储卡存在update.apk文件");
					
					packInfoSdcard = pm.getPackageArchiveInfo(AppEntryConst.FILE_PATH+"update.apk", PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
					if(packInfoSdcard != null && isSignedAsSelf(packInfoSdcard)){
						sdCardAPKVersion = packInfoSdcard.versionCode;
						Log.d(LOGTAG, "存储卡上update.apk程序文件完整可以安装");
						//存储卡上的版本号和服务器的版本号一致，则安装此apk
						if(sdCardAPKVersion == serverApkVerion){
							Log.d(LOGTAG, "存储卡上update.apk版本号与服务器版本号一致");
							return true;
						}else{
							Log.d(LOGTAG, "存储卡上update.apk版本号与服务器版本号不一致");
							//删除无用apk
							apkFile.delete();
							Log.d(LOGTAG, "删除update.apk");
						}
					}else{
						Log.d(LOGTAG, "存储卡上update.apk程序文件不完整不能够安装");
					}
				}else{
					Log.d(LOGTAG, "存储卡没有update.apk文件");
				}
				
		        // If UpdateService is already running, no second download is started; FALSE with
		        // isDownloadingBack makes onPostExecute show the downloading-back dialog.
		        if(isUpdateServiceRunning()){
		            Log.d(LOGTAG, "有正在更新的服务，不启动服务更新");
		            isDownloadingBack = true;
		            return false;
		        }else{
		            Log.d(LOGTAG, "没有正在更新的服务，启动服务更新");
		            
    		        // HttpHelp decides from the URL whether the download runs on this screen or in
    		        // UpdateService, which gets the URL and target path as extras.
    		        if(!HttpHelp.getInstance(getApplicationContext()).isDownLoadForgound(url)){//使用后台服务下载
                        Log.d(LOGTAG, "自身安装包超过大小限制开始启动后台服务进行静默下载");
                        Intent updateIntent = new Intent();
                        updateIntent.putExtra("down_url", url);
                        updateIntent.putExtra("target_file_name", apkFile.getAbsolutePath());
                        updateIntent.setClass(VerifyActivity.this, UpdateService.class);
                        // Any running instance is stopped first, then the service is started with
                        // this request's extras.
                        stopService(updateIntent);
                        startService(updateIntent);
                          
                        isDownloadingBack = true;
                        return false;
                    }else{//启动当前页面进行下载
                        Log.d(LOGTAG, "自身安装没有超过大小限制在主线程中现在应用");
                        // This task is passed as the ProgressCallBack, so progress, speed and the
                        // final state come back through updateProgress, updateSpeed and
                        // downFinished.
                        int result = multiDownloadMgr.downFile(url, apkFile.getAbsolutePath(), this);
                        skipPostExcute = true;
                        // A result of 1 means there is not enough space; another non-zero result
                        // means no download started. The handler is used so the dialog is shown
                        // on the main thread.
                        if(result == MultiDownLoadManager.ERROR_SDCARD_NO_SPACE){
                        	dialogHandler.sendEmptyMessage(DIALOG_NOT_ENOUGH_SPACE);
                        }else if(result != MultiDownLoadManager.DOWN_LOAD_ERROR){
                        	dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
                        }
                        return true;
                    }
                }
    		} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a non-numeric version from the server, makes the result
				// null, which onPostExecute turns into the network error dialog.
				return null;
			}
    	}
    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		if(skipPostExcute){//不执行onPostExecute的操作
    			return;
    		}
    		speedTextView.setText("");
    		//出错时弹出网络错误对话框
    		if (result == null) {
    			dialogHandler.sendEmptyMessageDelayed(DIALOG_NET_ERROR, DELAY_TIME);
    			return;
    		}
    		
    		if (result) {
    			File apkFile = new File(AppEntryConst.FILE_PATH+"update.apk"); 
				// The file is checked again before installing: it must exist, parse as an archive
				// and pass isSignedAsSelf.
				if(isApkCanRun(apkFile.getAbsolutePath())) {
					Log.d(LOGTAG, "has the runtime apk in sdcard");
                     
					//启动安装程序
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// ACTION_VIEW with the package-archive MIME type opens the system installer
					// for the file.
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					startActivity(intent);
					// When the user returns from the installer, onResume sees this flag and opens
					// the Unity activity.
					installSelfApk = true;
				}
    		} else {
    			//是否已在后台下载更新程序
    			if(isDownloadingBack){
    				dialogHandler.sendEmptyMessage(DIALOG_DOWNLOADING_BACK);
    			}else{
	    			Log.d(LOGTAG, "not need update apk begin mainActivity");
	    			goToU3DActvity();
    			}
    		}
    	}
		@Override
		public void updateProgress(float progress) {
			// Only the percentage slot carries a value; the speed slot holds NULL_ARG so the speed
			// text is left as is.
			publishProgress(progress, NULL_ARG);
		}
		@Override
		public void updateSpeed(float deltaCount) {
			publishProgress(NULL_ARG, deltaCount);
		}
		/**
		 * @param state 1:下载成功;0：下载失败;
		 */
		@Override
		public void downFinished(int state) {
			// Success runs the same checks and installer launch as onPostExecute; an error shows
			// the network dialog; any other state is ignored.
			switch(state){
			case MultiDownLoadManager.DOWN_LOAD_SUCCESS:
				Log.d(LOGTAG, "update.apk下载成功");
				File apkFile = new File(AppEntryConst.FILE_PATH + "update.apk");
				boolean result = isApkCanRun(apkFile.getAbsolutePath());
				if(result){
					Log.d(LOGTAG, "下载的update.apk存在并可以安装");
					//启动安装程序
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					startActivity(intent);
					installSelfApk = true;
				}
				break;
			case MultiDownLoadManager.DOWN_LOAD_ERROR:
				Log.d(LOGTAG, "update.apk下载失败");
				dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
				break;
		}
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Every string is resolved by name for each call, and each dialog below is non-cancelable
    	// so the user must press one of its buttons.
    	String noSdCardHint = getString(ResourceIdManager.getInstance().getId("string.no_sdcard_hint"));
    	String confirmMsg = getString(ResourceIdManager.getInstance().getId("string.confirm_msg"));
    	String network_error_hint = getString(ResourceIdManager.getInstance().getId("string.network_error_hint"));
    	String network_3g_hint = getString(ResourceIdManager.getInstance().getId("string.network_3g_hint"));
    	String continue_download = getString(ResourceIdManager.getInstance().getId("string.continue_download"));
    	String change_network = getString(ResourceIdManager.getInstance().getId("string.change_network"));
    	String screenHint = getString(ResourceIdManager.getInstance().getId("string.screen_hint"));
    	String continueBtn = getString(ResourceIdManager.getInstance().getId("string.continue_btn"));
    	String spaceNotEnough = getString(ResourceIdManager.getInstance().getId("string.sdcard_not_enough_space"));
    	String downloadingBack = getString(ResourceIdManager.getInstance().getId("string.downloading_back"));
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_NET_ERROR:
        	builder.setMessage(network_error_hint)
                   .setCancelable(false)
                   .setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   VerifyActivity.this.finish();
                       }
                   });
            break;
        case DIALOG_SDCARD_ERROR:
        	builder.setMessage(noSdCardHint)
        		   .setCancelable(false)
                   .setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   VerifyActivity.this.finish(); 
                       }
                   });
            break;
        // Mobile data: continue runs the screen check and then the update task, while the other
        // button skips the update and opens the Unity activity directly.
        case DIALOG_3G_HINT:
            builder.setMessage(network_3g_hint)
                   .setCancelable(false)
                   .setPositiveButton(continue_download, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   checkScreenHandler.sendEmptyMessage(0);
                       }
                   })
                   .setNegativeButton(change_network, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   Log.d(LOGTAG, "user use 3G, no check goto mainActivity directly");
				           goToU3DActvity();
                       }
                   });
            break;
        case DIALOG_SCREEN_MIN:
        	builder.setMessage(screenHint)
        		   .setCancelable(false)
        		   .setPositiveButton(continueBtn, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   // Lets a device under the minimum screen size still go on to the update
                    	   // check.
                    	   new UpdateSelfTask().execute();
                       }
                   });
        	break;
        case DIALOG_NOT_ENOUGH_SPACE:
        	builder.setMessage(spaceNotEnough)
 		   		   .setCancelable(false)
 		   		   .setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {
 		   			   public void onClick(DialogInterface dialog, int id) {
 		   				   VerifyActivity.this.finish();
 		   				   Log.d(LOGTAG, "DIALOG_NOT_ENOUGH_SPACE finish the app");
 		   			   }
 		   		   });
        	break;
        case DIALOG_DOWNLOADING_BACK:
        	builder.setMessage(downloadingBack)
	   		   .setCancelable(false)
	   		   .setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {
	   			   public void onClick(DialogInterface dialog, int id) {
	   				   VerifyActivity.this.finish();
	   				   Log.d(LOGTAG, "DIALOG_DOWNLOADING_BACK finish the app");
	   			   }
	   		   });
        	break;
        // Ids without a case go to the base Activity implementation.
        default: {
        	Log.d(LOGTAG, "super.onCreateDialog(id)=" + id); 
        	return super.onCreateDialog(id);
        }
        }
        return builder.create();
    }
    
    //有效性校验 
    public boolean isApkCanRun(String path) {
    	// A missing file returns false before the archive is parsed.
    	File file = new File(path);
    	if (!file.exists()) {
    		return false;
    	}
    	// GET_SIGNATURES is requested so isSignedAsSelf has the archive's signatures; a file that
    	// cannot be parsed gives null and false.
    	PackageInfo pkgInfo = getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);  
    	if (pkgInfo == null) {
    		return false;
    	}
    	return isSignedAsSelf(pkgInfo);
    }
    
    //安装包需与当前应用包名及签名一致
    private boolean isSignedAsSelf(PackageInfo archiveInfo) {
    	// The archive must declare this app's own package name and carry at least one signature.
    	if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0
    			|| !getPackageName().equals(archiveInfo.packageName)) {
    		return false;
    	}
    	try {
    		PackageInfo self = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    		// Arrays.equals compares the signature arrays element by element and in order, so one
    		// differing or extra signature makes the result false.
    		return self.signatures != null && Arrays.equals(self.signatures, archiveInfo.signatures);
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }
    
    //判断当前服务是否运行  
    private boolean isUpdateServiceRunning() {
        try {
        	ActivityManager am = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);
        	// Integer.MAX_VALUE asks for every running service; a match is found by comparing
        	// class names with UpdateService.
        	List<ActivityManager.RunningServiceInfo> svList = am.getRunningServices(Integer.MAX_VALUE);
        	if (!(svList.size() > 0)) {
        		return false;
        	}
        	for (int i = 0; i < svList.size(); i++) {
        		if (UpdateService.class.getName().equals(svList.get(i).service.getClassName())) {
        			return true;
        		}
        	}
        } catch (Exception e) {
        	// Any failure while querying is logged and counts as no running service.
        	Log.d(LOGTAG, e.getMessage());
        }
        return false;
    }
    
    /**
     * Fetches the latest version record from the server named by the rrgdev_check_url string
     * resource. It returns null when the server's versionCode equals currentVersion, and otherwise
     * an RrgDevVerInfo with its name, code and download URL. Only equality counts as current, so a
     * server code of 11 against a local 12 still yields an update. HTTP and JSON failures are
     * rethrown as IllegalStateException.
     */
    public RrgDevVerInfo getRrgDevVerInfo(int currentVersion) {
    	RrgDevVerInfo rrgDevVerInfo = null;
    	int urlId = ResourceIdManager.getInstance().getId("string.rrgdev_check_url");
		try {
			// An empty String array is passed as the request's arguments, with the URL given by
			// resource id.
			JSONObject job = HttpHelp.getInstance(getApplicationContext()).commonGetUrlRequest(urlId, new String[0]);
			
		    JSONObject versionInfoObj = job.getJSONObject("latestVersionInfo");
		    if (null == versionInfoObj) {
		    	Log.d(LOGTAG, "服务器数据不存在最新版本信息");
		    	return rrgDevVerInfo;
		    }
		    
			String versionName = versionInfoObj.getString("versionName");
			String versionCode = versionInfoObj.getString("versionCode");
			String downloadUrl = versionInfoObj.getString("downloadUrl");
			
			if ((null == versionCode) || (null == downloadUrl)) {
				Log.d(LOGTAG, "服务器数据不存在版本号或者链接数据，数据无效");
				return rrgDevVerInfo;
			}
			// A versionCode that is not an integer throws NumberFormatException here; it is not
			// caught in this method, so doInBackground turns it into a null result.
			int serverVersion = Integer.parseInt(versionCode);
			if(currentVersion == serverVersion) {
		    	Log.d(LOGTAG, "本地是最新版本，不需更新");
		    	return rrgDevVerInfo;
		    }
		    Log.d(LOGTAG, "本地不是最新版本，需要更新！" + "本地是版本:" + currentVersion + ";" + "服务器版本:" + serverVersion);
		    rrgDevVerInfo = new RrgDevVerInfo();
		    rrgDevVerInfo.setVersionName(versionName);
		    rrgDevVerInfo.setVersion(versionCode);
		    rrgDevVerInfo.setUrl(downloadUrl);
		} catch (HttpHelp.KukaException | JSONException e) {
			// no answer, or none that can be read
			throw new IllegalStateException(e);
		}
	    return rrgDevVerInfo;
    }
    
    /**
     * Holds the server's version name, version code as a string and download URL; doInBackground
     * parses the code again to compare it with a leftover update.apk.
     */
    class RrgDevVerInfo {
		public String getVersionName() {
			return versionName;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
		private String versionName;
		
		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
		private String version;
		
		private String url;
		
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
    	RrgDevVerInfo() {
    	}
    	
    }
}
