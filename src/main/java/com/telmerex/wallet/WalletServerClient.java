package com.telmerex.wallet;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.wallet.handlers.BaseServerHandler;
import com.telmerex.wallet.handlers.ConnectionHandler;
import com.telmerex.wallet.handlers.ConnectionStatusHandler;
import com.telmerex.wallet.handlers.DataResponseHandler;
import com.telmerex.wallet.handlers.DeviceIdHandler;
import com.telmerex.wallet.handlers.OperationHandler;
import com.telmerex.wallet.handlers.WalletApplicationsHandler;
import com.telmerex.wallet.handlers.WalletTokenHandler;
import com.telmerex.wallet.listener.ExchangeDataListener;
import com.telmerex.wallet.listener.DeviceIdListener;
import com.telmerex.wallet.listener.InitiateRegistrationListener;
import com.telmerex.wallet.listener.NextOperationListener;
import com.telmerex.wallet.listener.SynchDeviceListener;
import com.telmerex.wallet.tasks.JsonRequestTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is communicating with the Wallet server. It is taking care about the connection and serialize and deserialize the json
 *
 */
public final class WalletServerClient
{	
	/**
	 * serverUrl, username and password must all be non-null before any request, otherwise
	 * openConnection throws ServerParamException.
	 */
	private String serverUrl = null;
	private String username = null;
	private String password = null;
	/**
	 * Sent only by calls that resume a session; when it is null those calls fall back to Basic
	 * auth.
	 */
	private String cookie = null;
	private Gson gson;
	/**
	 * Only the most recent task is held, so cancelRequest reaches only that one.
	 */
	private JsonRequestTask currentTask;
	/**
	 * Null means connections use a TlsSocketFactory built without explicit trust managers;
	 * otherwise the managers come from this store.
	 */
	private KeyStore trustStore = null;
	
	public WalletServerClient(Context c)
	{
		// This is a JVM-wide system property, so it disables keep-alive for every
		// HttpURLConnection in the process, not just this client.
		System.setProperty("http.keepAlive", "false");
		c.getSystemService(Context.TELEPHONY_SERVICE);
		
		//initialize gson
		gson = new Gson();
	}
	
	/**
	 * Adds a certificate to the pool of accepted certificates for the client. It is the user's responsibility to make sure that
	 * the certificate is properly coming from a trusted source.
	 * @param cert The certificate to add to the pool of accepted server certificates
	 * @param alias the alias of the certificate for internal storage
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws IOException 
	 */
	public final void addCertificate(Certificate cert, String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// The store is created lazily on the first certificate; load(null) initialises it empty.
		if (this.trustStore == null)
		{
			this.trustStore = KeyStore.getInstance("BKS");
			this.trustStore.load(null);
		}
		// Adding a certificate under an alias that already holds one replaces the earlier
		// certificate.
		this.trustStore.setCertificateEntry(alias, cert);
	}
	
	public final void clearCertificates() throws CertificateException, NoSuchAlgorithmException, IOException
	{
		// Later connections go back to the default socket factory, and the next addCertificate
		// starts a new empty store.
		this.trustStore = null;
	}

	/**
	 * Initiates a wallet registration for the device that is running this client.
	 * @param listener A listener that is notified in handler via callback
	 * @param registrationId the provided push registrationId, only sent if not empty
	 * @param walletId the walletId as specified in the application
	 * @param publicSeId the public identifier of the SE of this device
	 * @param types the type of push service this is for
	 * @param cud the cud, only sent if the SMC_DEFI profile is among the profile ids
	 * @param profileIds the profile ids of the setup to be used
	 * @param version the version string of the SDK
	 * @param info A List of Property objects containing information regarding the device to be communicated to the server
	 * @param confirmationMethod which method of user consent will be used
	 * @throws ServerParamException
	 */
	public final void initiateWalletRegistration(InitiateRegistrationListener listener, String registrationId, String walletId, String publicSeId, PushTypes types, String cud, List<ProfileIDs> profileIds, String version, List<Property> info, ConfirmationMethod confirmationMethod) throws ServerParamException
	{
		// url stays null when parsing fails, and openConnection then throws ServerParamException.
		// A null serverUrl gives "null/WalletServer/...", which has no protocol and fails the same
		// way.
		URL url = null;
		try
		{
			// Paths are appended with a leading slash, so a serverUrl ending in "/" yields a
			// double slash.
			url = new URL(serverUrl + "/WalletServer/InitiateWalletRegistration");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		// The connection is checked before the body is built, so missing parameters throw before
		// any JSON work. Passing no cookie means Basic auth.
		HttpURLConnection conn = this.openConnection(url, "POST", null);
		
		//create a json object 
		JSONObject init = new JSONObject();
		JSONObject initRequest = new JSONObject();
		JSONArray infoArray = new JSONArray();
		JSONArray profileArray = new JSONArray();
		
		boolean isSmcDefi = false;
		
		try 
		{
			//add the info
			JSONObject jsonInfo;
			// info and profileIds must be non-null; iterating a null list throws
			// NullPointerException.
			for (Property item : info)
			{
				jsonInfo = new JSONObject();
				jsonInfo.put("key", item.getKey());
				jsonInfo.put("value", item.getValue());
				infoArray.put(jsonInfo);
			}
			
			for (ProfileIDs item : profileIds)
			{
				// Set if SMC_DEFI appears anywhere in the list, not only last.
				if (item == ProfileIDs.SMC_DEFI)
				{
					isSmcDefi = true;
				}
				
				// Profiles are sent in the given order as their numeric types.
				profileArray.put(item.getType());
			}
			
			//put registration id if we have one
			if (registrationId != null && !registrationId.isEmpty())
			{
				initRequest.put("registrationId", registrationId);
			}
			initRequest.put("walletId", walletId);
			initRequest.put("pushType", types.getPushTypeName());
			initRequest.put("profileId", profileArray);
			initRequest.put("sdkVersion", version);
			initRequest.put("info", infoArray);
			initRequest.put("publicSEId", publicSeId);
			initRequest.put("confirmationMethod", confirmationMethod.getType());
			// cud is sent only with the SMC_DEFI profile and is dropped otherwise, even when
			// given.
			if (isSmcDefi)
			{
				initRequest.put("cud", cud);
			}
			// Body shape is {"initiateWalletRegistrationRequest": {...}}; every call below wraps
			// its fields in one named request object in the same way.
			init.put("initiateWalletRegistrationRequest", initRequest);
		} 
		catch (JSONException e)
		{
			// On a JSON error no request is sent from this method.
			return;
		}
		this.sendRequest(conn, new WalletTokenHandler(listener), init);
	}
	
	/**
	 * Registers the wallet for a given walletInstanceId/Token combination and retrieves a deviceId from the server
	 * @param listener The listener to notify once the deviceId is retrieved from the server
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param token the token to register the wallet with
	 * @throws ServerParamException
	 */
	public final void registerWallet(DeviceIdListener listener, String walletInstanceId, String token) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/RegisterWallet");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", null);
		
		//create a objects 
		JSONObject init = new JSONObject();
		JSONObject initRequest = new JSONObject();
		try 
		{
			initRequest.put("walletInstanceId", walletInstanceId);
			initRequest.put("token", token);
			init.put("registerWalletRequest", initRequest);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new DeviceIdHandler(listener), init);
	}
	
	/**
	 * Triggers an operation on the server to add an application to the wallet
	 * @param listener The listener to notify once the application is added to the server
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param walletAppId The walletAppId to add to the server
	 * @throws ServerParamException
	 */
	public final void addAppFromWallet(ConnectionListener listener, String walletInstanceId, String walletAppId) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/AddAppFromWallet");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", null);
		
		//create a objects 
		JSONObject addApp = new JSONObject();
		JSONObject addAppRequest = new JSONObject();
		try 
		{
			addAppRequest.put("walletInstanceId", walletInstanceId);
			addAppRequest.put("walletAppId", walletAppId);
			addApp.put("addAppFromWalletRequest", addAppRequest);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new ConnectionHandler(listener), addApp);
	}
	
	/**
	 * Triggers an operation on the server to add an application to the wallet, together with additional parameters
	 * @param listener The listener to notify once the application is added to the server
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param walletAppId The walletAppId to add to the server
	 * @param parameters additional parameters to communicate to the server
	 * @throws ServerParamException
	 */
	public final void addAppFromWalletWithParameters(ConnectionListener listener, String walletInstanceId, String walletAppId, List<Pair<String, String>> parameters) throws ServerParamException
	{
		URL url = null;
		try
		{
			// Same endpoint as addAppFromWallet; the only difference is the added parameters
			// array.
			url = new URL(serverUrl + "/WalletServer/AddAppFromWallet");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", null);
		
		//create a objects 
		JSONObject addApp = new JSONObject();
		JSONObject addAppRequest = new JSONObject();
		JSONArray params = new JSONArray();
		
		try 
		{
			//put extra parameters
			JSONObject param;
			// parameters must be non-null. Each pair becomes {"name": first, "value": second}.
			for (Pair<String, String> item : parameters)
			{
				param = new JSONObject();
				param.put("name", item.first);
				param.put("value", item.second);
				
				params.put(param);
			}
			
			addAppRequest.put("walletInstanceId", walletInstanceId);
			addAppRequest.put("walletAppId", walletAppId);
			addAppRequest.put("parameters", params);
			addApp.put("addAppFromWalletRequest", addAppRequest);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new ConnectionHandler(listener), addApp);
	}
	
	/**
	 * Removes an application from the persistent store on the server with the given parameters
	 * @param listener The listener to notify once the operation is finished
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param walletAppId The application's walletAppId to be removed
	 * @param qualifier The application's qualifier to be removed 
	 * @throws ServerParamException
	 */
	public final void removeAppFromWallet(ConnectionListener listener, String walletInstanceId, String walletAppId, int qualifier) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/RemoveAppFromWallet");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", null);
		
		//create a objects 
		JSONObject removeApp = new JSONObject();
		JSONObject removeAppRequest = new JSONObject();
		try 
		{
			removeAppRequest.put("walletInstanceId", walletInstanceId);
			removeAppRequest.put("walletAppId", walletAppId);
			// The qualifier goes out as a JSON number, not a string.
			removeAppRequest.put("qualifier", qualifier);
			
			removeApp.put("removeAppFromWalletRequest", removeAppRequest);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new ConnectionHandler(listener), removeApp);
	}

	/**
	 * Synchronizes all the installed applications with their respective parameters to the server.
	 * @param listener The listener to notify once the operation is finished
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param info a list of wallet application info elements, containing all the applications and their parameters. May be null
	 * @param resumeSession true if the cookie is to be resumed, false if a new session is to be started with the server
	 * @throws ServerParamException
	 */
	public final void synchDeviceFromWallet(SynchDeviceListener listener, String walletInstanceId, List<WalletApplicationInfo> info, boolean resumeSession) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/SynchDeviceFromWallet");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		// With resumeSession true the stored cookie replaces Basic auth; if no cookie is stored,
		// Basic auth is used anyway.
		HttpURLConnection conn = this.openConnection(url, "POST", resumeSession ? this.cookie : null);
		
		//create a objects 
		JSONObject synch = new JSONObject();
		JSONObject synchReq = new JSONObject();
		JSONArray infoArray = new JSONArray();
		
		try 
		{
			//add infos
			JSONObject infoJson;
			// A null list sends an empty walletApplicationInfo array.
			if (info != null)
			{
				String gsonString;
				for (WalletApplicationInfo applicationInfo : info)
				{
					// Serialised by Gson and reparsed so it can be nested as a JSONObject; the
					// JSON field names therefore follow WalletApplicationInfo's fields.
					gsonString = this.gson.toJson(applicationInfo);
					infoJson = new JSONObject(gsonString);
					
					infoArray.put(infoJson);
				}
			}
			
			synchReq.put("walletInstanceId", walletInstanceId);
			synchReq.put("walletApplicationInfo", infoArray);
			synch.put("synchDeviceFromWalletRequest", synchReq);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new WalletApplicationsHandler(listener), synch);
	}
	
	/**
	 * Polls for data that needs to be sent back from the exchange over the secure element
	 * @param listener The Listener to notify once the polling is finished
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param resumeSession true if the cookie is to be resumed, false if a new session is to be started with the server
	 * @throws ServerParamException
	 */
	public final void exchangeSEData(ExchangeDataListener listener, String walletInstanceId, boolean resumeSession) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/ExchangeSEData");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", resumeSession ? this.cookie : null);
		
		//create a objects 
		JSONObject exchange = new JSONObject();
		JSONObject exchangeReq = new JSONObject();
		
		try 
		{
			exchangeReq.put("walletInstanceId", walletInstanceId);
			exchange.put("exchangeSEDataRequest", exchangeReq);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new DataResponseHandler(listener), exchange);
	}
	
	/**
	 * Sends a single datagram back to the server for further processing
	 * @param listener the listener to notify once the data is sent back
	 * @param operationId the operationId given from the initiating exchange operation
	 * @param data the data to send in byte format
	 * @param resumeSession true if the cookie is to be resumed, false if a new session is to be started with the server
	 * @throws ServerParamException
	 */
	public final void exchangeSEDataResult(ConnectionListener listener, long operationId, byte[] data, boolean resumeSession) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/ExchangeSEDataResult");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", resumeSession ? this.cookie : null);
		
		//create a objects 
		JSONObject result = new JSONObject();
		JSONObject resultReq = new JSONObject();
		
		try 
		{
			// DEFAULT wraps lines at 76 characters and adds a trailing newline. For example, 57
			// bytes encode to one 76-character line plus a newline, unlike the NO_WRAP encoding
			// used for the auth header.
			String encoded = Base64.encodeToString(data, Base64.DEFAULT);
			
			// The exchange is identified by operationId alone; no walletInstanceId is sent.
			resultReq.put("operationId", operationId);
			resultReq.put("data", encoded);
			result.put("exchangeSEDataResultRequest", resultReq);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new ConnectionHandler(listener), result);
	}
	
	/**
	 * Sends a signal to the server to instruct for the next operation
	 * @param listener the listener to notify once the next operation was successfully generated
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param newSession If a new session is to be started with the server or the cookie is to be resumed
	 * @throws ServerParamException
	 */
	public final void nextOperation(NextOperationListener listener, String walletInstanceId, boolean newSession) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/NextOperation");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		// The flag is inverted compared with the other calls: true starts a new session with Basic
		// auth, and false sends the stored cookie.
		HttpURLConnection conn = this.openConnection(url, "POST", newSession ? null : this.cookie);
		
		//create a objects 
		JSONObject next = new JSONObject();
		JSONObject nextReq = new JSONObject();
		
		try 
		{
			nextReq.put("walletInstanceId", walletInstanceId);
			next.put("nextOperationRequest", nextReq);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new OperationHandler(listener), next);
	}
	
	/**
	 * Updates the push registration id associated with the wallet on the server
	 * @param listener the listener to notify once the update was successful
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @param newRegistrationId the new push registration id to record
	 * @param types the type of push service this is for
	 * @throws ServerParamException
	 */
	public final void updatePushId(ConnectionListener listener, String walletInstanceId, String newRegistrationId, PushTypes types) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/UpdatePushId");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", null);
		
		//create a objects 
		JSONObject update = new JSONObject();
		JSONObject updateReq = new JSONObject();
		
		try 
		{
			updateReq.put("newRegistrationId", newRegistrationId);
			updateReq.put("walletInstanceId", walletInstanceId);
			updateReq.put("pushType", types.getPushTypeName());
			update.put("updatePushIdRequest", updateReq);
		} 
		catch (JSONException e)
		{
		}
		// Uses ConnectionStatusHandler, whereas the other ConnectionListener calls use
		// ConnectionHandler.
		this.sendRequest(conn, new ConnectionStatusHandler(listener), update);
	}
	
	/**
	 * Unregisters the device that is running this client from the server
	 * @param listener the listener to notify once the operation is finished
	 * @param walletInstanceId the walletInstanceId previously retrieved from the server
	 * @throws ServerParamException
	 */
	public final void unregisterWallet(ConnectionListener listener, String walletInstanceId) throws ServerParamException
	{
		URL url = null;
		try
		{
			url = new URL(serverUrl + "/WalletServer/UnregisterWallet");
		} 
		catch (MalformedURLException e) 
		{
		}
		
		HttpURLConnection conn = this.openConnection(url, "POST", null);
		
		//create a objects 
		JSONObject unregister = new JSONObject();
		JSONObject unregisterReq = new JSONObject();
		
		try 
		{
			unregisterReq.put("walletInstanceId", walletInstanceId);
			unregister.put("unregisterWalletRequest", unregisterReq);
		} 
		catch (JSONException e)
		{
		}
		this.sendRequest(conn, new ConnectionHandler(listener), unregister);
	}
	
	private void sendRequest(HttpURLConnection conn, BaseServerHandler handler, JSONObject json)
	{
		// Each call replaces currentTask; an earlier task keeps running but can no longer be
		// cancelled through cancelRequest.
		this.currentTask = new JsonRequestTask(conn, handler, json, this);
		this.currentTask.execute();
	}
	
	/**
	 * Validates the parameters and configures TLS, timeouts and authentication. The request body
	 * is left for JsonRequestTask to write.
	 */
	private HttpURLConnection openConnection(URL url, String requestMethod, String cookie) throws ServerParamException
	{
		// A null url with all three fields set still throws, with all flags true.
		if (url == null || this.serverUrl == null || this.username == null || this.password == null)
		{
			throw new ServerParamException((this.username != null), (this.password != null), (this.serverUrl != null));
		}
		
		HttpURLConnection conn = null;
		try
		{
			TlsSocketFactory socketFactory = null;
			if (this.trustStore != null)
			{
				try
				{
					// Trust managers use the platform default algorithm, initialised with only the
					// certificates added through addCertificate.
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(this.trustStore);
					socketFactory = new TlsSocketFactory(tmf.getTrustManagers());
				} 
				catch (KeyStoreException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				socketFactory = new TlsSocketFactory();
			}
			
			//connect to the server and execute the post request
			// openConnection does not connect yet, so headers and the method can still be set
			// below.
			conn = (HttpURLConnection) url.openConnection();
			// TLS settings apply only to https URLs; a plain http serverUrl skips both the custom
			// trust managers and hostname verification.
			if (conn instanceof HttpsURLConnection)
			{
				((HttpsURLConnection)conn).setSSLSocketFactory(socketFactory);
				((HttpsURLConnection)conn).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			}
			// Read timeout 65000 ms (65 s), connect timeout 15000 ms (15 s).
			conn.setReadTimeout(65000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod(requestMethod);
            // Needed so that JsonRequestTask can write the JSON body.
            conn.setDoOutput(true);
            
            // Each request carries either Basic auth or the cookie, never both.
            if (cookie == null)
            {
	            //add the authentication as http basic auth.
	            conn.setRequestProperty("Authorization", "Basic " +
	                 Base64.encodeToString((this.username + ":" + this.password).getBytes("UTF-8"), Base64.NO_WRAP));
            }
            else
            {
            	conn.setRequestProperty("Cookie", cookie);
            }
		} 
		catch (IOException e)
		{
		} 
		catch (NoSuchAlgorithmException e)
		{
		}
		catch (KeyManagementException e)
		{
		}
		
		return conn;
	}
	
	/**
	 * Cancels the request that is currently in progress
	 */
	public final void cancelRequest()
	{
		if (this.currentTask != null)
		{
			// Passing true lets a running task be interrupted, not only a task that has not
			// started.
			this.currentTask.cancel(true);
		}
	}
	
	/**
	 * Sets the cookie to use with further open connections
	 * @param cookie the cookie to use, null if a new session should be opened
	 */
	public final void setCookie(String cookie)
	{
		// Only calls with a resume or new-session flag read this; null makes them use Basic auth.
		this.cookie = cookie;
	}
	
	/**
	 * Gets the currently set username
	 * @return The username used for the request
	 */
	public final String getUsername() {
		return username;
	}

	/**
	 * Sets the username used for the request
	 * @param username the username for the request
	 */
	public final void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Gets the currently set password
	 * @return The password used for the request
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * Sets the password used for the request
	 * @param password the password for the request
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gets the currently set server url
	 * @return The server URL to connect to
	 */
	public final String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Sets the server URL used for the request
	 * @param serverUrl the server URL for the request
	 */
	public final void setServerUrl(String serverUrl) {
		// Setting null, or a value that does not parse as a URL, makes the next request throw
		// ServerParamException.
		this.serverUrl = serverUrl;
	}
}
