/*
 * Connects one virtual card to an agent object and to a remote card server. The constructor gets
 * agent code from preferences or a GetSpec download, or uses the bundled AgentImpl when spec JSON
 * is given. Downloaded bytes can be checked against an MD5 hex hash, written to a temporary jar
 * and scanned for an Agent subtype. The agent is created and initialized on a background InitTask
 * thread, so agent may still be null right after construction. Each start method runs its task on
 * a dedicated thread that passes a TransceiveData to the shared ConnectorWorker, while agent code
 * and data are kept in default SharedPreferences keyed by card number.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ellatro.virtualcard.VirtualCardInterface.Message;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javacard.framework.APDU;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final public class CardAgentConnector
{
	/**
	 * Set by the constructor and reset to null whenever instantiation or init fails; several
	 * methods treat null here as "not initialized".
	 */
	Class<?> agentClass = null;
	/**
	 * Created by InitTask or replaced through setInstance; the permission getters cast it to Agent
	 * without a null check, so they need init to have finished.
	 */
	Object agent = null;
	private ConnectorWorker worker = null;
	CardListener listener = null;
	VirtualCard card = null;
	private String cardNumber = null;
	APDU apdu = null;
	/**
	 * Changed only by markBusy and markNotBusy, each of which also posts a status message.
	 */
	private boolean busy = false;
	Context context = null;
	private Pin pin = null;
	private String token = null;
	private OAuthConsumer consumer = null;
	CardStore store = null;
	private String deviceId = null;
	/**
	 * Raw agent code, either decoded from preferences or downloaded; saveState writes it back
	 * under "agent_" plus the card number.
	 */
	private byte[] agentBytes = null;
	/**
	 * Each of these nine threads backs one start method, which refuses a new start with CLASS_BUSY
	 * while the previous thread of the same kind is alive.
	 */
	Thread transceiveThread = null;
	Thread reconnectThread = null;
	Thread syncThread = null;
	Thread pollThread = null;
	Thread refreshThread = null;
	Thread cleanupThread = null;
	Thread updateThread = null;
	Thread approvalThread = null;
	Thread notifyThread = null;

	/**
	 * j selects the path: null means load or download agent code, non-null means use AgentImpl
	 * initialized with j. When hash is non-null it must equal the lowercase 32-digit MD5 hex of
	 * the agent bytes. Failures surface as IOException messages such as BAD_PARAM, BAD_CONSUMER,
	 * BAD_DEVICE, BAD_CONNECTION, BAD_HASH, CLASS_NOT_FOUND and INIT_ERROR.
	 */
	CardAgentConnector(CardListener l, VirtualCard v, String c, JSONObject j, Context ct, String t, Pin p, OAuthConsumer co, String dId, String hash) throws IOException
		{
		cardNumber = c;
		listener = l;
		card = v;
		context = ct;
		pin = p;
		token = t;
		consumer = co;
		deviceId = dId;
		if(j == null)
			{
			// Stored bytes are tried first; a read failure, including no stored agent, clears the
			// listener's local state and falls through to the download below.
			try { agentBytes = loadAgentBytes(); }
			catch (IOException iox) { listener.clearLocalState(); }
			if(agentBytes == null)
				{
				String url = null;
				try
					{
					// Parameters are URL-encoded as ISO-8859-1, and optional ones are added only
					// when present; with a consumer the finished URL is OAuth-signed, so signing
					// has to come after the last parameter.
					url = VirtualCard.getServerUrl() + "GetSpec?";
					url += "DEVICE=" + URLEncoder.encode(deviceId, "ISO-8859-1");
					// The first call for a sender ID performs a GCM registration here, so the
					// constructor can block on the network at this point.
					url += "&REG_ID=" + URLEncoder.encode(getOrRegisterClientId(ct), "ISO-8859-1");
					if(c != null) { url += "&CARD=" + URLEncoder.encode(c, "ISO-8859-1"); }				
					if(p != null) { url += "&PIN=" + URLEncoder.encode(p.getPin(), "ISO-8859-1"); }				
					if(t != null) { url += "&TOKEN=" + URLEncoder.encode(t, "ISO-8859-1"); }
					if(co != null) { url = co.sign(url); }
					}
				catch(UnsupportedEncodingException uex) { throw new IOException("BAD_PARAM"); }
				catch (OAuthMessageSignerException e) { throw new IOException("BAD_CONSUMER"); }
				catch (OAuthCommunicationException e) { throw new IOException("BAD_CONSUMER"); }
				catch (OAuthExpectationFailedException e) { throw new IOException("BAD_CONSUMER"); }
				// Starting at 200 means a failure before any response code is read maps to
				// BAD_CONNECTION, while a server answer such as 404 makes getInputStream fail with
				// code 404 and maps to BAD_DEVICE.
				int code = 200;
				try
					{
					HttpURLConnection urlConnection = (HttpURLConnection)(new URL(url)).openConnection();
					code = urlConnection.getResponseCode();
				    InputStream in = urlConnection.getInputStream();
					try
						{
						// The buffer grows by copying on each read; reads of 4096 and then 100
						// bytes give arrays of 4096 and then 4196 bytes.
						byte[] b = new byte[0];
						byte[] chunk = new byte[4096];
						int n;
						while( ( n = in.read( chunk ) ) != -1 )
							{
							int newLen = b.length + n;
							byte[] total = new byte[newLen];
							System.arraycopy(b, 0, total, 0, b.length);
							System.arraycopy(chunk, 0, total, b.length, n);
							b = total;
							}
						agentBytes = b;
						}
					finally
						{
						if(in != null) { in.close(); }
						}
					}
				catch(IOException e)
					{
					if(code != 200)
						{ throw new IOException("BAD_DEVICE"); }
					throw new IOException("BAD_CONNECTION");
					}
				}
			if(hash != null)
				{
				MessageDigest md = null;
				try { md = MessageDigest.getInstance("MD5"); }
				catch(NoSuchAlgorithmException ex) { throw new IOException("BAD_HASH"); }
				byte[] digest = md.digest(agentBytes);
				// Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so the
				// loop pads back to 32 digits; a digest whose first byte is 0x0a gives 31 digits
				// and gains one "0".
				BigInteger bigInt = new BigInteger(1,digest);
				String md5Hex = bigInt.toString(16);
				while(md5Hex.length() < 32)
					{ md5Hex = "0" + md5Hex; }
				if(!md5Hex.equals(hash))
					{ throw new IOException("BAD_HASH"); }
				}
			DexFile dx = null;
			File tmpFile = null;
			File tmpFileLib = null;
			FileOutputStream os = null;
			try
				{
				// The jar goes into the app's files directory, and the optimized output path is
				// the same name with ".odex" appended.
				tmpFile = File.createTempFile("tmp", ".jar", ct.getFilesDir());
				tmpFileLib = new File(tmpFile.getAbsolutePath() + ".odex");
				}
		    catch(IOException ex) { throw new IOException("BAD_FILE_HANDLE"); }
		    try
		    	{
			    // On a write failure both temporary files are removed instead of throwing.
			    os = new FileOutputStream(tmpFile);
				os.write(agentBytes, 0, agentBytes.length);
		    	}
	    	catch (FileNotFoundException e)
	    		{
	    		tmpFile.delete();
	    		tmpFileLib.delete();
	    		}
			catch(IOException ex)
				{
	    		tmpFile.delete();
	    		tmpFileLib.delete();
				}
    		finally
    			{
    			if(os != null)
    				{ os.close(); }
    			}
			// DexFile is used only to list class names; the classes themselves are loaded through
			// the DexClassLoader below, whose parent is the app class loader.
			try
				{ dx = DexFile.loadDex(tmpFile.getAbsolutePath(), tmpFileLib.getAbsolutePath(), 0); }
			catch (IOException e)
				{
	    		tmpFile.delete();
	    		tmpFileLib.delete();
				throw new IOException("CLASS_NOT_FOUND");
				}
			DexClassLoader loader = new DexClassLoader(tmpFile.getAbsolutePath(), ct.getFilesDir().getAbsolutePath(), null, ct.getClassLoader());
			// the first class in the downloaded dex that implements Agent becomes the agent
			Enumeration<String> classes = dx.entries();
			// Entries that fail to load are skipped by clearing agentClass; on a match the worker,
			// APDU and CardStore are created before init starts with the loader and no spec JSON.
			while(classes.hasMoreElements())
				{
				try
					{
					Class<?> candidate = loader.loadClass(classes.nextElement());
					if(Agent.class.isAssignableFrom(candidate))
						{
						agentClass = candidate;
						worker = new ConnectorWorker(this);
						apdu = new APDU();
						try { store = new CardStore(this); }
						catch(IOException ex)
							{
							agentClass = null;
				    		tmpFile.delete();
				    		tmpFileLib.delete();
							throw new IOException("INIT_ERROR");
							}
						startInit(loader, null);
						break;
						}
					}
				catch(ClassNotFoundException cnf) { agentClass = null; }
				catch(NoClassDefFoundError cnf) { agentClass = null; }
				}
	    	// Both temporary files are removed on every path that reaches here, whether or not an
	    	// agent class was found.
	    	tmpFile.delete();
	    	tmpFileLib.delete();
			if(agentClass == null)
				{ throw new IOException("INIT_ERROR"); }
			return;
			}
		else
			{
			// No code is loaded on this path; j is handed to the bundled agent's init.
			agentClass = AgentImpl.class;
			worker = new ConnectorWorker(this);
			apdu = new APDU();
			try { store = new CardStore(this); }
			catch(IOException ex)
				{
				agentClass = null;
				throw new IOException("INIT_ERROR");
				}
			startInit(null, j);
			}
		}

	/**
	 * Reads the registration ID cached for the current sender ID; returns null when none has been
	 * saved.
	 */
	private String loadClientId(Context c)
	{
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences( c );
		return sPrefs.getString ("client_id_" + VirtualCard.getSenderId(), null);
    }

	/**
	 * Uses the same key as loadClientId; commit writes synchronously.
	 */
	private void saveClientId(String s, Context c)
	{
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences( c );
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putString("client_id_" + VirtualCard.getSenderId(), s);
		editor.commit();
	}

	/**
	 * Returns the cached ID, or registers with GCM for the sender ID and caches the result, so
	 * registration happens once per sender ID while preferences are kept.
	 */
	private String getOrRegisterClientId(Context c) throws IOException
	{
		String ret = loadClientId(c);
		if (ret == null)
			{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
			ret = gcm.register(VirtualCard.getSenderId());
			saveClientId(ret, c);
			}
		return ret;
	}

	/**
	 * With an agent class set, returns locally stored agent data wrapped as {className: {type:
	 * "java.lang.String", value: data}} without contacting the server. If that fails, for example
	 * with NO_AGENT_DATA, it falls back to a GET on GetPersistentData. The reply must be JSON with
	 * a one-character status; '0' returns its "data" object, or null when that key is absent.
	 */
	final JSONObject getPersistentData() throws IOException
		{
		if(agentClass != null)
			{ try
				{
				JSONObject ret = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("type", String.class.getCanonicalName());
				data.put("value", loadAgentData());
				ret.put(agentClass.getCanonicalName(), data);
				return ret;
				}
			catch(JSONException exc) { }
			catch(IOException exc) { }
			}
		String resp = null;
		try
			{
			HttpClient httpclient = new DefaultHttpClient();
			String url = VirtualCard.getServerUrl() + "GetPersistentData?";
			url += "DEVICE=" + URLEncoder.encode(deviceId, "ISO-8859-1");
			if(cardNumber != null)
				{ url += "&CARD=" + URLEncoder.encode(cardNumber, "ISO-8859-1"); }
			if(pin != null)
				{ url += "&PIN=" + URLEncoder.encode(pin.getPin(), "ISO-8859-1"); }
			if(token != null)
				{ url += "&TOKEN=" + URLEncoder.encode(token, "ISO-8859-1"); }
			HttpGet httpget = new HttpGet(url);
			if(consumer != null)
				{ consumer.sign(httpget); }
			HttpResponse response = httpclient.execute(httpget);
			// This plain IOException is caught just below and rethrown as BAD_CONNECTION.
			if (response.getStatusLine().getStatusCode()!=200)
				{ throw new IOException(); }
			HttpEntity entity = response.getEntity();
			resp = EntityUtils.toString(entity);
			}
		catch(UnsupportedEncodingException uex)
			{ throw new IOException("BAD_PARAM"); }
		catch(IOException ex)
			{ throw new IOException("BAD_CONNECTION"); }
		catch (OAuthMessageSignerException e)
			{ throw new IOException("BAD_CONSUMER"); }
		catch (OAuthCommunicationException e)
			{ throw new IOException("BAD_CONSUMER"); }
		catch (OAuthExpectationFailedException e)
			{ throw new IOException("BAD_CONSUMER"); }
		JSONObject json = null;
		String status = null;
		byte stat = (byte)0xFF;
		try
			{
			json = new JSONObject(resp);
			status = json.getString("status");
			}
		catch (JSONException e)
			{ throw new IOException(); }
		// The status must be exactly one character; empty or longer strings are rejected.
		if(status == null || status.length() != 1)
			{ throw new IOException(); }
		// '1' maps to BAD_CREDENTIAL, '2' to BAD_DEVICE, '3' to NO_CARD, '5' to NO_PIN and '6' to
		// BAD_PIN; any other character except '0' throws with no message.
		stat = (byte)status.toCharArray()[0];
		if(stat == (byte)'1')
			{ throw new IOException("BAD_CREDENTIAL"); }
		if(stat == (byte)'2')
			{ throw new IOException("BAD_DEVICE"); }
		if(stat == (byte)'5')
			{ throw new IOException("NO_PIN"); }
		if(stat == (byte)'6')
			{ throw new IOException("BAD_PIN"); }
		if(stat == (byte)'3')
			{ throw new IOException("NO_CARD"); }
		if(stat != (byte)'0')
			{ throw new IOException(); }
		JSONObject ret = null;
		try { ret = (JSONObject)json.get("data"); }
		catch (JSONException e) { }
		return ret;
		}

	/**
	 * Posts j as a form field to SetPersistentData, using the same credentials as
	 * getPersistentData; unlike the getter, each failure first posts a Message with a numeric code
	 * to the listener. A null j sends no DATA field.
	 */
	final void setPersistentData(JSONObject j) throws IOException
		{
		// A 64001-character JSON string throws DATA_LENGTH_ERROR before any network call, while
		// exactly 64000 characters passes.
		if(j != null && j.toString().length() > 64000)
			{ throw new IOException("DATA_LENGTH_ERROR"); }
		String resp = null;
		try
			{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(VirtualCard.getServerUrl() + "SetPersistentData");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			if(token != null)
				{ nameValuePairs.add(new BasicNameValuePair("TOKEN", token)); }
			if(pin != null)
				{ nameValuePairs.add(new BasicNameValuePair("PIN", pin.getPin())); }
			if(cardNumber != null)
				{ nameValuePairs.add(new BasicNameValuePair("CARD", cardNumber)); }
			nameValuePairs.add(new BasicNameValuePair("DEVICE", deviceId));
			if(j != null)
				{ nameValuePairs.add(new BasicNameValuePair("DATA", j.toString())); }
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			if(consumer != null)
				{ consumer.sign(httppost); }
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode()!=200)
				{
				Message msg = new Message(card, cardNumber, "remote server error", (short) 11, null);
				listener.postMessage(msg);
				throw new IOException("BAD_CREDENTIAL");
				}
			HttpEntity entity = response.getEntity();
			resp = EntityUtils.toString(entity);
			}
		catch(IOException ioex)
			{
			Message msg = new Message(card, cardNumber, "no connection is available", (short) 8, null);
			listener.postMessage(msg);
			throw new IOException("BAD_CONNECTION");
			}
		catch (OAuthMessageSignerException e)
			{
			Message msg = new Message(card, cardNumber, "consumer data not valid", (short) 20, null);
			listener.postMessage(msg);
			throw new IOException("BAD_CONSUMER");
			}
		catch (OAuthCommunicationException e)
			{
			Message msg = new Message(card, cardNumber, "consumer data not valid", (short) 20, null);
			listener.postMessage(msg);
			throw new IOException("BAD_CONSUMER");
			}
		catch (OAuthExpectationFailedException e)
			{
			Message msg = new Message(card, cardNumber, "consumer data not valid", (short) 20, null);
			listener.postMessage(msg);
			throw new IOException("BAD_CONSUMER");
			}
		JSONObject json = null;
		String status = null;
		byte stat = (byte)0xFF;
		try
			{
			json = new JSONObject(resp);
			status = json.getString("status");
			}
		catch (JSONException e)
			{
			Message msg = new Message(card, cardNumber, "unknown error", (short) 9, null);
			listener.postMessage(msg);
			throw new IOException();
			}
		if(status == null || status.length() != 1)
			{
			Message msg = new Message(card, cardNumber, "unknown error", (short) 9, null);
			listener.postMessage(msg);
			throw new IOException();
			}
		// Uses the same status mapping as getPersistentData, posting message codes 3, 4, 5, 7 and
		// 22 for '1', '2', '3', '5' and '6'; only '0' returns normally.
		stat = (byte)status.toCharArray()[0];
		if(stat == (byte)'1')
			{
			Message msg = new Message(card, cardNumber, "credential data is incorrect", (short) 3, null);
			listener.postMessage(msg);
			throw new IOException("BAD_CREDENTIAL");
			}
		if(stat == (byte)'2')
			{
			Message msg = new Message(card, cardNumber, "device does not match in database", (short) 4, null);
			listener.postMessage(msg);
			throw new IOException("BAD_DEVICE");
			}
		if(stat == (byte)'5')
			{
			Message msg = new Message(card, cardNumber, "no pin in database", (short) 7, null);
			listener.postMessage(msg);
			throw new IOException("NO_PIN");
			}
		if(stat == (byte)'6')
			{
			Message msg = new Message(card, cardNumber, "incorrect pin", (short) 22, null);
			listener.postMessage(msg);
			throw new IOException("BAD_PIN");
			}
		if(stat == (byte)'3')
			{
			Message msg = new Message(card, cardNumber, "no card match in database", (short) 5, null);
			listener.postMessage(msg);
			throw new IOException("NO_CARD");
			}
		if(stat != (byte)'0')
			{
			Message msg = new Message(card, cardNumber, "unknown error", (short) 9, null);
			listener.postMessage(msg);
			throw new IOException();
			}
		}

	/**
	 * Delegates to the listener, always passing false.
	 */
	final CardListener.Session getSession() throws IOException
		{ return listener.getSession(false); }

	/**
	 * worker is created alongside agentClass on both constructor paths, so it is non-null for any
	 * connector whose constructor returned.
	 */
	final void startAgent() throws IOException
		{ worker.start(); }

	final void stopAgent() throws IOException
		{ worker.stop(); }

	/**
	 * These getters cast agent to Agent; before InitTask finishes, or after an init failure resets
	 * it to null, they throw NullPointerException.
	 */
	final AidRegistration getAidRegistration2()
		{ return ((Agent)agent).getAidRegistration(); }

	final boolean isNfcAllowed()
		{ return ((Agent)agent).getAllowNfcTransactions(); }

	final boolean isSocketAllowed()
		{ return ((Agent)agent).getAllowSocketTransactions(); }

	final boolean isSoftAllowed()
		{ return ((Agent)agent).getAllowSoftTransactions(); }

	final boolean isBusy()
		{ return busy; }

	/**
	 * Posts message code 1, while markNotBusy posts code 2.
	 */
	final void markBusy()
		{
		busy = true;
		Message msg = new Message(card, cardNumber, "card is busy", (short) 1, null);
		listener.postMessage(msg);
		}

	final void markNotBusy()
		{
		busy = false;
		Message msg = new Message(card, cardNumber, "card is not busy", (short) 2, null);
		listener.postMessage(msg);
		}

	/**
	 * Runs on the caller's thread; each start task calls this from its own thread.
	 */
	final void transceive(TransceiveData d) throws IOException
		{ worker.transceive(d); }

	/**
	 * Java-serializes the agent and stores it as Base64 under "agentData_" plus the card number.
	 * When this card's "encrypt_" flag is set, the listener encrypts the bytes first.
	 */
	private void saveAgentData() throws IOException
		{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bs);
		os.writeObject(agent);
		os.close();
		loadAgentBytes();
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sPrefs.edit();
		if(PreferenceManager.getDefaultSharedPreferences( context ).getBoolean("encrypt_" + cardNumber, false))
			{ editor.putString("agentData_" + cardNumber, Base64.encodeToString(listener.encrypt(bs.toByteArray()), Base64.DEFAULT)); }
		else
			{ editor.putString("agentData_" + cardNumber, Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT)); }
		editor.commit();
		}

	/**
	 * Stores the serialized agent unencrypted in CardStore under the agent class's canonical name,
	 * not in default preferences.
	 */
	final void saveAgent() throws IOException
		{
		if(agent == null || agentClass == null)
			{ throw new IOException("INIT_ERROR"); }
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bs);
		os.writeObject(agent);
		os.close();
		Editor editor = store.edit();
		editor.putString(agentClass.getCanonicalName(), Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT));
		editor.commit();
		}

	/**
	 * Only checks that an agent exists, then clears the listener's local state.
	 */
	final void verifyState() throws IOException
		{
		if(agent == null || agentClass == null)
			{ throw new IOException("INIT_ERROR"); }
		listener.clearLocalState();
		}

	/**
	 * The encrypt flag is committed before saveAgentData runs, because that method reads the flag
	 * back to choose its mode. The bytes under "agent_" are what the constructor's loadAgentBytes
	 * reads on a later start, so a saved card skips the download.
	 */
	final void saveState(boolean encrypt) throws IOException
		{
		if(agent == null || agentClass == null)
			{ throw new IOException("SAVE_STATE_LOCAL_ERROR"); }
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putBoolean("encrypt_" + cardNumber, encrypt);
		if(encrypt)
			{ editor.putString("agent_" + cardNumber, Base64.encodeToString(listener.encrypt(agentBytes), Base64.DEFAULT)); }
		else
			{ editor.putString("agent_" + cardNumber, Base64.encodeToString(agentBytes, Base64.DEFAULT)); }
		editor.commit();
		saveAgentData();
		listener.localStateSaved();
		}

	/**
	 * Always returns Base64 of the plain serialized agent: encrypted data is decoded, decrypted
	 * and re-encoded first.
	 */
	final String loadAgentData() throws IOException
		{
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String data = sPrefs.getString("agentData_" + cardNumber, null);
		if(data == null)
			{ throw new IOException("NO_AGENT_DATA"); }
		if(PreferenceManager.getDefaultSharedPreferences( context ).getBoolean("encrypt_" + cardNumber, false))
			{
			data = Base64.encodeToString(listener.decrypt(Base64.decode(data, Base64.DEFAULT)), Base64.DEFAULT);
			}
		return data;
		}

	/**
	 * Throws NO_AGENT when nothing is stored, and decrypts only when this card's encrypt flag is
	 * set.
	 */
	private byte[] loadAgentBytes() throws IOException
		{
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String data = sPrefs.getString("agent_" + cardNumber, null);
		if(data == null)
			{ throw new IOException("NO_AGENT"); }
		byte[] dData = Base64.decode(data, Base64.DEFAULT);
		if(PreferenceManager.getDefaultSharedPreferences( context ).getBoolean("encrypt_" + cardNumber, false))
			{ dData = listener.decrypt(dData); }
		return dData;
		}

	private void notifyError(String s, short c, Exception e)
		{
		Message msg = new Message(card, cardNumber, s, c, e);
		listener.postMessage(msg);
		}

	/**
	 * Calls init(CardListener, JSONObject) on the agent by reflection. A missing class or
	 * instance, or any reflection failure, clears agentClass and agent and throws INIT_ERROR; this
	 * includes an exception thrown by init itself, which arrives as InvocationTargetException.
	 */
	private void initAgent(JSONObject j) throws IOException
		{
		if(agentClass != null && agent != null)
			{
			try
				{
				Class<?>[] s = new Class[] { CardListener.class, JSONObject.class };
				Method m = agentClass.getMethod("init", s);
				m.invoke(agent, listener, j);
				}
			catch (IllegalAccessException ie)
				{
				agentClass = null;
				agent = null;
				throw new IOException("INIT_ERROR");
				}
			catch (NoSuchMethodException ie)
				{
				agentClass = null;
				agent = null;
				throw new IOException("INIT_ERROR");
				}
			catch (InvocationTargetException ie)
				{
				agentClass = null;
				agent = null;
				throw new IOException("INIT_ERROR");
				}
			catch (IllegalArgumentException ie)
				{
				agentClass = null;
				agent = null;
				throw new IOException("INIT_ERROR");
				}
			catch (SecurityException ie)
				{
				agentClass = null;
				agent = null;
				throw new IOException("INIT_ERROR");
				}
			return;
			}
		else
			{
			agentClass = null;
			agent = null;
			throw new IOException("INIT_ERROR");
			}
		}

	/**
	 * Replaces the agent object while leaving agentClass unchanged.
	 */
	final public void setInstance(Object obj)
		{ agent = obj; }

	/**
	 * Starts InitTask on an untracked thread, with no CLASS_BUSY check unlike the start methods.
	 */
	private void startInit(ClassLoader l, JSONObject j)
		{
		Thread t = new Thread(new InitTask(l, j));
		t.start();
		}

	/**
	 * Creates the agent with agentClass's no-argument constructor and then runs initAgent with the
	 * spec JSON. Because the connector's constructor has already returned, failures cannot be
	 * thrown to it: both fields are cleared and a BAD_AGENT or INIT_ERROR message is posted
	 * instead.
	 */
	final private class InitTask implements Runnable
		{
		ClassLoader cl = null;
		JSONObject sp = null;

		InitTask(ClassLoader a, JSONObject b)
			{
			cl = a;
			sp = b;
			}

		public void run()
			{
			try { agent = agentClass.newInstance(); }
			catch(InstantiationException e)
				{
				agentClass = null;
				agent = null;
				notifyError("agent could not be loaded", MessageCode.BAD_AGENT.getCode(), e);
				return;
				}
			catch(IllegalAccessException e)
				{
				agentClass = null;
				agent = null;
				notifyError("agent could not be loaded", MessageCode.BAD_AGENT.getCode(), e);
				return;
				}
			try { initAgent(sp); }
			catch(IOException e)
				{
				agentClass = null;
				agent = null;
				notifyError("agent could not be initialized", MessageCode.INIT_ERROR.getCode(), e);
				}
			}
		}

	/**
	 * Every start method follows this pattern: refuse with CLASS_BUSY while its own thread lives,
	 * otherwise start a task that sends one fixed command byte through transceive and drops any
	 * IOException. Tasks of different kinds can run at the same time on the same worker.
	 */
	final void startReconnect() throws IOException
		{
		if(reconnectThread != null && reconnectThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		reconnectThread = new Thread(new ReconnectTask());
		reconnectThread.start();
		}

	final private class ReconnectTask implements Runnable
		{
		public ReconnectTask() { }
		public void run()
			{
			// The reconnect, sync, poll, refresh, cleanup and update tasks differ only in this
			// first byte; the other fields are zero, false or null.
			TransceiveData td = new TransceiveData((byte)0xFF, (short)0, (short)0, null, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	final void startSync() throws IOException
		{
		if(syncThread != null && syncThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		syncThread = new Thread(new SyncTask());
		syncThread.start();
		}

	final private class SyncTask implements Runnable
		{
		public SyncTask() { }
		public void run()
			{
			TransceiveData td = new TransceiveData((byte)0xF8, (short)0, (short)0, null, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	final void startPoll() throws IOException
		{
		if(pollThread != null && pollThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		pollThread = new Thread(new PollTask());
		pollThread.start();
		}

	final private class PollTask implements Runnable
		{
		public PollTask() { }
		public void run()
			{
			TransceiveData td = new TransceiveData((byte)0xF7, (short)0, (short)0, null, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	/**
	 * ad must be non-null, since run reads its code without a check.
	 */
	final void startApproval(boolean q, ApprovalData ad) throws IOException
		{
		if(approvalThread != null && approvalThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		approvalThread = new Thread(new ApprovalTask(q, ad));
		approvalThread.start();
		}

	final private class ApprovalTask implements Runnable
		{
		private boolean q = false;
		private ApprovalData ad = null;
				
		public ApprovalTask(boolean q, ApprovalData a)
			{
			this.q = q;
			ad = a;
			}
		public void run()
			{
			// q true with an approval code of 4 gives second and third fields of 1 and 4.
			TransceiveData td = new TransceiveData((byte)0xEF, (short)((q) ? 1 : 0), (short)ad.getCode(), null, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	/**
	 * The string travels as ISO-8859-1 bytes in the data field; if encoding fails, the task ends
	 * without sending.
	 */
	final void startNotify(String s) throws IOException
		{
		if(notifyThread != null && notifyThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		notifyThread = new Thread(new NotifyTask(s));
		notifyThread.start();
		}

	final private class NotifyTask implements Runnable
		{
		private String s = null;
				
		public NotifyTask(String s)
			{
			this.s = s;
			}
		public void run()
			{
			byte[] notif = null;
			try { notif = s.getBytes("ISO-8859-1"); }
			catch (UnsupportedEncodingException e) { return; }
			TransceiveData td = new TransceiveData((byte)0xE0, (short)0, (short)0, notif, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	final void startRefresh() throws IOException
		{
		if(refreshThread != null && refreshThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		refreshThread = new Thread(new RefreshTask());
		refreshThread.start();
		}

	final private class RefreshTask implements Runnable
		{
		public RefreshTask() { }
		public void run()
			{
			TransceiveData td = new TransceiveData((byte)0xF9, (short)0, (short)0, null, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	final void startCleanup() throws IOException
		{
		if(cleanupThread != null && cleanupThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		cleanupThread = new Thread(new CleanupTask());
		cleanupThread.start();
		}

	final private class CleanupTask implements Runnable
		{
		public CleanupTask() { }
		public void run()
			{
			TransceiveData td = new TransceiveData((byte)0xFB, (short)0, (short)0, null, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	final void startUpdate() throws IOException
		{
		if(updateThread != null && updateThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		updateThread = new Thread(new UpdateTask());
		updateThread.start();
		}

	final private class UpdateTask implements Runnable
		{
		public UpdateTask() { }
		public void run()
			{
			TransceiveData td = new TransceiveData((byte)0xF0, (short)0, (short)0, null, false, null, null);
			try { transceive(td); }
			catch(IOException ioex) { }
			}
		}

	/**
	 * Ignores a null callback, so callers need no null check.
	 */
	final void notifyCallback(ResultCallback cb, byte[] d, boolean s, IOException ex)
		{ if(cb != null) { cb.onResult(d, s, ex); } }

	/**
	 * Sends d with p3 as the second field under command byte 0xF3.
	 */
	final void startTransceive(ResultCallback cb, byte[] d, short p3) throws IOException
		{
		if(transceiveThread != null && transceiveThread.isAlive())
			{ throw new IOException("CLASS_BUSY"); }
		transceiveThread = new Thread(new TransceiveTask(cb, d, p3));
		transceiveThread.start();
		}

	final private class TransceiveTask implements Runnable
		{
		private ResultCallback cb = null;
		private byte[] data = null;
		short p3 = (short)0;
				
		public TransceiveTask(ResultCallback a, byte[] b, short s)
			{
			cb = a;
			data = b;
			p3 = s;
			}
		public void run()
			{
			try
				{
				// Without a callback both trailing fields are null; with one, the callback and
				// this connector are attached.
				if(cb == null)
					{ transceive(new TransceiveData((byte)0xF3, p3, (short)0x0000, data, false, null, null)); }
				else
					{ transceive(new TransceiveData((byte)0xF3, p3, (short)0x0000, data, false, cb, CardAgentConnector.this)); }
				}
			catch(IOException ioex) { }
			}
		}
	}
