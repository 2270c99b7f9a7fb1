package com.velsavio.applinks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velsavio.framework.Velsavio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppLinksNavigation {

	private static String logTag="MCApplinks";
	private Context context;

	/**
	 * Standard constructor
	 */
	public AppLinksNavigation()
	{
		this.context = Velsavio.getActivity();
	}
	
	/**
	 * When instantiating this class with AppLinksNavigation(context), the context received gets stored and reused to be able to handle the intents used to navigate to the resolved AppLink targets.
	 * @param context The Context object that should be used to be able to handle the Intents created to open AppLinks 
	 */
	public AppLinksNavigation(Context context)
	{
		this.context = context;
	}
	
	
	/////////////////////////////////////////////////////////////
	////////////////  url resolvers /////////////////////////////
	/////////////////////////////////////////////////////////////

	
	/**
	 * Resolve an applink_url, and open it in an external browser or with a deep link.
	 * @param targetURL Applink_url to resolve
	 */
	public void openURL(String targetURL)
	{
		// Passes an empty Bundle so the "extras" entry is never null on this path.
		openURL(targetURL, new Bundle(), null, null);
	}
	
	
	/**
	 * Resolve an applink_url, and open it in an external browser or with a deep link.
	 * @param targetURL Applink_url to resolve
	 * @param extras The parameters that should be passed when the applink_url gets opened. These extra parameters will be added in the intent's extras that will be used to open the link
	 */
	public void openURL(String targetURL, Bundle extras)
	{
		openURL( targetURL, extras, null, null);
	}
	
	/**
	 * Resolve an applink_url, and open it in an external browser or with a deep link.
	 * @param targetURL Applink_url to resolve
	 * @param extras The parameters that should be passed when the applink_url gets opened. These extra parameters will be added in the intent's extras that will be used to open the link
	 * @param refererURL The Business app's URL that will be used as the referer link 
	 * @param refererAppName The Business app's Name that will be used as the referer app name 
	 */	
	public void openURL(String targetURL, Bundle extras, String refererURL, String refererAppName)
	{
		//if context is null use velsavio activity 
		context = context == null ? Velsavio.getActivity() : context;
		// Reached only when neither the stored context nor the Velsavio activity is available;
		// nothing is opened.
		if (context == null)
		{
			Log.e(logTag,"Velsavio context NOT INITIALIZED -- cannot openURL");
			return;
		}
		
		resolveAppLink(targetURL, extras, refererURL, refererAppName);
		
	}
	
	/* Helper to do the actual url resolution */
	protected void resolveAppLink(String targetURL, Bundle extras)
	{
		resolveAppLink(targetURL, extras, null, null);
	}
	
	/* Helper to do the actual url resolution */
	protected void resolveAppLink(String targetURL, Bundle extras, String refererAppURL, String refererAppName )
	{
		// URLs that are not http or https are opened straight away on the calling thread, with no
		// page lookup.
		if (!targetURL.startsWith("https://") && !targetURL.startsWith("http://"))
		{
			Log.w(logTag, "Target url '" + targetURL + "' is not an applink");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            intent.putExtra("al_applink_data", createAppLinkData(targetURL, extras, refererAppURL, refererAppName));
            context.startActivity(intent);
            return;
		}
		
	    // A new task is made per call because an AsyncTask can only be executed once.
	    AppLinkBackgroundNavigator appLinkBackgroundLauncher = new AppLinkBackgroundNavigator();
	    appLinkBackgroundLauncher.extras = extras;
	    appLinkBackgroundLauncher.refererURL = refererAppURL;
	    appLinkBackgroundLauncher.refererAppName = refererAppName;
		// The page download runs off the main thread; the intent is started later in
		// onPostExecute.
		appLinkBackgroundLauncher.execute(targetURL);
		
	}
	
	/**
	 * Helper method to create the NavigationData bundle that is expected to be passed with a "al_applink_data" Key in the Intent used to open the resolved AppLink Url.
	 * @param originalURL The URL that was originally requested to be opened
	 * @param extras Bundle with the extras that should be forwarded together with the called AppLink
	 * @return NavigationData bundle
	 */
	protected static Bundle createAppLinkData(String originalURL, Bundle extras) 
	{
	
		return createAppLinkData(originalURL, extras, null, null );
		
	}
	
	protected static Bundle createAppLinkData(String originalURL) 
	{
	
		return createAppLinkData(originalURL, new Bundle(), null, null );
		
	}
	
	
	/**
	 * Helper method to create the NavigationData bundle that is expected to be passed with a "al_applink_data" Key in the Intent used to open the resolved AppLink Url.
	 * @param originalURL The URL that was originally requested to be opened
	 * @param extras Bundle with the extras that should be forwarded together with the called AppLink
	 * @param refererURL The BusinessApp's URL to be included as the referer url
	 * @param refererAppName The BusinessApp's name to be included as the referer appname
	 * @return NavigationData bundle
	 */
	protected static Bundle createAppLinkData(String originalURL, Bundle extras, String refererURL, String refererAppName) 
	{
	
		Bundle navigationData = new Bundle();
		
		navigationData.putString("target_url", originalURL);
		// The referer bundle is added only when both the URL and the name are present; one alone
		// is dropped.
		if (refererURL != null && refererAppName != null)
		{
			Bundle refererAppLink = new Bundle();
			refererAppLink.putString("url", refererURL);
			refererAppLink.putString("app_name", refererAppName);
			navigationData.putBundle("referer_app_link", refererAppLink);
		}
		navigationData.putString("version", "1.0");
		navigationData.putString("user_agent", "MCAppLinks Android 2.0");
		// extras is stored as given, so a null passed in stays null in the data.
		navigationData.putBundle("extras", extras);
		
		return navigationData;
		
	}
	
	/**
	 * NOTE: You can use this util function to convert the extras JSON object into a Bundle
	 * Converts a JSONobject to a Bundle - keys and values get copied over.
	 * @param json The json object to convert
	 * @return A bundle with respective keys and values.
	 * */
	public static Bundle jsonToBundle(JSONObject json )
	{
		Log.d(logTag, "json object ---> "+ json);
		Bundle extras = new Bundle();
		for(Iterator<String> iter = json.keys();iter.hasNext();)
		{
		    String key = iter.next();
		    try 
		    {
		    	Object value = json.get(key);
		       if (value instanceof JSONObject) 
		       {
		    	   // Nested JSON objects become nested Bundles, recursively.
		    	   extras.putBundle(key, jsonToBundle((JSONObject) value));
		       } 
		       else if (value instanceof String) 
		       {
		    	   extras.putString(key, (String) value);
		       } 
		       else if (value instanceof Number) 
		       {
		    	   // Every number is stored with putDouble, so receivers read it with getDouble;
		    	   // arrays and JSON null values are not copied at all.
		    	   extras.putDouble(key, ((Number) value).doubleValue());
		       }
		       else if (value instanceof Boolean) 
		       {
		    	   extras.putBoolean(key, (Boolean) value);
		       }
		       Log.d(logTag,"Value in extras: " + value);
		       
		    } catch (JSONException e) 
		    {
		    	// A key whose value cannot be read is skipped, and the remaining keys are still
		    	// copied.
		    	e.printStackTrace();
		    }
		}
		
		return extras;
	}
	
	
	////////////////////////////////////////////////////////////////////////
	///////////////////// Static method ////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	/**
	 * Static method to open an AppLink URL using a JSON string. 
	 * This method should be used in the platform to simplify the library bridges 
	 * 
	 * @param targetURL String with the url to be resolved
	 * @param jsonURLParams String representing a JSON object with the parameters that should be passed
	 * @param refererURL String representing the BusinessApp url from which AppLinks navigation is being initiated
	 * @param refererAppName String representing the BusinessApp name from which AppLinks navigation is being initiated
	 * @return TRUE/FALSE true if the navigation was started
	 */
	private static boolean openAppLinkURL(String targetURL, String jsonURLParams, String refererURL, String refererAppName)
	{
		boolean result = false;
		
		if (Velsavio.getActivity() == null)
		{
			Log.e(logTag, "Velsavio context not initialized -- cannot open URL");
			return result;
		}
		
		AppLinksNavigation appLinks = new AppLinksNavigation(Velsavio.getActivity());

		//assume nothing goes wrong and be optimistic...
		result = true;
		JSONObject jo = new JSONObject();
		
		try 
		{
			// An empty string or the literal "null" means no parameters; a parse failure also
			// falls back to an empty object, and the method still returns true.
			if (jsonURLParams != null && !jsonURLParams.isEmpty() && !jsonURLParams.equals("null"))
			{
				jo = new JSONObject(jsonURLParams);
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		appLinks.openURL(targetURL, jsonToBundle(jo), refererURL.isEmpty() ? null : refererURL, refererAppName.isEmpty() ? null : refererAppName);
		
		return result;
	}
	
	
	/**
	 * AsyncTask that scrapes the AppLink metadata from the HTML page and opens the resolved target
	 */
	class AppLinkBackgroundNavigator extends AsyncTask<String, Void, String> {
		
		
		Intent resolvedIntent;
		
		Bundle extras;
		
		String refererURL;
		
		String refererAppName;
		
		/* platform tags */
		private static final String META_TAG_PREFIX = "al";
		private static final String IOS_TAG = "ios";
		private static final String ANDROID_TAG = "android";
		private static final String WEB_TAG = "web";
		
		/* standard keys */
		private static final String URL_TAG = "url";
		private static final String FALLBACK_TAG = "should_fallback";
		private static final String CLASS_TAG = "class";
		private static final String APPNAME_TAG = "app_name";
		private static final String PACKAGE_TAG = "package";
		private static final String PREFER_HEADER = "Prefer-Html-Meta-Tags";
		
		/* local vars */
		String htmlContent;
		String originalURL;
		String resolvedURL;
		String contentType;

        /* Metadata Entries */
		HashMap<String,HashMap<String,String>> appLinksEntries = new HashMap<String,HashMap<String,String>>();

        private String readFromConnection(URLConnection con) throws IOException
        {
            InputStream inputStream = null;
            if (con instanceof HttpURLConnection)
            {
                HttpURLConnection httpURLConnection = (HttpURLConnection) con;
                try
                {
                    inputStream = con.getInputStream();
                }
                catch (Exception ex)
                {
                    // On an error status getInputStream throws, so the body comes from the error
                    // stream instead, which lets meta tags on error pages still be parsed. An error
                    // without a body has no error stream, and the failure is thrown on.
                    inputStream = httpURLConnection.getErrorStream();
                    if (inputStream == null) throw ex;
                }
            }
            else
            {
                inputStream = con.getInputStream();
            }

            try
            {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                int nRead;
                while ((nRead = inputStream.read(buffer)) != -1)
                {
                    outputStream.write(buffer, 0, nRead);
                }

                String encoding = null;

                // Picks the charset parameter from the Content-Type header, e.g. "text/html;
                // Charset=\"ISO-8859-1\"" gives "ISO-8859-1".
                String contentType = con.getContentType();
                String[] values = contentType == null ? new String[0] : contentType.split(";");    // 1. Try get encoding from Content-Type header 2. If empty, assume utf-8.
                for (String value : values)
                {
                    value = value.trim();

                    if (value.regionMatches(true, 0, "charset=", 0, "charset=".length()))
                    {
                        encoding = value.substring("charset=".length()).replace("\"", "");
                        break;
                    }
                }

                if (encoding == null)
                {
                    encoding = "UTF-8";
                }

                // An unknown charset name throws UnsupportedEncodingException, which is an
                // IOException, so getHTMLContent ends with htmlContent still null.
                return new String(outputStream.toByteArray(), encoding);
            }
            finally
            {
                inputStream.close();
            }
        }

		/**
		 * get HTML content from a URL
		 */
		String getHTMLContent(String url)
		{
			URL targetURL = null;
			URLConnection conn = null;
			try
			{
				targetURL = new URL(url);
			}
			catch (MalformedURLException mue) 
			{
				Log.e(logTag, "Failed to resolve URL: " + url);
				mue.printStackTrace();
			}
			
			try 
			{
				 // follow redirects until a non-redirect response is reached
				 while (targetURL != null)
				 {
					 conn = targetURL.openConnection();

					 if (conn instanceof HttpURLConnection)
					 {
						 ((HttpURLConnection) conn).setInstanceFollowRedirects(true);
					 }

					 // Sends the App Links "Prefer-Html-Meta-Tags: al" header so the server may
					 // answer with just the al meta tags instead of the full page.
					 conn.setRequestProperty( PREFER_HEADER, META_TAG_PREFIX);
					 conn.connect();

					 if (conn instanceof HttpURLConnection)
					 {
						 final HttpURLConnection connection = (HttpURLConnection) conn;
						 // Any 3xx response is followed by hand using its Location header, resolved
						 // against the current URL, because HttpURLConnection does not follow
						 // redirects that switch between http and https by itself.
						 if (connection.getResponseCode() >= 300 && connection.getResponseCode() < 400)
						 {
							 targetURL = new URL(targetURL, connection.getHeaderField("Location"));
							 // Each redirect hop is disconnected before the next one opens; the
							 // final connection stays open so its body can be read below and is
							 // disconnected in the finally block.
							 connection.disconnect();
						 }
						 else
						 {
							 targetURL = null;
						 }
					 }
					 else
					 {
						 targetURL = null;
					 }
				 }

				 // conn is the last connection, the first one that did not answer with a redirect.
				 if (conn != null)
				 {
					 htmlContent = readFromConnection(conn);
					 contentType = conn.getContentType();
				 }
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			finally
			{
				if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
			}
		
			// Returns null if the URL was malformed or any request or read failed.
			return htmlContent;
		}
        
        HashMap<String,HashMap<String,String>> getMetadataFromHTML(String htmlPage)
        {
        	if (htmlPage == null)
       		{
        		Log.e(logTag, "Failed to get AppLinks HTML content");
       			return null;
       		}
       		else
       		{
       			
       			HashMap<String,String> currentAppEntries;
       			Document doc = Jsoup.parse(htmlPage);
       		    // Only meta tags inside head are read; a tag without a property splits to [""] and
       		    // is skipped by the prefix check.
       		    Elements metaTags = doc.head().select("meta");
       		    
       		    for (Element metaTag : metaTags) 
       		    {
       		        	
       		        String property = metaTag.attr("property");
       		        String content = metaTag.attr("content");
       		        
       		        // Splits the property on ":", e.g. "al:android:package" becomes
       		        // ["al","android","package"] and is stored as
       		        // appLinksEntries["android"]["package"]; anything after the third part is
       		        // ignored, and a repeated platform/key pair overwrites the earlier value.
       		        String[] propertyArr = property.split(":");
       		        String platform = propertyArr[0];
       		        
       		        //only process meta tags with the al: protocol tag and key prefix ...
       		        if (platform.equals(META_TAG_PREFIX) && propertyArr.length >= 3)
       		        {
       		        	platform = propertyArr[1];
       		        	
       		        	// iOS tags are dropped, so only android, web and any other platform names
       		        	// get collected.
       		        	if (platform.equals(IOS_TAG))
       		        	{
       		        		//ios tags are ignored
       		        		continue;
       		        	}
       		        	
       		        	    if (appLinksEntries.containsKey(platform))
       		        	    {
       		        	    	currentAppEntries = appLinksEntries.get(platform);
       		        	    }
       		        	    else
       		        	    {
       		        	    	currentAppEntries = new HashMap<String,String>();
       		        	    	appLinksEntries.put(platform, currentAppEntries);
       		        	    }
       		        	    
       		        	    currentAppEntries.put(propertyArr[2], content);      		        		
       		        }       
       		    }
       			
       		}
       		return appLinksEntries;
        }
     
        String getWebURL()
        {
        /*****************************
        	    By default, if no al:web:url tag is specified, the URL that the instance of the class received to be resolved must be used as the fallback.
        	    Thus, first we need to check if we have the web meta tags specified in our meta tags hash
         */
	        if (!appLinksEntries.containsKey(WEB_TAG))
	        {
	        	// Without any al:web tags the original URL is the web fallback.
	        	return originalURL;
	        }
	        
	        HashMap<String,String> metaTags = appLinksEntries.get(WEB_TAG);
	        
	        //Are we allowed to fallback?
	        if (metaTags.containsKey(FALLBACK_TAG))
	        {
	        	
	            // Only the exact string "false" disables fallback; a null return means no intent
	            // is created at all.
	            if ( metaTags.get(FALLBACK_TAG).equals("false")) 
	            {
					return null;
	            }
	        }
	    	   
	        if (!metaTags.containsKey(URL_TAG))
	        {
	        	return originalURL;
	        }
	        return metaTags.get(URL_TAG);
        }
        
        Intent createWebIntent()
        {
        		String webURL = getWebURL();
                if ( webURL == null)
        		{
        			Log.w(logTag, "AppLink tags defined for the requested URL state that should not fallback to web -- will not open Web Intent.");
        			return null;
        		}
                return resolvedIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
        }
        
        
        Intent resolveURL()
        {
            if (!appLinksEntries.containsKey(ANDROID_TAG))
		    {
		        //fallback to web
		    	return createWebIntent();
		    }
            
	        HashMap<String,String> metaTags = appLinksEntries.get(ANDROID_TAG);
	        if (!metaTags.containsKey(PACKAGE_TAG))
	        {
	        	//fallback to web
	        	return createWebIntent();
	        }
	        
	        Intent intent =  new Intent(Intent.ACTION_VIEW);
	        
	        // Without al:android:url, the originally requested URL is handed to the app.
	        String url = metaTags.containsKey(URL_TAG) ? metaTags.get(URL_TAG) : originalURL;
	        
	        intent.setData(Uri.parse(url));
	        intent.setPackage(metaTags.get(PACKAGE_TAG));
	        
	        if(metaTags.containsKey(CLASS_TAG))
	        {
	        	// A class tag pins the exact component inside the package instead of letting the
	        	// system choose.
	        	intent.setClassName(metaTags.get(PACKAGE_TAG), metaTags.get(CLASS_TAG) );
	        }
	        
            // If the named package is not installed or has no matching default activity, the web
            // intent is used instead.
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            
            if (info == null)
            {
            	Log.w(logTag, "No Activity found to handle Intent " + intent + ".\nCreating Web Intent instead.");
            	return createWebIntent();
            }
        	// resolvedIntent is set as a side effect, in createWebIntent too; onPostExecute reads
        	// this field, not the String result.
        	return resolvedIntent = intent;
        }

        /* Async Task Lifecycle callbacks */
		@Override
		protected String doInBackground(String... params) 
		{
			Log.d(logTag, "Attempting to resolve AppLink URL in the background ....... ");
		    
			String urlToOpen = params[0];
			
			Log.d(logTag, "Original URL: " + urlToOpen); 
			
			originalURL = urlToOpen;
			
			getMetadataFromHTML(getHTMLContent(originalURL));
			
			resolveURL();
			
			return resolvedURL;
		}
		
		@Override
	    protected void onPostExecute(String result) 
	    {
	    	// Stays null when no Android app resolves and the web tags forbid fallback.
	    	if (resolvedIntent == null)
	    	{
	    		Log.e(logTag, "Failed to resolve AppLink and create the navigation intent.");
	    	}
	    	else
	    	{
	    		
	    	
	    	//add AppLinkData to intent
	    	Bundle applinkData = createAppLinkData( originalURL,  extras, refererURL, refererAppName);
	    	resolvedIntent.putExtra("al_applink_data", applinkData);
	    	// Runs on the main thread after doInBackground, using the context held by the outer
	    	// instance.
	    	context.startActivity(resolvedIntent);
	    	}
	    }
		
	}// end of AppLinkBackgroundNavigator
	
	
}// end of AppLinksNavigation Class
