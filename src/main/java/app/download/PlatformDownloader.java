/*
 * Performs one HTTP or HTTPS request for a BaseDownloader on an Android AsyncTask and reports the
 * outcome on the main thread. startRequest runs executeRequest in the background, which checks
 * connectivity and then calls performHttp. performHttp opens the connection, sends headers and any
 * PUT or POST body, collects the response headers, follows cross-scheme redirects by calling
 * itself, and hands the body stream to readResponse. onPostExecute then calls handleResult for a
 * 2xx code and handleError for anything else. Static settings for user agent, executor and verify
 * mode are shared by every instance, and HTTPS connections check the server chain with the
 * instance's trustManager.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

import logging.Logger;
import errors.ErrorLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import http.HttpHeader;
import oa.DownloadListener;
import na.BaseDownloader;

public class PlatformDownloader extends BaseDownloader {
	
	/**
	 * Every construction calls initHttpSettings, so the system properties it sets are applied
	 * again, process-wide, each time.
	 */
	public PlatformDownloader(String url, int requestType, OutputStream p_outStream, DownloadListener listener, boolean compressed) {
        super(url, requestType, p_outStream, listener, compressed);

		initHttpSettings();
	}
	
	/** A lenient alternative to {@link URI#create(String)}: the input is parsed as a URL and a URI
	 * is rebuilt from its parts.  Returns null if the input cannot be parsed. */
	public static URI parseUrl(final String url) {
		URL urlObj = null;
		try {
			// A null input throws NullPointerException here, which is caught, so the method
			// returns null rather than failing.
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	
		URI result = null;
		if (urlObj != null) {
			String protocol = urlObj.getProtocol();
			String authority = urlObj.getAuthority();
			String path = urlObj.getPath();
			String query = urlObj.getQuery();
			String userInfo = urlObj.getUserInfo();
			String host = urlObj.getHost();
			int port = urlObj.getPort();
			String fragment = null;
			try {
				if(userInfo != null) {
					result = new URI(protocol, userInfo, host, port, path, query, fragment);
				} else {
					// URL.getAuthority can be null for URLs without a host part, such as
					// "file:/x", and the host-only constructor covers that case.
					if(authority != null) {
						result = new URI(protocol, authority, path, query, fragment);
					} else {
						result = new URI(protocol, host, path, fragment);
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}	
		return result;
	}

	public static void initHttpSettings() {
		System.setProperty("http.strictPostRedirect", "true");
		disableKeepAliveIfOld();
	}

	/** Disables HTTP keep-alive below API level 8 */
	public static void disableKeepAliveIfOld() {
		// Build.VERSION.SDK is a string, so it is parsed before comparing it with API level 8.
		if(Integer.parseInt(Build.VERSION.SDK) < 8) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	public static boolean isNetworkAvailable() {
		// Returns false when there is no active network. A missing ACCESS_NETWORK_STATE permission
		// is logged and the SecurityException is rethrown to the caller.
		ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				return info.isConnectedOrConnecting();
			}
		} catch (SecurityException se) {
			ErrorLog.log("RavPlatformDownloader", "Unable to check network state -> Missing permission android.permission.ACCESS_NETWORK_STATE?");
			throw se;
		}
		return false;
	}
	/**
	 * Reads the instance's url and the static verifyMode. A chain passes only if one of the
	 * platform default X509 trust managers accepts it; every other path ends in a
	 * CertificateException.
	 */
	public final X509TrustManager	trustManager = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
		  boolean	trusted = false;

		  // First try the platform's default TrustManagers
		  String defaultAlg = TrustManagerFactory.getDefaultAlgorithm();
         try {
			    TrustManagerFactory defTrustManFactory;
				defTrustManFactory = TrustManagerFactory.getInstance(defaultAlg);
				// Initialising with a null KeyStore makes the factory use the platform's default
				// trusted certificates.
				defTrustManFactory.init((KeyStore)null);
	
				TrustManager[] trustManagers = defTrustManFactory.getTrustManagers();
							         
				// The first default X509 manager that accepts the chain ends the search. A
				// rejection only moves on to the next manager.
				for (TrustManager trustManager : trustManagers) {
				  if (trustManager instanceof X509TrustManager) {
				    X509TrustManager tm = (X509TrustManager) trustManager;
				    try {
				      tm.checkServerTrusted(chain, authType);
				      trusted = true;
				    } catch (CertificateException e) {
				      // if we get here the default TrustManager won't 'trust' the chain
				    }
				    if (trusted) {
				        break;
				    }
				  }
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}

		  Logger.verbose("RavPlatformDownloader", "  default TrustManager verified " + trusted);
		  // For an untrusted chain, the code logs each certificate and runs a host name check, but
		  // both outcomes still throw; only the exception message differs.
		  if (!trusted) {
			    Logger.verbose("RavPlatformDownloader", "checkServerTrusted for URL: " + url);
				for (X509Certificate certificate : chain) {
				  Logger.verbose("RavPlatformDownloader", "Server certificate information:");
				  Logger.verbose("RavPlatformDownloader", "  Serial number:    " + certificate.getSerialNumber());
				  Logger.verbose("RavPlatformDownloader", "  Subject DN:       " + certificate.getSubjectDN());
				  Logger.verbose("RavPlatformDownloader", "  Subject AN:       " + certificate.getSubjectAlternativeNames());
				  Logger.verbose("RavPlatformDownloader", "  Subject UniqueId: " + certificate.getSubjectUniqueID());
				  Logger.verbose("RavPlatformDownloader", "  Issuer DN:        " + certificate.getIssuerDN());
				  Logger.verbose("RavPlatformDownloader", "  Issuer AN:        " + certificate.getIssuerAlternativeNames());	      
			      Logger.verbose("RavPlatformDownloader", "");
				}
			  
			  int verifyMode = PlatformDownloader.verifyMode;
			  
			  AbstractVerifier verifier = null;
			  
			  // 1 = allow all hosts, 2 = strict, 3 = browser compatible
			  switch (verifyMode) {
			    // Any verifyMode other than 1 to 3, including the default 0, leaves verifier null.
			    // With a resolvable URI, that skips host matching and goes to the "not trusted"
			    // exception.
			    case 1:
				  verifier = new AllowAllHostnameVerifier();
				  break;
				case 2:
				  verifier = new StrictHostnameVerifier();
				  break;
				case 3:
				  verifier = new BrowserCompatHostnameVerifier();
				  break;
			  }
			 
			  // Fails unless the request URI resolves and no verifier rejects every certificate
			  boolean verify = true;
			  // If the URL cannot be resolved, verify stays true and the "no matching cert"
			  // exception is thrown.
			  URI uri = resolveUri(url);
			  if (uri != null) {
			    String host = uri.getHost();
			    verify = false;
			        
			    if (verifier != null) {
			      for (X509Certificate currentCert: chain) {
			        verify = true;
			        try
			        {
			          verifier.verify(host, currentCert);
			          /* One certificate matching the host is enough */
			          verify = false;
			          break;
			        }
			        catch (SSLException e)
			        {
			          // try the next certificate
			        }
			      }
			    }
			  }
			  
			  /* Fail if no certificate matched the host */
			  if (verify) {
			    Logger.error("RavPlatformDownloader", "Checking cert for <" + url + "> but no matching cert " + chain);
			    throw new CertificateException("Checking cert for <" + url + "> but no matching cert " + chain);
			  }

			  /* A host name match alone does not make the chain trusted */
			  Logger.error("RavPlatformDownloader", "Certificate chain for <" + url + "> not trusted by the platform");
			  // This is reached when a certificate matched the host or no verifier was selected.
			  throw new CertificateException("Certificate chain for <" + url + "> not trusted by the platform");
			} else {
			  Logger.verbose("RavPlatformDownloader", "checkServerTrusted handled by default TrustManager OK");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}
	};
	
	/**
	 * A null executor makes startRequest fall back to AsyncTask.execute.
	 */
	public static void setExecutor(ExecutorService executor) {
		PlatformDownloader.executor = executor;
	}
	
	public static void setVerifyMode(int mode) { PlatformDownloader.verifyMode = mode; }
	public static void setUserAgent(String agent) { PlatformDownloader.userAgent = agent; }	

	
	/**
	 * Counts only the redirects this class follows itself. resetState does not clear it, so the
	 * limit of three holds across the whole chain of recursive performHttp calls.
	 */
	public int redirectCount = 0;
	
	//
	// Android specific network code
	//
	
	@SuppressLint("NewApi")
	@Override
	public void startRequest() {
		
		/* Runs the request on an AsyncTask, on the configured executor if one is set. */
		final AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>  () {
          // Runs off the main thread. A RuntimeException, such as the SecurityException rethrown
          // by isNetworkAvailable, is logged and leaves the result null.
          @Override
		  public Integer doInBackground(Void... p_param) {
        	  Integer result = null;
        	  try {
        		  result = executeRequest();
        	  } catch (RuntimeException e) {
        		  ErrorLog.log("RavPlatformDownloader", "doInBackground " + e);
        	  }
        	  return result;
          }

          @Override
		  public void onPostExecute(Integer result) {
        	  // Runs on the main thread; dispatch to the surrounding downloader
        	  if (result != null) {
        		  // Integer division picks the status class; for example, 204 / 100 == 2 counts as
        		  // success, while 0, -666 or 404 go to handleError.
        		  if (result / 100 == 2) {
        			  handleResult();
        		  } else {
        			  handleError(result);
        		  }
        	  } else {
        		  // A null result means doInBackground failed before any code was produced.
        		  handleError(result);
        	  }
          }
		};

		// executeOnExecutor needs API level 11, which is why the lint warning is suppressed on
		// this method.
		if (executor == null) {
			task.execute((Void[]) null);
		} else {
			task.executeOnExecutor(executor, (Void[]) null);
		}
	}

	public final int executeRequest() {
		int code;
		
		// With no network, the request is not attempted. The code returned is whatever the
		// DownloadResult reports.
		if (!isNetworkAvailable()) {
			result = new DownloadResult(1, -1);
			code = result.getCode();
		} else {
			code = 0;
			// Any exception from performHttp is only printed, so code stays 0 and onPostExecute
			// treats it as an error.
			try {
				code =  performHttp();
				Logger.info("RavPlatformDownloader", "Request handled with NEW code " + code + " " + getByteCount() + " bytes " + url); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return code;
	}

	// Process request
	public final int performHttp() throws IOException, KeyManagementException, NoSuchAlgorithmException {
		
		URI uri;
		BufferedInputStream p_in = null;
		BufferedOutputStream p_out = null;
		// Stays -666 unless a result or the response body sets it
		int code = -666;
		HttpURLConnection httpconn = null;
		
		Logger.debug("RavPlatformDownloader", "url string = " + url);
		// A null URI is possible only through parseUrl; URI.create throws on bad input instead.
		uri = resolveUri(url);
		if (uri == null) {
			result = new DownloadResult(1, -3);
			code = result.getCode();
		} else {
			try {
				Logger.debug("RavPlatformDownloader", "encoded URI = " + uri.toString());
				URL netUrl = new URL(uri.toString());
				httpconn = (HttpURLConnection)netUrl.openConnection();
				int timeout = getTimeout();
				httpconn.setConnectTimeout(timeout);
				httpconn.setReadTimeout(timeout);
				httpconn.setUseCaches(false);
				
				// Set to true by default, but lets add this to make it very clear.    		
	    		httpconn.setInstanceFollowRedirects(true);
		    	// Unlike the instance setting above, this static call changes the default for
		    	// every HttpURLConnection created later in the process.
		    	HttpURLConnection.setFollowRedirects(true);
		    	
				// Set the user agent
				if (userAgent != null) {
				  httpconn.setRequestProperty("User-Agent", userAgent);
				}

				// Handle the headers
				Vector requestHeaders = getRequestHeaders();
				// Each header value is cast to String, so request headers must carry single string
				// values.
				if (requestHeaders != null && requestHeaders.size() > 0) {
					for (HttpHeader header: (Vector<HttpHeader>) getRequestHeaders()) {
						httpconn.addRequestProperty(header.getName(), (String) header.getValue());
					}
				}
				
				// SSL
				if (uri.getScheme().equalsIgnoreCase("https")) {
					// Builds a new TLS context for each HTTPS request, with the instance's
					// trustManager as the only trust manager.
					final SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, new TrustManager[] {trustManager}, null);		
					((HttpsURLConnection) httpconn).setSSLSocketFactory(sslContext.getSocketFactory());
				}
				
		 		// Request types other than 2, 3 and 4 leave the method at GET.
		 		switch (this.requestType) {
					case 3:
						// PUT
						byte[] data = getRequestBody();
						httpconn.setDoOutput(true);
						httpconn.setRequestMethod("PUT");
						p_out = new BufferedOutputStream(httpconn.getOutputStream());
						p_out.write(data);
						p_out.flush();
						p_out.close();
						break;
					case 4:
						httpconn.setRequestMethod("DELETE");
						break;
					case 2:
						// POST
						byte[] pad = getRequestBody();
						httpconn.setDoOutput(true);
						// Fixed-length streaming sends the body without buffering it, so the
						// length given must equal the bytes written. Enabling output turns the
						// default GET into POST.
						httpconn.setFixedLengthStreamingMode(pad.length);
						p_out = new BufferedOutputStream(httpconn.getOutputStream());
						p_out.write(pad);
						p_out.flush();
						p_out.close();
						break;
		 		}
			} catch (Throwable ex) {
	    		// The connection and output stream are released before rethrowing, because the
	    		// finally block below only covers the response phase.
	    		if (httpconn != null) {
	    			httpconn.disconnect();
	    		}

	    		if (p_out != null) {
	    			try { p_out.close(); } catch (IOException closeEx) { }
	    		}
	    		throw ex;
			}

			try {		
				responseCode = httpconn.getResponseCode();
				
				Map<String, List<String>> headerFields = httpconn.getHeaderFields();
				Iterator<String> keys = headerFields.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					List<String> values = headerFields.get(key);
					// The null key holds the HTTP status line and is skipped. Empty value lists
					// are also ignored.
					if (values.size() > 0 && key != null) {
						RavArrayList arrayList = new RavArrayList();
						arrayList.addAll(values);
						HttpHeader header = new HttpHeader(key, arrayList);
						headers.add(header);
					}
				}
				// Now handle any redirects
				if((responseCode == 302 || responseCode == 301 || responseCode == 307 || responseCode == 308) && redirectCount < 3) {
					// Uses the first value of the first header named Location, ignoring case.
					String redirectURL = null;
					for(int i=0;i<headers.size();i++) {
						HttpHeader header = (HttpHeader) headers.elementAt(i);
						if(header.getName().equalsIgnoreCase("Location")) {								
							redirectURL = (String) ((List) header.getValue()).get(0);
							break;
						}
					}
					if(redirectURL != null) {
						URI redirectURI = resolveUri(redirectURL);
						// Same-scheme redirects are left to HttpURLConnection. This branch handles
						// only scheme switches, such as http to https, which the connection will
						// not follow itself.
						if (redirectURI.getScheme().compareTo(uri.getScheme()) != 0) {
							// Redirects that switch scheme are followed here
							url = redirectURL;
							redirectCount++;
							// Clean up results
							resetState();
							Logger.debug("RavPlatformDownloader", "Self-reirecting from " + uri.toString() + " to " + url);
							return performHttp();
						}
					}
				}

				if (responseCode == 304) {
					// Not updated
					result = new DownloadResult(1, -10);
					code = responseCode;
				} else {
					// For a 4xx code, result is set first; reading the body may still replace code
					// below.
					if (responseCode / 100 == 4) {
						// something like file not found
						result = new DownloadResult(1, -6);
						code = result.getCode();
					}
					try {
						// HttpURLConnection.getInputStream throws FileNotFoundException for a 404.
						// That exception is caught, so code keeps the value derived from the -6
						// result.
						InputStream p_inStream = httpconn.getInputStream();
						contentType = httpconn.getHeaderField("Content-Type");
						
						p_in = new BufferedInputStream(p_inStream);
						code = readResponse(p_in);
					} catch (FileNotFoundException ex) {
						// A 404 is not fatal; any other response code rethrows
						if (responseCode != 404) {
							// Any other error status, such as 403, is rethrown to executeRequest.
							throw ex;
						}
					}
	        	}
			} finally {
			    httpconn.disconnect();
				if (p_in != null) {
					try { p_in.close(); } catch (IOException ex) { }
				}
	    	}
		}
		
		return code;
	}


	
	/** Uses URI.create when enabled, otherwise the more lenient parseUrl. */
	public final URI resolveUri(String inputUrl) {
		final URI result;
    	// URI.create throws IllegalArgumentException on a malformed input, while parseUrl returns
    	// null.
    	if (useUriCreate) {
    		result = URI.create(inputUrl);
    	} else {
            result = parseUrl(inputUrl);
    	}
    	
		return result;
	}
	/**
	 * Resets only per-response state inherited from the base class; url and redirectCount are
	 * kept.
	 */
	public final void resetState() {
		responseCode = 0;
		result = null;
		headers.clear();
		byteCount = 0;
	}
	
	@Override
	public void release() {
		super.release();
	}
	/**
	 * Static settings shared by all instances. A change affects any request that reads them later,
	 * including the verifyMode read inside an in-flight TLS handshake.
	 */
	public static String	userAgent = null;
	public static ExecutorService executor = null;
	public static int	verifyMode;	
}
