/*
 * Posts form-encoded requests to a PHP back end for account creation, login, recovery, location
 * sync, member deletion, setup and registration, and copies the location data it gets back into
 * the local FamilyLocatorDatabase. Each public method follows the same path: check connectivity
 * through AppStatus, build name-value pairs whose WhatToDo field selects the server action, then
 * run up to six passes that post the form, read the whole body as text and parse it. Replies are a
 * JSON array whose first object carries a WhatHappened status, and the sync methods treat later
 * elements as member records to store in the Members and History tables. All work blocks the
 * calling thread, and failures come back as status text, a false result or a JSON object rather
 * than as exceptions.
 */
package Family.Locator;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Android Service whose work is done by calling its public methods directly. Each method
 * receives the Context it needs as a parameter and none reads instance fields, so the service
 * lifecycle plays no part in the requests.
 */
public class OnlineDatabaseConnector extends Service
{
	// The web server; the system property familylocator.server points the service at another one.
	public static final String Server = System.getProperty("familylocator.server", "http://familylocator.example");
	/**
	 * Endpoint for every account and location action; the WhatToDo form field tells the server
	 * which action to run.
	 */
	public static final String Information = Server + "/information.php";
	/**
	 * Endpoint that WebInstantUpdate posts to instead of Information.
	 */
	public static final String WebRegID = Server + "/Send.php";
	ConnectivityManager cm;

    @Override
    public void onDestroy()
    {
       super.onDestroy();
    }
    /**
     * Stops the service with stopSelf; the system then destroys it, which runs onDestroy.
     */
    public void End()
    {
    	stopSelf();
    }

    // Quotes and escapes a value for use as an SQL string literal; null becomes the text "null".
    private static String sqlValue(String value)
    {
    	return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

 	/**
 	 * Registers a new account by sending WhatToDo=Create with the five credential fields, and
 	 * returns the first object of the server's JSON array unchanged. If the sixth pass fails, it
 	 * instead returns a new object whose WhatHappened names the stage that failed. With no
 	 * connection it returns WhatHappened set to "No Internet", so callers read WhatHappened in
 	 * every case.
 	 */
 	public JSONObject CreateAccount(String Username, String Password, String SecurityQuestion, String SecurityAnswer, String EmailAddress, Context mContext)
	{
		// Above API level 9 the thread policy is relaxed to permit everything, so StrictMode does
		// not refuse the blocking HTTP call below when it runs on the caller's thread. The relaxed
		// policy stays in force for that thread after the method returns.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		// Serves as the failure result; exactly one WhatHappened key is put into it before it is
		// returned.
		JSONObject Error = new JSONObject();
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The order of the pairs does not matter to the form encoding; WhatToDo is what routes
			// the request on the server.
			nameValuePairs.add(new BasicNameValuePair("WhatToDo","Create"));
	    	nameValuePairs.add(new BasicNameValuePair("Username",Username));
	    	nameValuePairs.add(new BasicNameValuePair("Password",Password));
	    	nameValuePairs.add(new BasicNameValuePair("SecurityQuestion",SecurityQuestion));
	    	nameValuePairs.add(new BasicNameValuePair("SecurityAnswer",SecurityAnswer));
	    	nameValuePairs.add(new BasicNameValuePair("EmailAddress",EmailAddress));
	    	
            int Attempts = 0;
            
            // Attempts runs from 0 through 5, so there are at most six passes. Before the last
            // pass, a failing stage only ends that stage: with no stream the read also fails,
            // result stays empty, parsing the empty text throws, and the loop goes round again. On
            // pass 5 the first stage that fails returns its own message.
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 // A new client is built on each pass, so no connection or cookie state
	                 // carries over between attempts.
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 // The entity is rebuilt from the same list on every pass, so each retry sends
	                 // identical fields.
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  // Only the last pass gives up here; earlier passes fall through to the
	                  // reading stage.
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error in http connection "+e.toString());
	                	  try
	                	  {
	                		// The error object names the stage that failed: sending here, then
	                		// converting, then parsing in the later catches.
	                		Error.put("WhatHappened", "Error Sending Information");
	                	  }
	                	  catch (JSONException e1)
	                	  {
	                		e1.printStackTrace();
	                	  }
	                	  return Error;
	                  }
	             }
	             try{
	                     // The body is decoded as ISO-8859-1, one byte to one character, through
	                     // an 8-character buffer. Each line is rejoined with a newline, so result
	                     // holds the full response text.
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error converting result "+e.toString());
	                  try
	                  {
	              		Error.put("WhatHappened", "Error Converting Result");
	              	  	}
	              	  catch (JSONException e1)
	              	  {
	              		e1.printStackTrace();
	              	  }
	              	  return Error;
	                   }
	             }
	             try{
	                 // The server answers with a JSON array and only element 0 is used. An empty
	                 // body, a reply that is not an array, or an empty array throws JSONException,
	                 // which counts as a failed pass.
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 // A successful parse returns at once, whatever WhatHappened says. A refusal
	                 // from the server is therefore passed to the caller and not retried.
	                 return json_data;
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	try
	                	{
	                		Error.put("WhatHappened", "Error Paring Data");
	                	}
	                	catch (JSONException e1)
	                	{
	                		e1.printStackTrace();
	                	}
	                	return Error;
	                 }
	            }
	            Attempts = Attempts + 1;
            };
		         Log.e("log_tag", "Error In Data");
		         try
		         {
		        	Error.put("WhatHappened", "Error In Data.\nContact Developer.");
		         }
		         catch (JSONException e)
		         {
		        	e.printStackTrace();
		         }
		         return Error;
		}
		else
		{
			try
			{
				// When AppStatus reports no connection, no request is made.
				Error.put("WhatHappened", "No Internet");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return Error;
		}
	}

	/**
	 * Checks credentials by posting WhatToDo=Login with Username and Password. It returns the
	 * server's first JSON object, or an error object with WhatHappened built the same way as in
	 * CreateAccount.
	 */
	public JSONObject Login(String Username, String Password, Context mContext)
	{
		// Relaxes StrictMode for the calling thread so the network call below can block it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		JSONObject Error = new JSONObject();
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("WhatToDo","Login"));
	    	nameValuePairs.add(new BasicNameValuePair("Username",Username));
	    	nameValuePairs.add(new BasicNameValuePair("Password",Password));
	    	
            int Attempts = 0;
            
            // Uses the same six-pass scheme: a stage that fails on passes 0 to 4 only ends the
            // pass, while on pass 5 it returns that stage's message.
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 // The form, including the password, is sent exactly as passed in; nothing
	                 // here encodes or hashes it beyond form URL encoding.
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error in http connection "+e.toString());
	                	  try
	                	  {
	                		Error.put("WhatHappened", "Error Sending Information");
	                	  }
	                	  catch (JSONException e1)
	                	  {
	                		e1.printStackTrace();
	                	  }
	                	  return Error;
	                  }
	             }
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error converting result "+e.toString());
	                  try
	                  {
	              		Error.put("WhatHappened", "Error Converting Result");
	              	  	}
	              	  catch (JSONException e1)
	              	  {
	              		e1.printStackTrace();
	              	  }
	              	  return Error;
	                   }
	             }
	             try{
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 // Any extra keys the server puts in the first object reach the caller
	                 // untouched.
	                 return json_data;
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	try
	                	{
	                		Error.put("WhatHappened", "Error Paring Data");
	                	}
	                	catch (JSONException e1)
	                	{
	                		e1.printStackTrace();
	                	}
	                	return Error;
	                 }
	            }
	            Attempts = Attempts + 1;
            };
		         Log.e("log_tag", "Error In Data");
		         try
		         {
		        	Error.put("WhatHappened", "Error In Data.\nContact Developer.");
		         }
		         catch (JSONException e)
		         {
		        	e.printStackTrace();
		         }
		         return Error;
		}
		else
		{
			try
			{
				Error.put("WhatHappened", "No Internet");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return Error;
		}
	}

	/**
	 * Starts account recovery with WhatToDo=Recover, Username and EmailAddress. Results and
	 * failures are handled exactly as in CreateAccount and Login.
	 */
	public JSONObject Recover(String Username, String EmailAddress, Context mContext)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		JSONObject Error = new JSONObject();
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("WhatToDo","Recover"));
	    	nameValuePairs.add(new BasicNameValuePair("Username",Username));
	    	nameValuePairs.add(new BasicNameValuePair("EmailAddress",EmailAddress));
	    	
            int Attempts = 0;
            
            // Up to six passes: the pass counter starts at 0, and the error returns are taken only
            // once it reaches 5.
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error in http connection "+e.toString());
	                	  try
	                	  {
	                		Error.put("WhatHappened", "Error Sending Information");
	                	  }
	                	  catch (JSONException e1)
	                	  {
	                		e1.printStackTrace();
	                	  }
	                	  return Error;
	                  }
	             }
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error converting result "+e.toString());
	                  try
	                  {
	              		Error.put("WhatHappened", "Error Converting Result");
	              	  	}
	              	  catch (JSONException e1)
	              	  {
	              		e1.printStackTrace();
	              	  }
	              	  return Error;
	                   }
	             }
	             try{
	                 // A reply that parses ends the method on the first good pass; later array
	                 // elements, if any, are ignored.
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 return json_data;
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	try
	                	{
	                		Error.put("WhatHappened", "Error Paring Data");
	                	}
	                	catch (JSONException e1)
	                	{
	                		e1.printStackTrace();
	                	}
	                	return Error;
	                 }
	            }
	            Attempts = Attempts + 1;
            };
		         Log.e("log_tag", "Error In Data");
		         try
		         {
		        	Error.put("WhatHappened", "Error In Data.\nContact Developer.");
		         }
		         catch (JSONException e)
		         {
		        	e.printStackTrace();
		         }
		         return Error;
		}
		else
		{
			try
			{
				Error.put("WhatHappened", "No Internet");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return Error;
		}
	}

	/**
	 * Records this device's location locally first, then reports it with
	 * WhatToDo=ManualUpdateMyLocation and returns the server's WhatHappened text. Unlike the
	 * methods that return JSON, failures come back as plain strings such as "Error Sending
	 * Information" or "No Internet", so callers compare text.
	 */
	public String UpdateMyLocation(int ID, String Number, String Lat, String Long, String Accuracy, String AddressLine, String AdminArea, String PostalCode, String LastUpdate, String Name, Context mContext)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		// Apostrophes are stripped from AddressLine alone; AdminArea, PostalCode and the other
		// values keep theirs and rely on sqlValue quoting. The stripped text is what both tables
		// and the server receive.
		if ((AddressLine != null) && (AddressLine.length() != 0))
		{
			AddressLine = AddressLine.replaceAll("'", "");
		}
		
		if (AppStatus.getInstance().isOnline(mContext))
		{
			
			// The local writes happen only when the device is online and before any request, so
			// they stay in place even if all six passes fail.
			FamilyLocatorDatabase db = new FamilyLocatorDatabase(mContext);
   		    db.open();
		   	// History holds one row per pair of Number and LastUpdate. When such a row exists the
		   	// insert is skipped, so two calls with the same timestamp add only one row.
		   	Cursor a = db.rawQuery("select * from History where Number = " + sqlValue(Number) + " And LastUpdate = " + sqlValue(LastUpdate));
		   	if (a.getCount() == 0)
		   	{
		   		// The Address column joins three fields with spaces: AddressLine "A", AdminArea
		   		// "B" and PostalCode "C" are stored as "A B C". A null part is added as the text
		   		// "null".
		   		db.execSQL("INSERT INTO History ( Name, Long, Lat, Number, Accuracy, Address, LastUpdate ) VALUES ( "
						 + sqlValue(Name) + " ," + sqlValue(Long) + "," + " " + sqlValue(Lat) + "," + " " + sqlValue(Number) + " ,"
						 + sqlValue(Accuracy) + " ," + sqlValue(AddressLine + " " + AdminArea + " " + PostalCode) + ","
						 + " " + sqlValue(LastUpdate) + ")");
		   	}
		    a.close();
		    
		    // Changes the existing Members row with this Number. If no row has that number,
		    // nothing changes and no row is created.
		    db.execSQL("Update Members set Name = " + sqlValue(Name) + ", Long = " + sqlValue(Long) + ", Lat = " + sqlValue(Lat) + ", Accuracy = " + sqlValue(Accuracy) + ", AddressLine = " + sqlValue(AddressLine) + ", AdminArea = " + sqlValue(AdminArea) + ", PostalCode = " + sqlValue(PostalCode) + ", LastUpdate = " + sqlValue(LastUpdate) + " where Number = " + sqlValue(Number));
		    db.close();
		   	
		   	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("WhatToDo","ManualUpdateMyLocation"));
	    	// ID goes out as decimal text, so 42 is sent as "42".
	    	nameValuePairs.add(new BasicNameValuePair("ID",String.valueOf(ID)));
	    	nameValuePairs.add(new BasicNameValuePair("Number",Number));
	    	nameValuePairs.add(new BasicNameValuePair("Name",Name));
	    	nameValuePairs.add(new BasicNameValuePair("Lat",Lat));
	    	nameValuePairs.add(new BasicNameValuePair("Long",Long));
	    	nameValuePairs.add(new BasicNameValuePair("Accuracy",Accuracy));
	    	nameValuePairs.add(new BasicNameValuePair("AddressLine",AddressLine));
	    	nameValuePairs.add(new BasicNameValuePair("AdminArea",AdminArea));
	    	nameValuePairs.add(new BasicNameValuePair("PostalCode",PostalCode));
	    	nameValuePairs.add(new BasicNameValuePair("LastUpdate",LastUpdate));
	    	
            int Attempts = 0;
            
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  // After the sixth failure to send, only the status text is returned; the
	                	  // local rows written above remain.
	                	  Log.e("log_tag", "Error parsing data "+e.toString());
	                	  return "Error Sending Information";
	                  }
	             }
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error parsing data "+e.toString());
	                  return "Error Converting Result";
	                   }
	             }
	             try{
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 // Only element 0's WhatHappened string is returned. A first object without
	                 // that key throws JSONException and is handled like a parse failure.
	                 return json_data.getString("WhatHappened");
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	return "Error Parsing Data";
	                 }
	            }
	            Attempts = Attempts + 1;
            };
		        	return "Error In Data.\nContact Developer.";
		}
		else
		{
			return "No Internet";
		}
	}

	/**
	 * Asks the server for the family's latest locations with WhatToDo=NewAutoUpdate, stores every
	 * member record in the reply, and returns element 0's WhatHappened text. Send, read and parse
	 * failures map to the same fixed strings as in UpdateMyLocation.
	 */
	public String UpdateFamilyLocation(int ID, String Number, String Name, Context mContext)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("WhatToDo","NewAutoUpdate"));
			nameValuePairs.add(new BasicNameValuePair("ID",String.valueOf(ID)));
			nameValuePairs.add(new BasicNameValuePair("Number",Number));
			// Only ID, Number and Name are sent; the reply alone supplies the location data stored
			// below.
			nameValuePairs.add(new BasicNameValuePair("Name",Name));
	    	
            int Attempts = 0;
            
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error in http connection "+e.toString());
	                	  return "Error Sending Information";
	                  }
	             }
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error converting result "+e.toString());
	                  return "Error Converting Result";
	                   }
	             }
	             try{
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 // The status is read before any record is stored, so a reply whose first
	                 // object lacks WhatHappened writes nothing locally.
	                 String WhatToReturn = json_data.getString("WhatHappened");
	            	 // The database is opened only after the status parses, and it stays open
	            	 // through the whole record loop.
	            	 FamilyLocatorDatabase db = new FamilyLocatorDatabase(mContext);
	       		     db.open();
	                 // The first element holds the status, the rest are member records
	                 for (int i=1; i < jArray.length(); i++)
	            	 {
	                	 // A record missing any key makes getString throw JSONException, which
	                	 // ends the pass and counts as a failed attempt. Records already stored
	                	 // remain, and the next pass sends the request again.
	                	 json_data = jArray.getJSONObject(i);
	            		 Cursor a = db.rawQuery("select * from History where Number = " + sqlValue(json_data.getString("Number")) + " And LastUpdate = " + sqlValue(json_data.getString("LastUpdate")));
	            		   	// A History row is added only when no row has this Number and
	            		   	// LastUpdate and the LastUpdate text is non-empty. A later pass over
	            		   	// the same reply therefore does not duplicate history.
	            		   	if ((a.getCount() == 0) && (json_data.getString("LastUpdate") != null) && (json_data.getString("LastUpdate").length() != 0))
	            		   	{
	            		   		db.execSQL("INSERT INTO History ( Name, Long, Lat, Number, Accuracy, Address, LastUpdate ) VALUES ( "
	            						 + sqlValue(json_data.getString("Name")) + " ," + sqlValue(json_data.getString("Long")) + "," + " " + sqlValue(json_data.getString("Lat")) + "," + " " + sqlValue(json_data.getString("Number")) + " ,"
	            						 + sqlValue(json_data.getString("Accuracy")) + " ," + sqlValue(json_data.getString("AddressLine") + " " + json_data.getString("AdminArea") + " " + json_data.getString("PostalCode")) + ","
	            						 + " " + sqlValue(json_data.getString("LastUpdate")) + ")");
	            		   	}
	            		    a.close();
	   		    
	            		    // NumberExists uses its own database connection and puts a leading 1
	            		    // on ten-digit global numbers before the lookup. A true result selects
	            		    // an update keyed on the record's Number; otherwise a new Members row
	            		    // is inserted.
	            		    if (NumberExists(json_data.getString("Number"),mContext) == true)
	            			{
	            		   	 db.execSQL("Update Members set Name = " + sqlValue(json_data.getString("Name")) + ", Long = " + sqlValue(json_data.getString("Long")) + ", Lat = " + sqlValue(json_data.getString("Lat")) + ", Accuracy = " + sqlValue(json_data.getString("Accuracy")) + ", AddressLine = " + sqlValue(json_data.getString("AddressLine")) + ", AdminArea = " + sqlValue(json_data.getString("AdminArea")) + ", PostalCode = " + sqlValue(json_data.getString("PostalCode")) + ", isInstalled = " + sqlValue(json_data.getString("isInstalled")) + ", LastUpdate = " + sqlValue(json_data.getString("LastUpdate")) + " where Number = " + sqlValue(json_data.getString("Number")));
	            			}
	            		    else
	                       {
	            		   	 // A new member gets every location column plus isInstalled in one
	            		   	 // insert, all written as quoted text.
	            		   	 db.execSQL("INSERT INTO Members ( Name, Long, Lat, Number, Accuracy, AddressLine, AdminArea, PostalCode, LastUpdate, isInstalled ) VALUES ( "
	            						 + sqlValue(json_data.getString("Name")) + " ," + sqlValue(json_data.getString("Long")) + "," + " " + sqlValue(json_data.getString("Lat")) + "," + " "
	            						 + sqlValue(json_data.getString("Number")) + " ," + sqlValue(json_data.getString("Accuracy")) + " ," + sqlValue(json_data.getString("AddressLine")) + ", "
	            						 + sqlValue(json_data.getString("AdminArea")) + ", " + sqlValue(json_data.getString("PostalCode")) + ", " + sqlValue(json_data.getString("LastUpdate")) + ", " + sqlValue(json_data.getString("isInstalled")) + " )");
	                       }
	            	 }
	                 db.close();
	                 // Reached only after every record was processed; the status read from element
	                 // 0 is returned.
	                 return WhatToReturn;
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	return "Error Parsing Data";
	                 }
	            }
	            Attempts = Attempts + 1;
            };
		        	return "Error In Data.\nContact Developer.";
		}
		else
		{
			return "No Internet";
		}
	}

	/**
	 * Sends this device's location with WhatToDo=AutoUpdate and, like UpdateFamilyLocation, stores
	 * every member record in the reply and returns element 0's WhatHappened. It does not write the
	 * sent location locally itself; only records that come back in the reply are stored.
	 */
	public String UpdateAllLocation(int ID, String Number, String Name, String AddressLine, String AdminArea, String PostalCode, int Lat, int Long, Float Accuracy, Long LastUpdate, Context mContext)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("WhatToDo","AutoUpdate"));
			nameValuePairs.add(new BasicNameValuePair("ID",String.valueOf(ID)));
			nameValuePairs.add(new BasicNameValuePair("Number",Number));
			nameValuePairs.add(new BasicNameValuePair("Name",Name));
			nameValuePairs.add(new BasicNameValuePair("AddressLine",AddressLine));
			nameValuePairs.add(new BasicNameValuePair("AdminArea",AdminArea));
			nameValuePairs.add(new BasicNameValuePair("PostalCode",PostalCode));
			// String.valueOf gives plain decimal text, so a Lat of 45123456 is sent as "45123456".
			nameValuePairs.add(new BasicNameValuePair("Lat",String.valueOf(Lat)));
			nameValuePairs.add(new BasicNameValuePair("Long",String.valueOf(Long)));
			// A Float of 3.5 is sent as "3.5", and a null Accuracy or LastUpdate is sent as the
			// text "null".
			nameValuePairs.add(new BasicNameValuePair("Accuracy",String.valueOf(Accuracy)));
			nameValuePairs.add(new BasicNameValuePair("LastUpdate",String.valueOf(LastUpdate)));
	    	
            int Attempts = 0;
            
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error in http connection "+e.toString());
	                	  return "Error Sending Information";
	                  }
	             }
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error converting result "+e.toString());
	                  return "Error Converting Result";
	                   }
	             }
	             try{
	                 // Parsing and storing share one try block, so a bad record and a bad reply
	                 // both count as a failed pass.
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 String WhatToReturn = json_data.getString("WhatHappened");
	            	 FamilyLocatorDatabase db = new FamilyLocatorDatabase(mContext);
	       		     db.open();
	                 // The first element holds the status, the rest are member records
	                 for (int i=1; i < jArray.length(); i++)
	            	 {
	                	 json_data = jArray.getJSONObject(i);
	            		 Cursor a = db.rawQuery("select * from History where Number = " + sqlValue(json_data.getString("Number")) + " And LastUpdate = " + sqlValue(json_data.getString("LastUpdate")));
	            		   	if ((a.getCount() == 0) && (json_data.getString("LastUpdate") != null) && (json_data.getString("LastUpdate").length() != 0))
	            		   	{
	            		   		db.execSQL("INSERT INTO History ( Name, Long, Lat, Number, Accuracy, Address, LastUpdate ) VALUES ( "
	            						 + sqlValue(json_data.getString("Name")) + " ," + sqlValue(json_data.getString("Long")) + "," + " " + sqlValue(json_data.getString("Lat")) + "," + " " + sqlValue(json_data.getString("Number")) + " ,"
	            						 + sqlValue(json_data.getString("Accuracy")) + " ," + sqlValue(json_data.getString("AddressLine") + " " + json_data.getString("AdminArea") + " " + json_data.getString("PostalCode")) + ","
	            						 + " " + sqlValue(json_data.getString("LastUpdate")) + ")");
	            		   	}
	            		    a.close();
	   		    
	            		    // Members are matched by Number: an existing member is updated in
	            		    // place, and an unknown number is added as a new row.
	            		    if (NumberExists(json_data.getString("Number"),mContext) == true)
	            			{
	            		   	 db.execSQL("Update Members set Name = " + sqlValue(json_data.getString("Name")) + ", Long = " + sqlValue(json_data.getString("Long")) + ", Lat = " + sqlValue(json_data.getString("Lat")) + ", Accuracy = " + sqlValue(json_data.getString("Accuracy")) + ", AddressLine = " + sqlValue(json_data.getString("AddressLine")) + ", AdminArea = " + sqlValue(json_data.getString("AdminArea")) + ", PostalCode = " + sqlValue(json_data.getString("PostalCode")) + ", isInstalled = " + sqlValue(json_data.getString("isInstalled")) + ", LastUpdate = " + sqlValue(json_data.getString("LastUpdate")) + " where Number = " + sqlValue(json_data.getString("Number")));
	            			}
	            		    else
	                       {
	            		   	 db.execSQL("INSERT INTO Members ( Name, Long, Lat, Number, Accuracy, AddressLine, AdminArea, PostalCode, LastUpdate, isInstalled ) VALUES ( "
	            						 + sqlValue(json_data.getString("Name")) + " ," + sqlValue(json_data.getString("Long")) + "," + " " + sqlValue(json_data.getString("Lat")) + "," + " "
	            						 + sqlValue(json_data.getString("Number")) + " ," + sqlValue(json_data.getString("Accuracy")) + " ," + sqlValue(json_data.getString("AddressLine")) + ", "
	            						 + sqlValue(json_data.getString("AdminArea")) + ", " + sqlValue(json_data.getString("PostalCode")) + ", " + sqlValue(json_data.getString("LastUpdate")) + ", " + sqlValue(json_data.getString("isInstalled")) + " )");
	                       }
	            	 }
	                 db.close();
	                 return WhatToReturn;
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	return "Error Parsing Data";
	                 }
	            }
	            Attempts = Attempts + 1;
	            // Only this method waits between passes, for one second after each failed pass 0
	            // to 4. A call that fails every time spends about five seconds sleeping on top of
	            // its request time.
	            try
	            {
					Thread.sleep(1000);
				}
	            catch (InterruptedException e)
	            {
					// An interrupt only cuts the wait short: the trace is printed, the thread's
					// interrupt status stays cleared, and the next pass starts at once.
					e.printStackTrace();
				}
            };
		        	return "Error In Data.\nContact Developer.";
		}
		else
		{
			return "No Internet";
		}
	}

	/**
	 * Posts Number and ID with WhatToDo=DeleteMember and changes nothing in the local database.
	 * The caller gets the server's first JSON object, or an error object with WhatHappened.
	 */
	public JSONObject DeleteMember(String Number, Context mContext, int ID)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		JSONObject Error = new JSONObject();
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    	nameValuePairs.add(new BasicNameValuePair("WhatToDo","DeleteMember"));
	    	nameValuePairs.add(new BasicNameValuePair("Number",Number));
	    	nameValuePairs.add(new BasicNameValuePair("ID",String.valueOf(ID)));
	    	
            int Attempts = 0;
            
            // Six passes at most. Errors on earlier passes are swallowed, and only pass 5 turns
            // them into an error object.
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error in http connection "+e.toString());
	                	  try
	                	  {
	                		Error.put("WhatHappened", "Error Sending Information");
	                	  }
	                	  catch (JSONException e1)
	                	  {
	                		e1.printStackTrace();
	                	  }
	                	  return Error;
	                  }
	             }
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error converting result "+e.toString());
	                  try
	                  {
	              		Error.put("WhatHappened", "Error Converting Result");
	              	  	}
	              	  catch (JSONException e1)
	              	  {
	              		e1.printStackTrace();
	              	  }
	              	  return Error;
	                   }
	             }
	             try{
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 // The server's own answer, whether success or refusal, is returned as soon as
	                 // it parses.
	                 return json_data;
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	try
	                	{
	                		Error.put("WhatHappened", "Error Paring Data");
	                	}
	                	catch (JSONException e1)
	                	{
	                		e1.printStackTrace();
	                	}
	                	return Error;
	                 }
	            }
	            Attempts = Attempts + 1;
            };
		         Log.e("log_tag", "Error In Data");
		         try
		         {
		        	Error.put("WhatHappened", "Error In Data.\nContact Developer.");
		         }
		         catch (JSONException e)
		         {
		        	e.printStackTrace();
		         }
		         return Error;
		}
		else
		{
			try
			{
				// With no connection the member is not removed on the server, and nothing happens
				// locally either.
				Error.put("WhatHappened", "No Internet");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return Error;
		}
	}

	/**
	 * Posts WhatToDo=SetUpMe with Number, Name, ID and TimeLeft and returns the server's first
	 * JSON object, or an error object with WhatHappened. ID and TimeLeft are already strings here,
	 * so they are sent exactly as given.
	 */
	public JSONObject SetUpMe(String ID, String Number, String Name, Context mContext, String TimeLeft)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		JSONObject Error = new JSONObject();
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    	nameValuePairs.add(new BasicNameValuePair("WhatToDo","SetUpMe"));
	    	nameValuePairs.add(new BasicNameValuePair("Number",Number));
	    	nameValuePairs.add(new BasicNameValuePair("Name",Name));
	    	nameValuePairs.add(new BasicNameValuePair("ID",ID));
	    	nameValuePairs.add(new BasicNameValuePair("TimeLeft",TimeLeft));
	    	
            int Attempts = 0;
            
            // Same retry rule as the other calls: a failure is final only when it happens on the
            // sixth pass.
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             }catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error in http connection "+e.toString());
	                	  try
	                	  {
	                		Error.put("WhatHappened", "Error Sending Information");
	                	  }
	                	  catch (JSONException e1)
	                	  {
	                		e1.printStackTrace();
	                	  }
	                	  return Error;
	                  }
	             }
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                            sb.append(line + "\n");
	                             }
	                      is.close();
	                      result=sb.toString();
	             }catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error converting result "+e.toString());
	                  try
	                  {
	              		Error.put("WhatHappened", "Error Converting Result");
	              	  	}
	              	  catch (JSONException e1)
	              	  {
	              		e1.printStackTrace();
	              	  }
	              	  return Error;
	                   }
	             }
	             try{
	                 JSONArray jArray = new JSONArray(result);
	                 JSONObject json_data = jArray.getJSONObject(0);
	                 // Returns the parsed first element unchanged; interpreting its fields is left
	                 // to the caller.
	                 return json_data;
	            }catch(JSONException e){
	                 if (Attempts >= 5)
	                 {
	                	Log.e("log_tag", "Error parsing data "+e.toString());
	                	try
	                	{
	                		Error.put("WhatHappened", "Error Paring Data");
	                	}
	                	catch (JSONException e1)
	                	{
	                		e1.printStackTrace();
	                	}
	                	return Error;
	                 }
	            }
	            Attempts = Attempts + 1;
            };
		         Log.e("log_tag", "Error In Data");
		         try
		         {
		        	Error.put("WhatHappened", "Error In Data.\nContact Developer.");
		         }
		         catch (JSONException e)
		         {
		        	e.printStackTrace();
		         }
		         return Error;
		}
		else
		{
			try
			{
				Error.put("WhatHappened", "No Internet");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return Error;
		}
	}

	/**
	 * Returning null means binding to this service yields no interface; its methods are reached
	 * only by calling them on an instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Reports whether Members holds a row for the number, after normalising ten-digit numbers. For
	 * example, "0123456789" passes the global-number check with length 10 and is looked up as
	 * "10123456789". An eleven-digit number, or one that fails isGlobalPhoneNumber, is looked up
	 * unchanged. Each call opens and closes its own database connection.
	 */
	private boolean NumberExists(String Number, Context context)
	{
		// Ten-digit numbers are stored with a leading country code
		if ((PhoneNumberUtils.isGlobalPhoneNumber(Number) == true) && (Number.length() == 10))
		{
			Number = "1" + Number;
		}
		FamilyLocatorDatabase db = new FamilyLocatorDatabase(context);
		db.open();
		Cursor a = db.rawQuery("select * from Members where Number = " + sqlValue(Number));
		// The cursor and the database are closed on both branches before returning, so no
		// connection outlives the call.
		if (a.getCount() != 0)
		{
			a.close();
			db.close();
			return true;
		}
		else
		{
			a.close();
			db.close();
		}
		return false;
	}

	/**
	 * Sends the device's registration ID with WhatToDo=RegisterID, passing the number in the
	 * MyNumber field. Returns true as soon as a reply contains "Accepted". Returns false when
	 * offline, or when the sixth pass fails or returns anything else.
	 */
	public static boolean UpdateRegistrationID(int ID, String Number, String RegistrationID, Context mContext)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		if (AppStatus.getInstance().isOnline(mContext))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    	nameValuePairs.add(new BasicNameValuePair("WhatToDo","RegisterID"));
	    	nameValuePairs.add(new BasicNameValuePair("ID",String.valueOf(ID)));
	    	nameValuePairs.add(new BasicNameValuePair("MyNumber",Number));
	    	nameValuePairs.add(new BasicNameValuePair("RegistrationID",RegistrationID));
	    	
            int Attempts = 0;
            
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             	}catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error parsing data "+e.toString());
	                	  // A sixth failure to send ends the method with false; earlier ones fall
	                	  // through and the pass is retried.
	                	  return false;
	                  }
	             	}
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                     	sb.append(line + "\n");
	                     	}
	                      is.close();
	                      result=sb.toString();
	             	}catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error parsing data "+e.toString());
	                  return false;
	                   }
	             	}
	             // This is a plain substring test on the raw body, so any reply containing
	             // "Accepted" anywhere counts as success. A reply without it is retried until pass
	             // 5.
	             if (result.contains("Accepted") == true)
	             {
	            	 return true;
	             }
	             else if (Attempts >= 5)
	             {
	            	 return false;
	             }
	            Attempts = Attempts + 1;
            }
		    return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Asks the server to drop this device's registration with WhatToDo=UnRegisterID. Nothing is
	 * sent when offline, when ID is 0, or when Number is null or empty; those cases return false
	 * at once.
	 */
	public static boolean UnRegistrationID(int ID, String Number, Context mContext)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		if (AppStatus.getInstance().isOnline(mContext) && (ID != 0) && (Number != null && Number.length() != 0))
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    	nameValuePairs.add(new BasicNameValuePair("WhatToDo","UnRegisterID"));
	    	nameValuePairs.add(new BasicNameValuePair("ID",String.valueOf(ID)));
	    	nameValuePairs.add(new BasicNameValuePair("MyNumber",Number));
	    	
            int Attempts = 0;
            
            while (Attempts <= 5)
            {
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 HttpPost httppost = new HttpPost(Information);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 // Success only means the request completed. The response is neither read nor
	                 // checked, so true is returned whatever the server answers.
	                 httpclient.execute(httppost);
	                 return true;
	             	}catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error parsing data "+e.toString());
	                	  // Only an exception on the sixth pass returns false; earlier exceptions
	                	  // lead to another attempt.
	                	  return false;
	                  }
	             	}
	            Attempts = Attempts + 1;
            };
		    return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Forwards the Information text to the recipient To through the WebRegID endpoint and turns
	 * the reply into a short status: "Accepted", "Failed", "No WebRegID", "Application
	 * Uninstalled", "No Internet" or an error message. Callers pass 0 for AlreadyAttempted; the
	 * method passes 1 when it calls itself again.
	 */
	public static String WebInstantUpdate(String To, String Information, int ID, Context mContext, int AlreadyAttempted)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		if (AppStatus.getInstance().isOnline(mContext))
		{
			
			// The full request, including the Information text, is logged at error level under
			// this tag on every call.
			Log.e("family.locator.rp","WhatToDo=WebInstantUpdate&ID=" + String.valueOf(ID) + "&To=" + To + "&Information=" + Information);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("WhatToDo","WebInstantUpdate"));
	    	nameValuePairs.add(new BasicNameValuePair("ID",String.valueOf(ID)));
	    	nameValuePairs.add(new BasicNameValuePair("To",To));
	    	nameValuePairs.add(new BasicNameValuePair("Information",Information));
	    	
            int Attempts = 0;
            
            while (Attempts <= 5)
            {
                 InputStream is = null;
                 String result = "";
	             try{
	                 HttpClient httpclient = new DefaultHttpClient();
	                 // Posts to WebRegID instead of Information. Inside this method the name
	                 // Information refers to the parameter, not to the endpoint constant.
	                 HttpPost httppost = new HttpPost(WebRegID);
	                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                 HttpResponse response = httpclient.execute(httppost);
	                 HttpEntity entity = response.getEntity();
	                 is = entity.getContent();
	             	}catch(Exception e){
	                  if (Attempts >= 5)
	                  {
	                	  Log.e("log_tag", "Error parsing data "+e.toString());
	                	  // After the sixth failure to send, this message is returned instead of
	                	  // "Failed".
	                	  return "Error communicating with website";
	                  }
	             	}
	             try{
	                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	                     StringBuilder sb = new StringBuilder();
	                     String line = null;
	                     while ((line = reader.readLine()) != null){
	                     	sb.append(line + "\n");
	                     	}
	                      is.close();
	                      result=sb.toString();
	             	}catch(Exception e){
	                   if (Attempts >= 5)
	                   {
	                  Log.e("log_tag", "Error parsing data "+e.toString());
	                  return "Error parsing data";
	                   }
	             	}
	             // The markers are tested in this order, so a reply containing "Accepted" wins
	             // over any other marker, and "Should be resent" is checked before the
	             // registration errors.
	             if (result.contains("Accepted") == true)
	             {
	            	return "Accepted"; 
	             }
	             else if (result.contains("Should be resent") == true && AlreadyAttempted == 0)
	             {
	            	 // The first "Should be resent" reply triggers exactly one new call with
	            	 // AlreadyAttempted set to 1. That call runs its own six-pass loop and its
	            	 // result is returned unchanged, so the request can be posted up to twelve
	            	 // times in total.
	            	 return WebInstantUpdate(To, Information, ID, mContext, 1); 
	             }
	             else if (result.contains("Should be resent") == true)
	             {
	            	 // A second "Should be resent", seen only inside the repeat call, is final and
	            	 // reported as "Failed".
	            	 return "Failed";
	             }
	             else if (result.contains("Invalid registration") == true)
	             {
	            	 // "Invalid registration" and "No WebReg ID" both map to the same "No
	            	 // WebRegID" status.
	            	 return "No WebRegID";
	             }
	             else if (result.contains("NotRegistered") == true)
	             {
	            	 // A "NotRegistered" reply is returned at once as "Application Uninstalled",
	            	 // without further passes.
	            	 return "Application Uninstalled";
	             }
	             else if (result.contains("No WebReg ID") == true)
	             {
	            	 return "No WebRegID";
	             }
	             else if (Attempts >= 5)
	             {
	            	 // A reply with none of the markers is retried, and on pass 5 it becomes
	            	 // "Failed".
	            	 return "Failed";
	             }
	            Attempts = Attempts + 1;
            };
            return "Failed";
		}
		else
		{
			// When offline nothing is sent, and this text lets callers tell that case apart from
			// "Failed".
			return "No Internet";
		}
	}
}
