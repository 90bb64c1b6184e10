/*
 * Cordova plugin that keeps the web view on a downloaded copy of the web app and updates that copy
 * in the background. Three hooks intercept the bundled index page, and redirect loads
 * www/index.html from the recorded version's private directory instead, or from bundled assets,
 * then starts the update thread. That thread asks the server for the current version, fetches a
 * manifest, vaults each listed file, deploys them into a version directory and records the version
 * in shared preferences. JavaScript hears about progress through one-shot callbacks registered per
 * event name.
 */
package com.elnomex.freshupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshUpdate extends CordovaPlugin implements Runnable
{
	public enum Events{
		UPDATE_SUCCESS,
		UPDATE_STARTED,
		UPDATE_FAILED
	}
	public enum Actions {
		GET_APP_URL,
		CHECK_UPDATES,
		GET_INIT_INFO,
		GET_APPID,
		GET_APP_VERSION,
		GET_FU_VERSION,
		REGISTER_FU_EVENT,
		RELOAD_APP
	}
	public static final String TAG = "FreshUpdate";
	public static final String INDEX_URL = "file:///android_asset/www/index.html";
	/**
	 * Fallback update server base, used when the settings file has no freshupdate_url entry.
	 */
	public static final String serverBase = "https://www.shop.example/xmlconnect/freshupdate";
	
	private SharedPreferences prefs;
	private FreshDownloader freshDownloader;
	private FreshVault freshVault;
	private SysUtils sysUtils;
	private FreshUtils freshUtils;

	private static final String settingsFile = "www/settings.config";
	private static final String vaultUrlPath = "vault";

	private String currentRunningVersion = null;
	/**
	 * Guards checkForUpdates so only one pass runs at a time; a thread that finds it set returns
	 * at once, as if it had succeeded.
	 */
	private final AtomicBoolean freshUpdateRunning = new AtomicBoolean(false);
	private boolean freshUpdateStarted = false;
	private int noOfTries = 0;
	private FreshSettings freshSettings;
	/**
	 * Maps an event name to its pending JavaScript callback; fireEvent removes the entry after
	 * sending, so each registration is answered once. Access is synchronized on the plugin.
	 */
	private HashMap<String, CallbackContext> callbackContextForFuEvent;
	/**
	 * Set when getAppid has to generate an id, and passed to the page as ftue=1.
	 */
	private static boolean isFirstTimeSetup = false;
  
  private Context context;
  private CordovaWebView webView;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    // store for later use
    this.context = this.cordova.getActivity().getApplicationContext();
    this.prefs = context.getSharedPreferences("com.elnomex.preferences", Context.MODE_PRIVATE);
    this.webView = webView;
		sysUtils = new SysUtils(context);
		freshUtils = new FreshUtils();
		initFreshUpdate();
		freshUtils.log(TAG,"Init FreshUpdate Plugin");
  }
  

  public void initFreshUpdate() {
		// Settings are read first because the downloader needs the update URL and the vault needs
		// the downloader.
		freshSettings = new FreshSettings( getSettingsFileReader() );
		
		String freshUpdateUrl = freshSettings.getFreshUpdateUrl();
		if (freshUpdateUrl == null) {
			freshUpdateUrl = serverBase;
		}
		freshDownloader = new FreshDownloader(freshUpdateUrl);
		File vaultDir = context.getDir(vaultUrlPath,Context.MODE_PRIVATE);
		freshVault = new FreshVault(context.getAssets(),freshDownloader,freshUtils,vaultDir,context);
		freshUtils.log(TAG,"This is URL "+freshUpdateUrl );
		// Null when no version is recorded, or when the APK version has changed since one was
		// recorded.
		currentRunningVersion = getCurrentVersion();
		callbackContextForFuEvent = new HashMap<String, CallbackContext>();
  }
  

  private Boolean filesExist( File currentVersion ) {
    Boolean returnVal = false;
    // A version directory counts as present only if it holds www/index.html.
    String path = currentVersion.getAbsolutePath()+"/www/index.html";
    File www = new File(path);
    if( www != null ) {
	  returnVal = www.exists();
    }
    return returnVal;
  }

  private BufferedReader getSettingsFileReader() {
    InputStream inp_str = null;
    BufferedReader reader = null;
    File currentVersion = getCurrentVersionDir();
    // With no recorded version, or with one whose directory lacks www/index.html, the else branch
    // clears the version and redirects to the bundled page, which also starts the update thread;
    // errors there are ignored.
    if( currentVersion != null && filesExist(currentVersion) ) {
      String path = currentVersion.getAbsolutePath()+"/"+settingsFile;
      File currVersionFile = new File(path);
      try {
        reader = new BufferedReader(new FileReader(currVersionFile));
        return reader;
      } catch( FileNotFoundException e ) {
      }
    } else {
      // If the files don't exist, forget the current fresh update version
      try{
      unsetCurrentFuVersion();
      redirect();
      }catch(Exception e){
        
      }
    }

    // if we got to this point there is not a better option
    try {
      // Fall back to the bundled assets; if this also fails, null is returned, FreshSettings stays
      // empty, and serverBase is used.
      inp_str = cordova.getActivity().getApplicationContext().getAssets().open(settingsFile);
      reader = new BufferedReader(new InputStreamReader(inp_str));
    } catch (IOException e) {
      if (inp_str != null) {
        try {
          inp_str.close();
        } catch (IOException e2) {
        }
      }
    }
    return reader;
  }


  //CALL BACK OVERRIDE WHICH WILL ONLY PROCEED FURTHER IF IT RETURNS NULL 
  @Override
  public Boolean shouldAllowNavigation(String url) {
     Boolean b = null;
     if( url.equals(INDEX_URL ) ) {
        // we never load any indexes ourselves, we always use the fresh version
        b = false;
      }
      return b;
  }

  @Override
  public boolean onOverrideUrlLoading(String url) {
     freshUtils.log(TAG,"onOverrideUrlLoading: "+url);
     boolean b = false;
     if( url.equals(INDEX_URL ) ) {
        // we never load any indexes ourselves, we always use the fresh version
        redirect();
        b = true;
      }
      return b;
  }

  @Override
  public Object onMessage(String id, Object data) {
    freshUtils.log(TAG, "message: "+id+":"+data);
    if( id.equals("onPageStarted") ) {
      if( String.valueOf(data).equals(INDEX_URL) ) {
        redirect();
      }
    }
        return null;
  }

	private void startFreshUpdate() {
		if (!freshUpdateStarted) {
			freshUpdateStarted = true;
			new Thread(this).start();
		}
	}
	@Override
	public void run()
		{
		int delay = 2000;
		while ( true ) {
			try {
				checkForUpdates();
				return;
			} catch (Exception e) {
				noOfTries++;
				freshUtils.log(TAG,"Issue in "+e.toString());
				fireEvent("UPDATE_FAILED");
				 
				SystemClock.sleep(delay);
				if (delay < 16000) {
					// max wait period is 16s
					delay = delay * 2;
				}
				
			}
		}
	}

	/**
	 * Requests /current plus device parameters and reads the first line as JSON. Keys are added in
	 * order, so a parse error or missing key keeps the earlier ones: an object without meta_data
	 * yields only version. An empty map ends the pass as a success with nothing to install.
	 */
	private HashMap<String,String> getAvailableVersion() throws IOException, NoSuchAlgorithmException, Exception {

		String serverTagUrl = "/current";
			
		String args = getSysInfoArgument();

		freshUtils.log(TAG,args);
		String data = freshDownloader.downloadData(serverTagUrl + args);
		HashMap<String, String> map = new HashMap<String,String>();
			try {
			  JSONObject obj = new JSONObject(data);
			  map.put("version",obj.getString("version"));
       			  map.put("meta_data",obj.getString("meta_data"));
			  map.put("vault_url",obj.getString("vault_url"));
			  
			} catch (Exception e) {
		}		
		return map;
	  }

	/**
	 * A missing version is concatenated as the text null, so fu_version=null is sent.
	 */
	private String getSysInfoArgument () {
		
		String sdkNo = Integer.toString(sysUtils.getOsInfo());
		DisplayMetrics metrics = sysUtils.getDimensions();
		String width = Integer.toString(metrics.widthPixels);
		String height = Integer.toString(metrics.heightPixels);
		String xdpi = Float.toString(metrics.xdpi);	
		String ydpi = Float.toString(metrics.ydpi);

		String widthInch = Float.toString(sysUtils.getDimensionInInch(metrics.widthPixels,metrics.xdpi));
		String heightInch = Float.toString(sysUtils.getDimensionInInch(metrics.heightPixels,metrics.ydpi));

	    String appCode = sysUtils.getAppCode();	
	    String appVersion = sysUtils.getVersion();
	    String currFUV = getCurrentVersion();
		String appId = getAppid();

		freshUtils.log(TAG, "SYS ARGUMENT BUILD APPID IS : "+ appId);
		freshUtils.log(TAG, "DENSITY :"+Integer.toString(metrics.densityDpi)); 
		String returnString = "?app_code="+appCode+"&os=android&os_version="+sdkNo+"&width_px="+width+"&height_px="+height+"&xdpi="+xdpi+"&ydpi="+ydpi+"&version="+appVersion+"&fu_version="+currFUV+"&appid="+appId+"&height_in="+heightInch+"&width_in="+widthInch;

		return returnString;
	}

	private void fireEvent(String event) {
		fireEvent(event,"{}");
	}
	/**
	 * Sends jsonData once with keepCallback false and then drops the callback, so JavaScript must
	 * register again to hear the next occurrence.
	 */
	private synchronized void fireEvent(String event,String jsonData) {
			if (callbackContextForFuEvent != null && callbackContextForFuEvent.containsKey(event)){
				CallbackContext callbackContext = callbackContextForFuEvent.get(event);
				PluginResult p_result = new PluginResult(PluginResult.Status.OK,jsonData); 
				p_result.setKeepCallback(false);
				callbackContext.sendPluginResult(p_result);
				callbackContextForFuEvent.remove(event);
				freshUtils.log(TAG,"Call Back Happend "+event);
				
			} else {
				freshUtils.log(TAG,"Not Able to find the Call back "+event);
			}
	}

	/**
	 * Always records the running APK version, so the stored version passes the APK check again. On
	 * a change, versions shift: with prev A, current B and new C, A's directory is cleaned,
	 * version becomes C and prev_version becomes B. If the new version is A, its files are kept.
	 */
	private void setCurrentVersion(String version) throws IOException, NoSuchAlgorithmException, InterruptedException, Exception
	{
		String prevVersion = getPreviousVersion();
		String currVersion = getCurrentVersion(false);
		// this ensures that the APK is always updated
		prefs.edit().putString("app_version",sysUtils.getVersion()).commit();
		if (!version.equals(currVersion)) {
			if (!version.equals(prevVersion)) {
				freshVault.clean(getVersionDir(prevVersion));
			}
			prefs.edit().putString("version",version).commit();
			prefs.edit().putString("prev_version",currVersion).commit();
			freshVault.cleanUp(prevVersion,currVersion,version);
			freshVault.removeManifest(prevVersion);
		}
	}

	private void unsetCurrentFuVersion() throws IOException, NoSuchAlgorithmException, Exception
	{    
		prefs.edit().putString("version",null).commit();
	}
	private void checkForUpdates() throws IOException, NoSuchAlgorithmException, Exception
	{
 		if (freshUpdateRunning.compareAndSet(false, true)) {
			String version;
			try {
				fireEvent("UPDATE_STARTED");
				HashMap<String,String> versionInfo = getAvailableVersion();
				version = versionInfo.get("version");
				freshUtils.log(TAG,"Version is : "+version);
				// No version from the server counts as success with nothing to install.
				if( version == null ) {
					fireEvent("UPDATE_SUCCESS"); 
					return;
				}
				version = version.trim();
				// Compared without the APK check; setCurrentVersion then refreshes app_version so
				// the same version is used again after an APK update.
				if (version.equals(getCurrentVersion(false))) {
					// need to set this current version now which is already setup
					setCurrentVersion(version);
					String eventData = versionInfo.get("meta_data");
					// already got the current version
					fireEvent("UPDATE_SUCCESS", eventData); 
					freshUtils.log(TAG,"No updates found");
					return;
				}
				String action;
				action = "New app version found: "+version;
				
				freshUtils.log(TAG,action);
				
				freshVault.setVaultUrl(versionInfo.get("vault_url"));
				File manifestFile = freshVault.getManifestFile(version);
				
				freshUtils.log(TAG,"Manifest downloaded");
				freshVault.init();
				String line;
				String[] values;
				String md5,name;
				File targetDir = getVersionDir(version);
				// Manifest lines are "md5 name" separated by one space. Lines with any other
				// number of parts are skipped, but they still make the manifest count as
				// non-empty.
				BufferedReader reader = new BufferedReader(new FileReader(manifestFile));
				boolean emptyManifestFile = true;
				while((line = reader.readLine()) != null) {
					values = line.split(" ");
					if (values.length == 2) {
						md5 = values[0].trim();
						name = values[1].trim();
						// Each name must resolve inside the new version directory before its file
						// is added to the vault.
						if (!isInsideDir(targetDir, name)) {
							reader.close();
							throw new Exception("Invalid file name in manifest: "+name);
						}
						freshUtils.log(TAG,"Copying File : "+name+ " MD5 : "+md5);
						try {
							freshVault.addToVault(md5,name);
						} catch (Exception e) {
							reader.close();
							throw e;
						}
					}
					emptyManifestFile = false;
				}
				reader.close();
				if( emptyManifestFile ) {
					throw new Exception("Empty Manifest File");
				}
				// Files are deployed before the preferences point at the version, so a failed
				// deploy leaves the previous version recorded.
				freshVault.deploy(manifestFile,targetDir);
				setCurrentVersion(version);
				action = "Updated to version "+version;
				freshUtils.log(TAG,action);
				String eventData = versionInfo.get("meta_data");
				fireEvent("UPDATE_SUCCESS", eventData);
			} finally {
				freshUpdateRunning.set(false);
			}
		}
	}

	/**
	 * Stops the current load, recomputes the running version and, on the UI thread, loads its
	 * www/index.html with appid, fu_version, version and ftue as query parameters. Without a
	 * recorded version it uses the bundled asset path, then starts the update thread.
	 */
	private void redirect() {
		
		webView.stopLoading();
		currentRunningVersion = getCurrentVersion();
		File localDir = getCurrentVersionDir();
		String params = "appid="+getAppid()+"&fu_version="+currentRunningVersion+"&version="+sysUtils.getVersion()+"&ftue="+(isFirstTimeSetup ? "1" : "0");
		final String newLocation = (localDir != null ? localDir.toURI() : "file:///android_asset/" )+"www/index.html"+"?"+params;
    	cordova.getActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			webView.loadUrlIntoView(newLocation,false);
    		}
    	});
		startFreshUpdate();
	}

	private String getPreviousVersion() {
		return prefs.getString("prev_version",null);
	}
	private String getCurrentVersion() {
		return getCurrentVersion(true);
	}
	/**
	 * With the check on, a stored version is ignored while app_version differs from the running
	 * APK: stored "1.2" with APK "1.3" gives null, so the bundled page loads until an update pass
	 * records the new APK version.
	 */
	private String getCurrentVersion(Boolean checkAppVersion) {
		if (checkAppVersion && !prefs.getString("app_version","").equals(sysUtils.getVersion())) {
			return null;
		}
		return prefs.getString("version",null);
	}
	private File getCurrentVersionDir() {
		return getVersionDir(getCurrentVersion());

	}
	private File getVersionDir(String version) {
		return (version != null ? context.getDir(version,Context.MODE_PRIVATE) : null);
	}

	/**
	 * Rejects any name containing a ".." segment, splitting on either slash, then compares
	 * canonical paths. Base /d/v5 with "www/a.js" resolves to /d/v5/www/a.js and passes; appending
	 * the separator keeps /d/v55/x from matching /d/v5. A null base gets only the ".." check.
	 */
	private boolean isInsideDir(File baseDir, String name) throws IOException {
		if (name.contains("..")) {
			String[] parts = name.split("[/\\\\]");
			for (String part : parts) {
				if (part.equals("..")) {
					return false;
				}
			}
		}
		if (baseDir == null) {
			return true;
		}
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, name).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}


	//CALLBACK THAT WILL HAPPEN FROM JS
	  @Override
	  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
                
		freshUtils.log(TAG,"FreshUpdate received:"+action);
		String app_id = null;
                
		// Action names match enum constants case-insensitively; an unknown name makes valueOf
		// throw IllegalArgumentException.
		Actions actionName = Actions.valueOf(action.toUpperCase(Locale.ROOT));
		boolean result = false;
		switch (actionName) {
					case GET_APP_URL: 
						app_id = null;
						if (freshSettings != null) {
							app_id = freshSettings.getFreshAppUrl();
						}
						callbackContext.success(app_id);
						result = true;
						break;
					case GET_APPID:
						app_id = getAppid();
						callbackContext.success(app_id);
						result = true;
						break;
					case GET_APP_VERSION:
						callbackContext.success(sysUtils.getVersion());
						result = true;
						break;
					case GET_FU_VERSION:
						callbackContext.success(currentRunningVersion);
						result = true;
						break;
					case GET_INIT_INFO: 
						app_id = null;
						if (freshSettings != null) {
							app_id = freshSettings.getFreshAppUrl();
						}
						// The app URL read above is overwritten, so the reply reports the app id.
						// The JSON is built by concatenation, so a missing version appears as the
						// string "null".
						app_id = getAppid();
						freshUtils.log(TAG,"CALL FROM FRONTEND APPID IS : "+app_id);
						String return_msg = "{ \"appid\" : \""+app_id+"\", \"fu_version\" : \""+currentRunningVersion+"\" }";
						callbackContext.success(return_msg);
						result = true;
					break;
					case CHECK_UPDATES: 
						String appid = data.getString(0);
						//NEW THREAD TO START
						freshUtils.log(TAG,"Starting update thread");
						// Starts a thread directly without the freshUpdateStarted check; the
						// running flag in checkForUpdates keeps passes from overlapping.
						new Thread(this).start();
						result = true;
						break;
					case REGISTER_FU_EVENT:
						String event_name = data.getString(0);
						synchronized (this) {
							callbackContextForFuEvent.put(event_name,callbackContext);
						}
						// NO_RESULT with keepCallback holds the JavaScript callback open until
						// fireEvent answers it.
						PluginResult p_result = new PluginResult(PluginResult.Status.NO_RESULT); 
						p_result.setKeepCallback(true);
						callbackContext.sendPluginResult(p_result);
						result = true;
						break;
					case RELOAD_APP:
						redirect();
						result = true;
						break;
					default:
						break;
				}

		return result;
	
		
	}//END OF EXECUTE FUNCTION.	

	/**
	 * Generates and stores an id on first use, and marks first-time setup.
	 */
	private String getAppid()
	{
		String temp = prefs.getString("appid",null);
		if (temp == null) {
			temp = freshUtils.generateAppid();
			setAppid(temp);
			isFirstTimeSetup = true;
		}
		return temp;
	}
	private void setAppid(String appid)
	{
		if (prefs != null) {
			prefs.edit().putString("appid",appid).commit();
		}
	}

}
