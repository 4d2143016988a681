/*
 * Runs the Unity game activity and bridges Java services to Unity through UnitySendMessage
 * callbacks: device identification, toasts and a progress dialog, an in-game web view for payment
 * pages, update checks and the DangBei payment activity. onCreate stacks two centered overlay
 * layouts over the Unity view and stores the activity in m_instance, which the UI-thread runnables
 * and the static accessor use. openWebview and removeWebView share the sCaptureTouch flag, which
 * also makes the overlay swallow touches while a page is shown. Payment results from the web view
 * and from onActivityResult both go to Unity through callbackToU3dPayCenter, and update outcomes
 * arrive through the UpdateInterface callbacks.
 */
package com.telrira.Texas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.dataeye.DCAgent;
import com.loopj.android.http.RequestParams;
import com.telrira.utils.UpdateInterface;
import com.telrira.utils.Updater;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;

public class Texas extends com.unity3d.player.UnityPlayerActivity implements UpdateInterface 
{
	final static String SDKLoginCBGOName = "__LoginManager__";
	final static String SDKLoginCBFuncName = "onJavaCallback";
	final static String SDKLoginCBFuncSplit = "``";
    /**
     * Set at the end of onCreate; null until then.
     */
    static public Texas m_instance;
    public static String TAG = "Texas";    
    WebView m_webView;
    ImageView m_imageView;
    FrameLayout m_webLayout;
    FrameLayout m_bgLayout;
    /**
     * True from the moment openWebview is accepted until removeWebView's UI runnable clears it; it
     * guards against opening twice and decides whether the overlay consumes touches.
     */
    Boolean sCaptureTouch = false;
    /**
     * Only touched on the UI thread; non-null exactly while a progress dialog is showing.
     */
    ProgressDialog pDialog = null;
    /**
     * Resolved lazily on the first charge and reused afterwards.
     */
    String mDangbeiChannel = null;
    
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
    {
	    // requestWindowFeature has to run before any content is added, so it precedes
	    // super.onCreate and both addContentView calls.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        OpenUDID_manager.sync(this);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        // Scale factor relative to a 720-pixel-high layout, e.g. a 1080-pixel-high display gives
        // 1.5.
        float rate = display.getHeight() / 720.0f;
        int width_web  = display.getWidth(); 
        int height_web = display.getHeight();
         
        m_webLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lytp = new FrameLayout.LayoutParams(width_web, height_web);
        lytp.gravity = Gravity.CENTER;
        addContentView(m_webLayout, lytp);
        
        // The background frame is 868x492 at 720 pixels high and scales with the display height,
        // e.g. 1302x738 at rate 1.5.
        int width_bg = (int)(rate * 868);
        int height_bg = (int)(rate * 492);
        m_bgLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lytpBg = new FrameLayout.LayoutParams(width_bg, height_bg);
        lytpBg.gravity = Gravity.CENTER;
        addContentView(m_bgLayout, lytpBg);        
        
        // swallow touches while a web view is open
        m_webLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return sCaptureTouch;
			}
        });
        m_instance = this;
        
        Log.i(TAG, "Texas version:" + getVersion());
        DCAgent.setReportMode(2);
        DCAgent.setDebugMode(true);
        DCAgent.setVersion(getVersion());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DCAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DCAgent.onKillProcessOrExit(); //dcagent destory
    }
    
    public void doExit()
    {
    	Log.e(TAG, "doExit ...");
    	// Reports the exit before the process is killed, since nothing runs after killProcess
    	// succeeds; System.exit follows in case it returns.
    	DCAgent.onKillProcessOrExit(); //dcagent destory
    	try{
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}catch(Exception e)
    	{
    	}
    	System.exit(0);
    }
	
	
    public String getMac()
    {
    	WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wifi.getConnectionInfo();
    	return info.getMacAddress();
    }
    
    /**
     * Returns the cached ID when one exists; otherwise builds "mac|serial" or, if
     * checkIsValidDevice rejects them, "udid|" plus the OpenUDID, and caches the result so later
     * calls return the same value.
     */
    public String getDeviceID()
    {
    	String deviceid = getDeviceIDForCache();
    	if(deviceid == null)
        {
	    	@SuppressWarnings("deprecation")
			String udid = OpenUDID_manager.getOpenUDID();    	
	    	String mac = getMac();
	    	String serial = Build.SERIAL;
	    	// Concatenation writes a null MAC or serial as the text "null", but checkIsValidDevice
	    	// then treats that MAC as empty and the UDID form is used unless the serial passes.
	    	deviceid = mac + "|" + serial;
	    	if(checkIsValidDevice(mac,serial) == false)
	    	{
	    		deviceid = "udid|" + udid;
	    	}
	    	setDeviceIDForCache(deviceid);
        }
    	return deviceid;
    }
    String getDeviceIDForCache()
    {
    	SharedPreferences settings = getSharedPreferences("TexasDataOnJava", Context.MODE_PRIVATE);
		String res = settings.getString("LocalDeviceID", null);
		// An empty stored value counts as missing, so the ID gets rebuilt.
		if(res == null)
			return null;
		if(res.equals(""))
			return null;
		
		Log.i(TAG,"get DeviceIDForCache:" + res);
		return res;
    }
    void setDeviceIDForCache(String devid)
    {
    	SharedPreferences settings = getSharedPreferences("TexasDataOnJava", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("LocalDeviceID", devid);
    	// commit writes synchronously and reports success; the result is only logged, and
    	// getDeviceID returns the ID either way.
    	if(editor.commit())
    	{
    		Log.i(TAG, "setDeviceIDForCache:" + devid + " and success!");
    	}else
    	{
    		Log.i(TAG, "setDeviceIDForCache:" + devid + " but error!");
    	}
    }
    
    /**
     * Returns true for any 17-character MAC, e.g. "AA:BB:CC:DD:EE:FF". Otherwise the serial
     * decides: it is rejected if it contains "unknown" in any case or is shorter than 17
     * characters, e.g. a 16-character serial gives false.
     */
    Boolean checkIsValidDevice(String mac, String serial)
    {
    	if(mac == null) mac = "";
    	if(serial == null) serial = "";
    	// These two fixed MAC values are treated the same as no MAC at all.
    	mac = (mac.compareTo("00:00:00:00:00:00") == 0 || mac.compareTo("02:00:00:00:00:00") == 0) ? "" : mac;
    	
    	if(mac.length() == 17) return true;
    	
		Locale loc = Locale.getDefault();
		if(serial.toLowerCase(loc).indexOf("unknown") != -1) return false;
		if(serial.length() < 17) return false;
    	return true;
    }
    
    private static String readLine(String filename) throws IOException { 
        // The reader is closed in the finally block even when readLine throws.
        BufferedReader reader = new BufferedReader(new FileReader(filename), 256); 
        try { 
                return reader.readLine(); 
        } finally { 
                reader.close(); 
        } 
    } 
    /**
     * Tries eth0 through eth3 in order and returns the first line that reads without an
     * IOException; returns null if none can be read, or if the first readable file is empty.
     */
    public String getEthMac() { 
        String sysclassnetethMacStr = null; 
        for (int i = 0; i < 4; i++) { 
                String netMacAddressPath = String.format("/sys/class/net/eth%d/address", i); 
                try { 
                    sysclassnetethMacStr = readLine(netMacAddressPath); 
                } catch (java.io.IOException e) { 
                    Log.e("cocos2d-x debug info", "IO Exception when getting ethernet mac address for Device Info screen " + netMacAddressPath, e); 
                    continue; 
                } 
                break;                        
        } 
        return sysclassnetethMacStr; 
    }
    
    public String getImei()
    {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
    }
    
    public void showToast(final String msg)
    {
    	// Toasts have to be created on the UI thread, and this method may be called from another
    	// thread.
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast t = Toast.makeText(m_instance, msg, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}    		
    	});
    }
    
    public void showWaitingProgerss()
    {
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The null check keeps repeated calls from stacking dialogs; the dialog is
				// indeterminate and cannot be cancelled by the user.
				if (pDialog == null)
					pDialog = ProgressDialog.show(m_instance, "", "", true, false);
			}    		
    	});
    }
    
    public void removeWaitingProgerss()
    {
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (pDialog != null){
					pDialog.dismiss();
					pDialog = null;
				}
			}    		
    	});
    }
    
    public String getVersion()
    {
    	// Stays empty when the package lookup fails, so callers get "" rather than null.
    	String versionName = "";
    	try
    	{
	    	PackageManager manager = getPackageManager();
	    	PackageInfo info = manager.getPackageInfo(getPackageName(),0);
	    	versionName = info.versionName;
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return versionName;
    }
    
    /**
     * Matches only when protocol, host, port and path equal those of the fixed status URL and
     * there is no user-info part; query and fragment are ignored, and a URL that cannot be parsed
     * gives false.
     */
    private static boolean isChargeStatusUrl(String url)
    {
    	try
    	{
    		URL expected = new URL("http://api.paygate.example/status.html");
    		URL actual = new URL(url);
    		return expected.getProtocol().equalsIgnoreCase(actual.getProtocol())
    				&& expected.getHost().equalsIgnoreCase(actual.getHost())
    				&& expected.getPort() == actual.getPort()
    				&& actual.getUserInfo() == null
    				&& expected.getPath().equals(actual.getPath());
    	}catch(java.net.MalformedURLException e)
    	{
    		return false;
    	}
    }
    
    public void openWebview(String url)
    {
    	// The flag is set here on the calling thread, before the runnable is posted, so a second
    	// call made before the view exists is ignored.
    	if(sCaptureTouch == false)
		{
    		sCaptureTouch = true;
    		final String openUrl = url;
    		System.out.println("open web view");
    		runOnUiThread(new Runnable(){
    			 @SuppressWarnings("deprecation")
    			 @Override  
    	        public void run() 
    			 {
    	            m_webView = new WebView(Texas.this);
    	            m_webView.getSettings().setJavaScriptEnabled(true);
    	            m_webView.getSettings().setBlockNetworkImage(false);
    	            m_webView.getSettings().setBuiltInZoomControls(true);
    	            m_webView.setWebViewClient(new WebViewClient(){
       	        		@Override
    	        		 public boolean shouldOverrideUrlLoading(WebView view, String url)
    	        		 {
    	        			 // the payment page redirects here when the charge is finished
    	        			 if(isChargeStatusUrl(url))
    	        			 {
    	        				 Log.i(TAG,"on web view charge ended");
    	        				 // Unity receives "web:" followed by the out_trade_no query value,
    	        				 // or just "web:" if it is absent or the query cannot be read.
    	        				 String res = "web:";
    	        				 try{
    	        					 URL _url = new URL(url);
    	        					 // getQuery returns null for a URL without a query, so split
    	        					 // throws; the catch below then leaves res as "web:".
    	        					 String[] params = _url.getQuery().split("&");
    	        					 for(int i = 0; i < params.length; i++)
    	        					 {
    	        						 String[] tmp = params[i].split("=");
    	        						 // Skips pairs with no "=" or an empty value, so tmp[1]
    	        						 // always exists below.
    	        						 if(tmp.length < 2) continue;
    	        						 System.out.println(tmp[0]);
    	        						 System.out.println(tmp[1]);
    	        						 if(tmp != null && tmp[0].equals("out_trade_no"))
    	        						 {
    	        							 String orderID = tmp[1];
    	        							 Log.i(TAG,"orderID:"+orderID);
    	        							 res += orderID;
    	        							 break;
    	        						 }
    	        					 }
    	        				 }catch(Exception e)
    	        				 {
    	        					 e.printStackTrace();
    	        				 }
    	        				 callbackToU3dPayCenter(res);
    	        			 }
    	        			 // Returning false lets the WebView load every URL itself, including
    	        			 // the status page after it has been reported.
    	        			 return false;
    	        		 }    	            	
    	            });	
    	            m_imageView = new ImageView(Texas.this);
    	            m_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	            m_webLayout.addView(m_webView);
    	            m_bgLayout.addView(m_imageView);
    	            // The web view fills the full-screen layout while the image view sits in the
    	            // centered background frame.
    	            m_webView.loadUrl(openUrl);    	           
    	        }
             });     
		}
    	
    }
    
    public void removeWebView()
    {
    	// Only acts while a view is open; the flag is cleared inside the UI runnable after the
    	// views are removed and destroyed.
    	if(sCaptureTouch)
		{    		
    		runOnUiThread(new Runnable(){
   	        public void run() {
   	        	m_bgLayout.removeView(m_imageView);
   	        	m_imageView.destroyDrawingCache();
   	        	m_webLayout.removeView(m_webView);
   	        	m_webView.destroy();
   	        	sCaptureTouch = false;
   	        }
             });           
		}
    	
    }

    /**
     * Returns null if no activity has been created yet.
     */
    public static String getDeviceIdStatic()
    {
    	if(m_instance == null) return null;
    	else return m_instance.getDeviceID();
    }    
    
    private void callbackToU3dPayCenter(final String msg)
    {
    	 Log.i(TAG, "callbackToU3dPayCenter on java:" + msg);
    	 try{
     		// UnitySendMessage is posted to the UI thread so every result reaches Unity through
     		// the same path.
     		runOnUiThread(new Runnable(){
     	        @Override
     	        public void run() {
     	        	UnityPlayer.UnitySendMessage("__PAYCENTER__","javaCallback",msg);
     	        }
              });            	    		
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    }
    
    /**
     * Throws if the package lookup fails; checkUpdate catches that and reports onCancel.
     */
    String getVersionCode() throws Exception
    {
    	PackageManager packageManager = getPackageManager();  
    	PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
    	return String.valueOf(packInfo.versionCode);
    }
    
    /**
     * Sends project, channel, version name and version code to Updater. Any exception, including a
     * missing DC_CHANNEL metadata bundle, is reported to Unity as onCancel. The activity is passed
     * twice; as an UpdateInterface it provides the four callbacks below.
     */
    public void checkUpdate()
    {
    	try
    	{
    		String versionName = getVersion();
    		String versionCode = getVersionCode();
    		ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    		String channel = appInfo.metaData.getString("DC_CHANNEL");
    		Log.e("channel", channel);
    		
    		RequestParams params = new RequestParams();
    		params.put("project", "Texas");
    		params.put("channel", channel);
    		params.put("version", versionName);
    		params.put("code", versionCode);
    
    		Log.e("CHECK_UPDATE", versionName);
    		
    		Updater.checkUpdate(params, versionName, this, this);  		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		Log.e("ERROR", "no version");
    		onCancel();
    	}
    }
    
	@Override
	public void onSuccess() {
		Log.i(TAG, "on checkupdate onSuccess");
		try{
     		runOnUiThread(new Runnable(){
     	        @Override
     	        public void run() {
     	        	UnityPlayer.UnitySendMessage("__CHECK_UPDATE__","javaCallback","onSuccess");
     	        }
              });            	    		
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}
	}

	@Override
	public void onFail() {
		Log.i(TAG, "on checkupdate onFail");
		try{
     		runOnUiThread(new Runnable(){
     	        @Override
     	        public void run() {
     	        	UnityPlayer.UnitySendMessage("__CHECK_UPDATE__","javaCallback","onFail");
     	        }
              });            	    		
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}
	}
	@Override
	public void onCancel() {
		Log.i(TAG, "on checkupdate onCancel");
		try{
     		runOnUiThread(new Runnable(){
     	        @Override
     	        public void run() {
     	        	UnityPlayer.UnitySendMessage("__CHECK_UPDATE__","javaCallback","onCancel");
     	        }
              });            	    		
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}
	}
	@Override
	public void onContinue() {
		Log.i(TAG, "on checkupdate onContinue");
		try{
     		runOnUiThread(new Runnable(){
     	        @Override
     	        public void run() {
     	        	UnityPlayer.UnitySendMessage("__CHECK_UPDATE__","javaCallback","onContinue");
     	        }
              });            	    		
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}
	}

	
    /**
     * Generic form of the callbacks above: forwards any object name, method name and argument
     * string to Unity on the UI thread.
     */
    void callbackToU3D(final String gameobject,final String funcname,final String params)
    {
    	Log.i(TAG,"on callbackToU3D :" + gameobject + " "+ funcname +" " + params);
    	try{
    		runOnUiThread(new Runnable(){
    	        @Override
    	        public void run() {
    	        	UnityPlayer.UnitySendMessage(gameobject,funcname,params);
    	        }
             });            	    		
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}    	
    }
    

    public String getDeviceIdAsyn()
    {
    	return getDeviceID();
    }
    
    /**
     * Opens the payment activity with request code 881016; the result is handled in
     * onActivityResult. The amount is passed as the price and the name is used as both product
     * name and description.
     */
    public void charge(String itemid, String amount, String orderid, String uuid, String name) 
    {
    	Log.i(TAG, "charge on java:" + itemid+" "+amount+" "+orderid+" "+uuid+" "+name);
    	if(mDangbeiChannel == null)
    	{
    		// This default remains when the package lookup throws; if the metadata lacks
    		// UMENG_CHANNEL the field becomes null and the lookup runs again on the next charge.
    		mDangbeiChannel = "dangbei_general";
    		try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				mDangbeiChannel = appInfo.metaData.getString("UMENG_CHANNEL");
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
    		Log.i(TAG, "mDangbeiChannel : " + mDangbeiChannel);
    	}
        Intent intent = new Intent();
        
        intent.setClass(Texas.this, DangBeiPayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("PID", itemid);
        bundle.putString("order", orderid);
        bundle.putString("Pname", name);
        bundle.putString("Pprice", amount);
        bundle.putString("Pdesc", name);
        bundle.putString("Pchannel", mDangbeiChannel);
        
        intent.putExtras(bundle);
        startActivityForResult(intent, 881016);
	}
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        Log.i(TAG,"onActivityResult.. resultCode"+resultCode);
    	//在此返回操作结果  
        super.onActivityResult(requestCode, resultCode, data);  
        // Only a result for request 881016 with RESULT_OK is decoded; any other request code or
        // result is reported to Unity as "cancel".
        if (requestCode == 881016 && resultCode==Activity.RESULT_OK) {  
            Bundle bundle =data.getExtras();  
            int back= bundle.getInt("back");  
            Log.i(TAG,"back:"+back);  
            // "back" is 0 when the extra is absent, so a missing value reads as "cancel"; values
            // other than 1 and 0 leave "error".
            String msg = "error";
            try{
            	// Out_trade_no is only logged; Unity receives just the status string.
            	String Out_trade_no = bundle.getString("Out_trade_no");
            	Log.i(TAG,"Out_trade_no:"+Out_trade_no);
            }catch(Exception e){
            	e.printStackTrace();
            }
            
            if(back == 1) {// 支付成功  
            	msg = "ok";
            }else if(back == 0){// 支付失败  
            	msg = "cancel";
            }            
            callbackToU3dPayCenter(msg);
        }else{  
        	callbackToU3dPayCenter("cancel");
        }
    }
	
}
