/*
 * Client for a security-domain web service that handles user registration, wallet-registry setup,
 * and provisioning and termination of service instances on a secure element. Each public method
 * builds a request and opens a new STSecurityDomainService on the stored endpoint. The three TSM
 * flows follow a fixed order: the service starts a TSM session and returns card credentials, the
 * credentials are stored on the secure element, a CommunicatorClient runs the TSM operation, and a
 * notify call must return a non-empty receipt. Caught failures are stored in the inherited
 * lastError, most are also reported through onTaskCompleted, and the method returns null or false.
 * Progress runs from 0 to 100, with the TSM phase inside the band set by the two percentage
 * fields.
 */
package com.evtarix.ellatro.ws;

import com.evtarix.lang.AbstractTask;
import com.evtarix.lang.Base64Helper;
import com.evtarix.lang.StringHelper;
import com.evtarix.lang.TaskCompletedEventArgs;
import com.evtarix.lang.TaskProgressedEventArgs;
import com.evtarix.lang.reflect.ReflectHelper;
import com.evtarix.ellatro.virtualcard.STSecureElement;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.STSecurityDomainService;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.datacontracts.STVirtualCardInfo;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.GetWalletCredentialRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTUserRegistrationRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTUserRegistrationResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTWalletRegistryRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTWalletRegistryResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.ProvisionSTServiceInstanceRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.ProvisionSTServiceInstanceResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.RegisterSTUserRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.RegisterSTUserResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.TerminateSTServiceInstanceRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.TerminateSTServiceInstanceResponse;
import com.evtarix.smartcard.applications.WalletRegistry;
import com.evtarix.smartcard.applications.WalletRegistryException;
import com.evtarix.trustedservices.ws.CommunicatorClient;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.CardCommunicationProtocol;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DeviceInfo;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DeviceType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.OSType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.PlatformType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.SecureElementInfo;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts.InitializationStatusCode;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts.TsmSessionInfo;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.NotifyTsmOperationStatusRequest;
import com.evtarix.ws.SoapFaultException;
import com.evtarix.ws.datacontracts.BinaryDataObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no service connection between calls: each method creates its own STSecurityDomainService,
 * so the endpoint string is the only state that calls share besides the inherited lastError and
 * event handlers.
 */
public class STSecurityDomainClient extends AbstractTask{
	/**
	 * Base address handed to every STSecurityDomainService created here; it is also echoed in the
	 * "Invalid communicator endpoint" completion message.
	 */
	private String endpoint;
	/**
	 * Progress value reported once the TSM session is initialized; with tsmEndPercentage it bounds
	 * the band given to the communicator's progress handler, here 10 to 90.
	 */
	private int tsmStartPercentage = 10;
	/**
	 * Progress value reported after the communicator finishes; the final notify step then moves
	 * progress from 90 to 100.
	 */
	private int tsmEndPercentage = 90;
	
	/**
	 * Stores the endpoint only; no network call is made until a public method runs.
	 */
	public STSecurityDomainClient(String endpoint){
		this.endpoint = endpoint;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// STUser registration
	// 
	public String generateSTUserVerificationCode(String emailAddress){
		String verificationID = null;
		InitializeSTUserRegistrationRequest req = new InitializeSTUserRegistrationRequest();
		req.emailAddress = emailAddress;
		
		try{
			InitializeSTUserRegistrationResponse resp = new STSecurityDomainService(endpoint).initializeSTUserRegistration(req);
			
			// Raise error if response object says no
			if(resp.success == false){
				// A negative service answer is turned into a SoapFaultException with code -1 so
				// that callers can read the reason from lastError, even though nothing was thrown.
				lastError = new SoapFaultException(-1, resp.message);
				// Clearing the ID makes a refused request return null, the same result as a thrown
				// failure.
				resp.verficationID = null;
			}
			// Completion fires with a null exception even when success was false, so listeners
			// must check the returned value or lastError rather than the event's error. A null
			// response throws here and ends in the final catch.
			onTaskCompleted(new TaskCompletedEventArgs(null, resp.message));
			verificationID = resp.verficationID;		
		}catch(MalformedURLException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid communicator endpoint - " + endpoint));
		}catch(IllegalArgumentException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid SOAP message format."));
		}catch(IOException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to Card Management service."));
		}catch(SoapFaultException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Card Management service faults."));
		}catch(TransformerException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to transform SOAP message format."));
		}catch(Exception ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to generate user verification code."));
		}
		
		return verificationID;
	}
	
	/**
	 * Second registration step: sends the ID from generateSTUserVerificationCode with the code the
	 * user received, and returns the service's success flag, or false if any exception is caught.
	 */
	public boolean registerSTUser(String verificationID, String verificationCode){
		boolean success = false;
		RegisterSTUserRequest req = new RegisterSTUserRequest();
		req.verificationID = verificationID;
		req.verificationCode = verificationCode;
		
		try{
			RegisterSTUserResponse resp = new STSecurityDomainService(endpoint).registerSTUser(req);
			
			// return false if got wrong response
			if(resp.success == false){
				lastError = new SoapFaultException(-1, resp.message);
			}
			
			// As in generateSTUserVerificationCode, completion carries no exception for a refused
			// request; the failure shows only in the return value and in lastError.
			onTaskCompleted(new TaskCompletedEventArgs(null, resp.message));
			success = resp.success;
		}catch(MalformedURLException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid communicator endpoint - " + endpoint));
		}catch(IllegalArgumentException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid SOAP message format."));
		}catch(IOException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to Card Management service."));
		}catch(SoapFaultException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Card Management service faults."));
		}catch(TransformerException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to transform SOAP message format."));
		}catch(Exception ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to generate user verification code."));
		}
		
		return success;
	}
	
	/**
	 * Exchanges a mobile OAuth token for wallet credentials. Unlike the other calls it fires no
	 * events: every failure only sets lastError and returns null.
	 */
	public STWalletCredential getSTWalletCredential(byte[] mobileOAuthToken){
		STWalletCredential ret = null;
		
		try{
			STSecurityDomainService svc = new STSecurityDomainService(endpoint);
        	
        	// The token travels Base64-encoded and uncompressed inside a BinaryDataObject, the
        	// same wrapping that the later methods use for access tokens.
        	BinaryDataObject receiptData = new BinaryDataObject();
        	receiptData.compress = false;
        	receiptData.encoding = "Base64";
        	receiptData.dataContent = Base64Helper.encode(mobileOAuthToken);
            
            GetWalletCredentialRequest req = new GetWalletCredentialRequest();
            req.accessToken = receiptData;
            
            // Conversion from the raw response is left to STWalletCredential.createFrom; whatever
            // it throws is caught below like any transport error.
            ret  = STWalletCredential.createFrom(svc.getWalletCredential(req));
		}catch(IllegalArgumentException ex){
			lastError = ex;
		}catch(IOException ex){
			lastError = ex;
		}catch(SoapFaultException ex){
			lastError = ex;
		}catch(TransformerException ex){
			lastError = ex;
		}catch(Exception ex){
			lastError = ex;
		}
		
		return ret;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Wallet Registry related
	public byte[] initializeSTWalletRegistry(String mobileAppOAuthToken, String mobileAppOAuthSecret,
			STSecureElement secureElement, String userID, String userPIN, String walletPIN, String walletName){
		// Wallet initialize inputs
		InitializeSTWalletRegistryRequest req = new InitializeSTWalletRegistryRequest();
		req.mobileAppOAuthToken = mobileAppOAuthToken;
		req.mobileAppOAuthSecret = mobileAppOAuthSecret;
		req.userID = userID;
		req.userPIN = userPIN;
		req.registryName = walletName;
		req.registryPIN = walletPIN;
		
		// Device info
		req.deviceInfo = new DeviceInfo();
		DeviceInfo device = req.deviceInfo;
		
		try{
			// Mobile related
			Class<?> osBuildClass = Class.forName("android.os.Build");		
			device.deviceType = DeviceType.nfc;
			device.manufacturer = ReflectHelper.getFieldValueObject(osBuildClass, null, "MANUFACTURER", "Unknown");
			device.model = ReflectHelper.getFieldValueObject(osBuildClass, null, "MODEL", "Unknown");
			device.name = ReflectHelper.getFieldValueObject(osBuildClass, null, "FINGERPRINT", "Unknown");
			device.uniqueID = ReflectHelper.getFieldValueObject(osBuildClass, null, "SERIAL", "Unknown");			
		}catch(Exception ex){
			// Reached when the Build class or a field read fails; every device field then gets a
			// fixed placeholder, so the request is still sent.
			device.deviceType = DeviceType.nfc;
			device.manufacturer = "Unknown";
			device.model = "Unknown";
			device.name = "Unknown";
			device.uniqueID = "00000000";
		}
		
		// Secure element info
		SecureElementInfo se = new SecureElementInfo();
		// Apart from the manufacturer, name, platform and OS taken from secureElement, every field
		// here is a fixed value. osVersion is assigned twice, so "2.2" is the value that is sent.
		se.atr = new byte[] { 0x3b, 0x00 };
		se.cardCommunicationProtocol = CardCommunicationProtocol.t1;
		se.manufacturer = secureElement.getManufacturer();
		se.name = secureElement.getName();
		se.platform = secureElement.getPlatform();
		se.platformType = PlatformType.gp;
		se.platformVersion = "2.2.1";
		se.imsi = "";
		se.osVersion = "1.0.0";
		se.os = secureElement.getOS();
		se.osType = OSType.java;
		se.osVersion = "2.2";
		se.uniqueId = "";
		req.secureElementInfo = se;
		
		// Declared outside the try so that phase two can use them. Every catch below returns, so
		// Java treats all three as definitely assigned once the try completes.
		STSecurityDomainService svc;
		byte[] clientCert;
		UUID tsmSessionID;
		try{		
			svc = new STSecurityDomainService(endpoint);
            InitializeSTWalletRegistryResponse resp = svc.initializeSTWalletRegistry(req);
			
			// Any status other than tsmSessionInitialized, or no response at all, is reported as a
			// code 500 fault and ends the method before the secure element is touched.
			if(resp == null || resp.status != InitializationStatusCode.tsmSessionInitialized){
				lastError = new SoapFaultException(500, "Invalid TSM initialize status.");
				onTaskCompleted(new TaskCompletedEventArgs(lastError, "Failed to initialize TSM session"));
				return null;
			}
			
			// set credential to secure element
			STVirtualCardInfo info = resp.stVirtualCardInfo;
			// The issuer and card credentials from the response are stored on the secure element
			// before the element is passed to startTsmOperation.
			secureElement.setCredential(info.stIssuerToken, info.stIssuerSecret, info.stCardToken, info.stCardSecret, info.stCardApiEndpoint);
			onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmStartPercentage, "TSM Session initialized!"));
			
			// prepare to access communicator
			TsmSessionInfo tsmSessionInfo = resp.tsmSessionInfo;
			tsmSessionID = tsmSessionInfo.sessionGuid;
			// The helper receives this task, the 10 and 90 bounds and this task's own progress
			// handler; the communicator reports its sub-task progress through it, while its
			// completion events go straight to this task's handler.
			STSecurityDomainClient$SubtaskProgressedEventHandler subtaskProgressed = 
					new STSecurityDomainClient$SubtaskProgressedEventHandler(this, tsmStartPercentage, tsmEndPercentage, this.taskProgressed);
			
			// The communicator continues the session the service opened, starting from the
			// sequence number the service returned.
			CommunicatorClient communicator = new CommunicatorClient(tsmSessionInfo.endpoint,
					tsmSessionInfo.sessionGuid, tsmSessionInfo.nextSequenceNumber);
			communicator.setTaskProgressedEventhandler(subtaskProgressed);
			communicator.setTaskCompletedEventhandler(this.taskCompleted);
			
			// perform tsm operation
			JSONObject results = communicator.startTsmOperation(secureElement);
			// Null if the TSM results contain no CLIENT_CERT entry; phase two still runs with that
			// value.
			clientCert = getClientCertificateFromJSONResponse(results);
		}catch(MalformedURLException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid communicator endpoint - " + endpoint));
			return null;
		}catch(IllegalArgumentException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid SOAP message format."));
			return null;
		}catch(IOException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to TSM service."));
			return null;
		}catch(SoapFaultException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "TSM service faults."));
			return null;
		}catch(TransformerException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to transform SOAP message format."));
			return null;
		}catch(Exception ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to complete TSM operation."));
			return null;
		}
		
		// Reached only when phase one succeeded, because every catch above returns null.
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmEndPercentage, "TSM Session initialized!"));
		
		try{
			// login to secure domain and ask for access token
			WalletRegistry reg = new WalletRegistry(secureElement);
			// The PIN is turned into UTF-8 bytes before the login; a null walletPIN throws here
			// and ends in the general catch.
			byte[] accessToken = reg.loginSecurityDomain(walletPIN.getBytes(Charset.forName("UTF-8")), clientCert);
			
        	BinaryDataObject receiptData = new BinaryDataObject();
        	receiptData.compress = false;
        	receiptData.encoding = "Base64";
        	receiptData.dataContent = Base64Helper.encode(accessToken);
            
            NotifyTsmOperationStatusRequest nreq = new NotifyTsmOperationStatusRequest();
            nreq.accessToken = receiptData;
            nreq.sessionID = tsmSessionID;
            // The service must answer with a non-empty receipt; a null or empty one is turned into
            // an IllegalStateException so that it takes the same failure path as a thrown error.
            nreq.success = true;
            
            // finish tsm session; a receipt is expected back
            if(StringHelper.isNullOrEmpty(svc.notifyTsmOperationStatus(nreq).receipt)){
                 throw new IllegalStateException("Notify TSM operation is failed.");
            }
		}catch(WalletRegistryException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, ex.getMessage()));
			return null;
		}catch(Exception ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to noftify TSM operation status."));
			return null;
		}
		
		// return client certificate
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, 100, "Wallet Registry initialized!"));
		return clientCert;
	}
	
	/**
	 * Depth-first search for the key CLIENT_CERT, visiting keys in the order keys() yields them.
	 * At a match it reads the nested object's "value" string and passes it to
	 * StringHelper.parseHexString. Other keys are recursed into only if their value is a
	 * JSONObject; getJSONObject throws JSONException for any other value, and that key is skipped.
	 * For example, {"a":{"CLIENT_CERT":{"value":"..."}}} is found one level down. The search
	 * returns null when nothing matches.
	 */
	private byte[] getClientCertificateFromJSONResponse(JSONObject tsmResponse){
		byte[] cert = null;

		Iterator i = tsmResponse.keys();
		while(i.hasNext()){
			String key = i.next().toString();
			if(key.equals("CLIENT_CERT")){
				try{
					JSONObject obj = tsmResponse.getJSONObject(key);
					String hexCert = obj.getString("value");
					cert = StringHelper.parseHexString(hexCert);
				}catch(JSONException ex){}
				// The search stops at the first CLIENT_CERT key even when reading it failed, so a
				// malformed entry yields null without checking other branches.
				break;
			}else{
				// search nested objects recursively
				try{
					JSONObject obj = tsmResponse.getJSONObject(key);
					if(obj == null) continue;
					byte[] ret = getClientCertificateFromJSONResponse(obj);
					// A null result from a branch means that branch held no certificate, so the
					// search goes on with the next key rather than stopping.
					if(ret == null) continue;
					cert = ret;
					break;
				}catch(JSONException ex){}
			}
		}
		
		return cert;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Service Instance management related
	//
	public UUID[] getServiceInstanceList(byte[] accessToken){
		UUID[] instances = null;
		GetServiceInstanceListRequest req = null;	
	
		BinaryDataObject accessTokenObj = new BinaryDataObject();
		accessTokenObj.compress = false;
		accessTokenObj.encoding = "Base64";
		accessTokenObj.dataContent = Base64Helper.encode(accessToken);
		
		req = new GetServiceInstanceListRequest();
		req.accessToken = accessTokenObj;
		
		try {
			GetServiceInstanceListResponse resp = new STSecurityDomainService(endpoint).getServiceInstanceList(req);
			
			if(resp != null && resp.serviceInstances != null){
				instances = new UUID[resp.serviceInstances.length];
				for(int i=0; i<instances.length; i++){
					instances[i] = resp.serviceInstances[i].uid;
				}
			}
		} catch (MalformedURLException ex) {
			lastError = ex;	
			instances = null;
		} catch (IllegalArgumentException ex) {
			lastError = ex;
			instances = null;
		} catch (IOException ex) {
			lastError = ex;
			instances = null;
		} catch (SoapFaultException ex) {
			lastError = ex;
			instances = null;
		} catch (TransformerException ex) {
			lastError = ex;
			instances = null;
		} catch (Exception ex) {
			lastError = ex;
			instances = null;
		}
		
		return instances;
	}
	
	/**
	 * Provisions one service instance through a TSM session and returns the communicator's JSON
	 * results. It follows the same session, communicator and notify sequence as
	 * initializeSTWalletRegistry, but with no wallet login step.
	 */
	public JSONObject provisionServiceInstance(STSecureElement secureElement, UUID serviceInstanceID, byte[] accessToken, byte[] deviceCert){
		BinaryDataObject accessTokenObj = new BinaryDataObject();
		accessTokenObj.compress = false;
		accessTokenObj.encoding = "Base64";
		accessTokenObj.dataContent = Base64Helper.encode(accessToken);
		
		ProvisionSTServiceInstanceRequest req = new ProvisionSTServiceInstanceRequest();
		req.accessToken = accessTokenObj;
		req.serviceInstanceID = serviceInstanceID;
		
		STSecurityDomainService svc;
		JSONObject ret;
		UUID tsmSessionID;
		try{
			svc = new STSecurityDomainService(endpoint);
            ProvisionSTServiceInstanceResponse resp = svc.provisionSTServiceInstance(req);
			
			// Same gate as in wallet setup: anything but tsmSessionInitialized stops the method
			// before the secure element's credentials change.
			if(resp == null || resp.status != InitializationStatusCode.tsmSessionInitialized){
				lastError = new SoapFaultException(500, "Invalid TSM initialize status.");
				onTaskCompleted(new TaskCompletedEventArgs(lastError, "Failed to initialize TSM session"));
				return null;
			}
			
			// set credential to secure element
			STVirtualCardInfo info = resp.stVirtualCardInfo;
			secureElement.setCredential(info.stIssuerToken, info.stIssuerSecret, info.stCardToken, info.stCardSecret, info.stCardApiEndpoint);
			onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmStartPercentage, "TSM Session initialized!"));
			
			// prepare to access communicator
			TsmSessionInfo tsmSessionInfo = resp.tsmSessionInfo;
			tsmSessionID = tsmSessionInfo.sessionGuid;
			STSecurityDomainClient$SubtaskProgressedEventHandler subtaskProgressed = 
					new STSecurityDomainClient$SubtaskProgressedEventHandler(this, tsmStartPercentage, tsmEndPercentage, this.taskProgressed);
			
			CommunicatorClient communicator = new CommunicatorClient(tsmSessionInfo.endpoint,
					tsmSessionInfo.sessionGuid, tsmSessionInfo.nextSequenceNumber);
			communicator.setTaskProgressedEventhandler(subtaskProgressed);
			communicator.setTaskCompletedEventhandler(this.taskCompleted);
			
			// perform tsm operation
			ret = communicator.startTsmOperation(secureElement);
		}catch(MalformedURLException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid communicator endpoint - " + endpoint));
			return null;
		}catch(IllegalArgumentException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid SOAP message format."));
			return null;
		}catch(IOException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to TSM service."));
			return null;
		}catch(SoapFaultException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "TSM service faults."));
			return null;
		}catch(TransformerException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to transform SOAP message format."));
			return null;
		}catch(Exception ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to complete TSM operation."));
			return null;
		}
		
		// Reached only if startTsmOperation returned, because each catch above returns null.
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmEndPercentage, "TSM Session initialized!"));
		
		// finish operation
		try{
        	// The BinaryDataObject built for the access token is reused: once its content is
        	// replaced, the notify request sends deviceCert Base64-encoded in its accessToken
        	// field.
        	accessTokenObj.dataContent = Base64Helper.encode(deviceCert);
        	
            NotifyTsmOperationStatusRequest nreq = new NotifyTsmOperationStatusRequest();
            nreq.accessToken = accessTokenObj;
            nreq.sessionID = tsmSessionID;
            nreq.success = true;
            
            // finish tsm session; a receipt is expected back
            if(StringHelper.isNullOrEmpty(svc.notifyTsmOperationStatus(nreq).receipt)){
                 throw new IllegalStateException("Notify TSM operation is failed.");
            }
        }catch(Exception ex){
        	lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(lastError, "Failed to noftify TSM operation status."));
			return null;
        }

        onTaskProgressed(new TaskProgressedEventArgs(0, 100, 100, "Service instance provisioned!"));            
        return ret;
	}
	
	/**
	 * Terminates one service instance through the same session, communicator and notify sequence
	 * as provisioning, and returns the communicator's JSON results or null. The notify step sits
	 * in its own inner try so that its failures get a specific message, while earlier failures are
	 * matched by type in the outer catches.
	 */
	public JSONObject terminateSTServiceInstance(STSecureElement secureElement, UUID serviceInstanceID, byte[] accessToken, byte[] deviceCert){
		BinaryDataObject accessTokenObj = new BinaryDataObject();
		accessTokenObj.compress = false;
		accessTokenObj.encoding = "Base64";
		accessTokenObj.dataContent = Base64Helper.encode(accessToken);
		
		TerminateSTServiceInstanceRequest req = new TerminateSTServiceInstanceRequest();		
		req.accessToken = accessTokenObj;
		req.serviceInstanceID = serviceInstanceID;
		
		try{
			STSecurityDomainService svc = new STSecurityDomainService(endpoint);
            // The request is sent through svc.terminateServiceInstance, and the same
            // tsmSessionInitialized status is required before the TSM operation runs.
            TerminateSTServiceInstanceResponse resp = svc.terminateServiceInstance(req);
			
			if(resp == null || resp.status != InitializationStatusCode.tsmSessionInitialized){
				lastError = new SoapFaultException(500, "Invalid TSM initialize status.");
				onTaskCompleted(new TaskCompletedEventArgs(lastError, "Failed to initialize TSM session"));
				return null;
			}
			
			// set credential to secure element
			STVirtualCardInfo info = resp.stVirtualCardInfo;
			secureElement.setCredential(info.stIssuerToken, info.stIssuerSecret, info.stCardToken, info.stCardSecret, info.stCardApiEndpoint);
			onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmStartPercentage, "TSM Session initialized!"));
			
			// prepare to access communicator
			TsmSessionInfo tsmSessionInfo = resp.tsmSessionInfo;
			// Kept local because the notify step inside this same try is the only place that uses
			// it.
			UUID tsmSessionID = tsmSessionInfo.sessionGuid;
			STSecurityDomainClient$SubtaskProgressedEventHandler subtaskProgressed = 
					new STSecurityDomainClient$SubtaskProgressedEventHandler(this, tsmStartPercentage, tsmEndPercentage, this.taskProgressed);
			
			CommunicatorClient communicator = new CommunicatorClient(tsmSessionInfo.endpoint,
					tsmSessionInfo.sessionGuid, tsmSessionInfo.nextSequenceNumber);
			communicator.setTaskProgressedEventhandler(subtaskProgressed);
			communicator.setTaskCompletedEventhandler(this.taskCompleted);
			
			// perform tsm operation
			JSONObject ret = communicator.startTsmOperation(secureElement);
			
			onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmEndPercentage, "TSM Session initialized!"));
			
			// finish operation
			try{
            	// As in provisioning, the device certificate replaces the access token in the
            	// reused BinaryDataObject for the notify request.
            	accessTokenObj.dataContent = Base64Helper.encode(deviceCert);
            	
	            NotifyTsmOperationStatusRequest nreq = new NotifyTsmOperationStatusRequest();
	            nreq.accessToken = accessTokenObj;
	            nreq.sessionID = tsmSessionID;
	            nreq.success = true;
	            
	            // finish tsm session; a receipt is expected back
	            if(StringHelper.isNullOrEmpty(svc.notifyTsmOperationStatus(nreq).receipt)){
	                 throw new IllegalStateException("Notify TSM operation is failed.");
	            }
            }catch(Exception ex){
            	lastError = ex;
				onTaskCompleted(new TaskCompletedEventArgs(lastError, "Failed to noftify TSM operation status."));
				return null;
            }

            // The success path returns from inside the try; the null return below is reached only
            // after one of the outer catches has recorded the error.
            onTaskProgressed(new TaskProgressedEventArgs(0, 100, 100, "Service instance terminated!"));
            return ret;
		}catch(MalformedURLException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid communicator endpoint - " + endpoint));
		}catch(IllegalArgumentException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Invalid SOAP message format."));
		}catch(IOException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to TSM service."));
		}catch(SoapFaultException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "TSM service faults."));
		}catch(TransformerException ex){
			lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to transform SOAP message format."));
		}		
		return null;
	}
}
