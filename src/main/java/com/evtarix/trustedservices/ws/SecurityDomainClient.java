/*
 * Runs the security-domain flows against a SOAP endpoint: wallet registry initialization, service
 * instance provisioning and termination, plus a plain service instance listing. Each of the three
 * TSM flows sends its request to a new SecurityDomainService, requires a tsmSessionInitialized
 * status with session info, and hands the secure element to a CommunicatorClient for the card-side
 * operation. It then confirms the outcome with notifyTsmOperationStatus. Progress goes out through
 * the inherited onTaskProgressed: 10% when the session opens, the communicator's own progress
 * scaled into 10–90%, 90% before the notification and 100% at the end. Caught failures store the
 * exception in lastError and return null; the TSM flows also fire onTaskCompleted with a message.
 */
package com.evtarix.trustedservices.ws;

import com.evtarix.lang.AbstractTask;
import com.evtarix.lang.Base64Helper;
import com.evtarix.lang.StringHelper;
import com.evtarix.lang.TaskCompletedEventArgs;
import com.evtarix.lang.TaskProgressedEventArgs;
import com.evtarix.lang.reflect.ReflectHelper;
import com.evtarix.smartcard.AbstractCardTerminal;
import com.evtarix.smartcard.AbstractSecureElement;
import com.evtarix.smartcard.SECommunicationProtocol;
import com.evtarix.smartcard.applications.WalletRegistry;
import com.evtarix.smartcard.applications.WalletRegistryException;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.CardCommunicationProtocol;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DeviceInfo;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DeviceType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.OSType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.PlatformType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.SecureElementInfo;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.SecurityDomainService;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts.InitializationStatusCode;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts.TsmSessionInfo;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.InitializeWalletRegistryRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.InitializeWalletRegistryResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.NotifyTsmOperationStatusRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.ProvisionServiceInstanceRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.ProvisionServiceInstanceResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.TerminateServiceInstanceRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.TerminateServiceInstanceResponse;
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

public class SecurityDomainClient extends AbstractTask {
	/**
	 * Endpoint of the security-domain service; every public method builds a fresh
	 * SecurityDomainService from it rather than keeping one.
	 */
	private String endpoint;
	/**
	 * These two bounds mark the slice of overall progress given to the communicator session; they
	 * are passed to SubtaskProgressedEventHandler and also reported directly before and after that
	 * session.
	 */
	private int tsmStartPercentage = 10;
	private int tsmEndPercentage = 90;
	
	public SecurityDomainClient(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Describes the device and secure element, opens a TSM session and runs it on the card. From
	 * the JSON result it takes the CLIENT_CERT bytes, logs into the wallet registry with the
	 * registry PIN and those bytes, and reports the resulting access token to the service. Returns
	 * the certificate bytes on success, or null after setting lastError and firing
	 * onTaskCompleted.
	 */
	public byte[] initializeWalletRegistry(AbstractSecureElement secureElement, String userID, 
			                         String userPIN, String registryPIN, String registryName) {
		byte[] result = null;
		InitializeWalletRegistryRequest request = new InitializeWalletRegistryRequest();
		request.userID = userID;
		request.userPIN = userPIN;
		request.registryName = registryName;
		request.registryPIN = registryPIN;

		AbstractCardTerminal cardTerminal = secureElement.getCardTerminal();
		
		request.deviceInfo = new DeviceInfo();
		DeviceInfo deviceInfo = request.deviceInfo;
		try {
			// Build is looked up by reflection so the code also loads off Android; a missing class
			// or any failure reading the fields lands in the catch and fills placeholder values
			// instead.
			Class<?> buildClass = Class.forName("android.os.Build");
			deviceInfo.deviceType = DeviceType.nfc;
			deviceInfo.manufacturer = (String)ReflectHelper.getFieldValueObject(buildClass, null, "MANUFACTURER", "Unknown");
			deviceInfo.model = (String)ReflectHelper.getFieldValueObject(buildClass, null, "MODEL", "Unknown");
			deviceInfo.name = (String)ReflectHelper.getFieldValueObject(buildClass, null, "FINGERPRINT", "Unknown");
			deviceInfo.uniqueID = (String)ReflectHelper.getFieldValueObject(buildClass, null, "SERIAL", "Unknown");
		} catch(Exception ex) {
			deviceInfo.deviceType = DeviceType.nfc;
			deviceInfo.manufacturer = "Unknown";
			deviceInfo.model = "Unknown";
			deviceInfo.name = "Unknown";
			deviceInfo.uniqueID = "00000000";
		}
		
		SecureElementInfo secureElementInfo = new SecureElementInfo();
		secureElementInfo.atr = cardTerminal.getAtr();
		// Translates the terminal's protocol enum into the data-contract enum; any protocol not
		// listed falls to t1.
		switch(cardTerminal.getCommunicationProtocol()) {
		case t0:
			secureElementInfo.cardCommunicationProtocol = CardCommunicationProtocol.t0;
			break;
		case t1:
			secureElementInfo.cardCommunicationProtocol = CardCommunicationProtocol.t1;
			break;
		case t15:
			secureElementInfo.cardCommunicationProtocol = CardCommunicationProtocol.t14;
			break;
		default:
			secureElementInfo.cardCommunicationProtocol = CardCommunicationProtocol.t1;
	    	break;
		}
		
		secureElementInfo.manufacturer = secureElement.getManufacturer();
		secureElementInfo.name = secureElement.getName();
		secureElementInfo.platform = secureElement.getPlatform();
		// Platform type, platform version, OS type and imsi are fixed values here, sent whatever
		// secure element is passed in.
		secureElementInfo.platformType = PlatformType.gp;
		secureElementInfo.platformVersion = "2.2.1";
		secureElementInfo.imsi = "";
		secureElementInfo.osVersion = secureElement.getVersion();
		secureElementInfo.os = secureElement.getOS();
		secureElementInfo.osType = OSType.java;
		secureElementInfo.osVersion = "2.2";
		// A failure reading the unique ID does not abort initialization; an empty string is sent
		// in its place.
		try {
		  secureElementInfo.uniqueId = secureElement.getUniqueID();
		} catch(Exception ex) {
		  secureElementInfo.uniqueId = "";	
		}
		request.secureElementInfo = secureElementInfo;

		// Declared outside the try so the notification step below can reuse the same service and
		// session ID; every branch of the try that does not assign them returns, which satisfies
		// Java's definite-assignment rule.
		SecurityDomainService securityDomainService;
		UUID tsmSessionID;
		try {
			securityDomainService = new SecurityDomainService(this.endpoint);
			InitializeWalletRegistryResponse response = securityDomainService.initializeWalletRegistry(request);
			// A null response or any other status counts as failure, reported through a
			// SoapFaultException built here with code 500.
			if(response != null && response.status == InitializationStatusCode.tsmSessionInitialized) {
				onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmStartPercentage, "TSM Session initialized!"));
				TsmSessionInfo tsmSessionInfo = response.tsmSessionInfo;
				tsmSessionID = tsmSessionInfo.sessionGuid;
				// Scales the communicator's 0–100 progress into the 10–90 slice and forwards it to
				// this task's own progress handler; the completion handler is passed through
				// unchanged.
				SubtaskProgressedEventHandler tsmProgressHandler = new SubtaskProgressedEventHandler(this, this.tsmStartPercentage, this.tsmEndPercentage, taskProgressed); 
				// The communicator continues the session opened by the service, starting from the
				// sequence number the service returned.
				CommunicatorClient tsmCommunicatorClient = new CommunicatorClient(tsmSessionInfo.endpoint, tsmSessionInfo.sessionGuid, tsmSessionInfo.nextSequenceNumber);
				tsmCommunicatorClient.setTaskProgressedEventhandler(tsmProgressHandler);
				tsmCommunicatorClient.setTaskCompletedEventhandler(taskCompleted);
				JSONObject tsmResultObject = tsmCommunicatorClient.startTsmOperation(secureElement);
				result = getClientCertificateFromJSONResponse(tsmResultObject);
			} else {
				this.lastError = new com.evtarix.ws.SoapFaultException(500, "Invalid TSM initialize status.");
				onTaskCompleted(new TaskCompletedEventArgs(this.lastError, "Failed to initialize TSM session"));
				return null;
			}
		} catch (MalformedURLException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Invalid communicator endpoint - " + endpoint));
			return null;
		} catch (IllegalArgumentException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Invalid SOAP message format."));
			return null;
		}  catch(IOException ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to TSM service."));
			return null;
		} catch(SoapFaultException ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "TSM service faults."));
			return null;
		} catch (TransformerException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Failed to transform SOAP message format."));
			return null;
		} catch(Exception ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to complete TSM operation."));
			return null;
		}

		// Notify WebService security domain.
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmEndPercentage, "TSM Session initialized!"));
		try {
			// The PIN is encoded as UTF-8 before use; a null registryPIN throws here and is
			// reported by the generic catch below.
			byte[] accessToken = new WalletRegistry(secureElement).loginSecurityDomain(registryPIN.getBytes(Charset.forName("UTF-8")), result);
			BinaryDataObject accessTokenObject = new BinaryDataObject();
			accessTokenObject.compress = false;
			accessTokenObject.encoding = "Base64";
			accessTokenObject.dataContent = Base64Helper.encode(accessToken);
			NotifyTsmOperationStatusRequest notifyRequest = new NotifyTsmOperationStatusRequest();
			notifyRequest.accessToken = accessTokenObject;
			notifyRequest.sessionID = tsmSessionID;
			notifyRequest.success = true;
			// A null or empty receipt counts as failure; the exception thrown here is caught by
			// the generic catch and reported as a notification failure.
			if(StringHelper.isNullOrEmpty(securityDomainService.notifyTsmOperationStatus(notifyRequest).receipt)) {
				throw new IllegalStateException("Notify TSM operation is failed.");
			}
		}  catch (WalletRegistryException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, e.getMessage()));
			return null;
		} catch(Exception ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to noftify TSM operation status."));
			return null;
		}
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, 100, "Wallet Registry initialized!"));
		return result;
	}

	/**
	 * Depth-first search for the first key named CLIENT_CERT: on a match it parses the hex string
	 * under that object's "value" field; otherwise it recurses into each value that is itself a
	 * JSON object. For example, {"a":{"CLIENT_CERT":{"value":"0A0B"}}} returns
	 * parseHexString("0A0B"). Returns null when no such key exists at any depth.
	 */
	private byte[] getClientCertificateFromJSONResponse(JSONObject jsonObject) {
		byte[] result = null;
		Iterator<String> keys = jsonObject.keys();
		while(keys.hasNext()) {
			String key = keys.next().toString();
			// The break below ends the whole search once this key is seen, even if reading or
			// parsing its value failed, so siblings are not searched further.
			if(key.equals("CLIENT_CERT")) {
				try {
					result = StringHelper.parseHexString(jsonObject.getJSONObject(key).getString("value"));
				} catch (JSONException e) {
				}
			    break;
			}
			JSONObject childJSONObject;
			// getJSONObject throws JSONException for values that are not objects (strings,
			// numbers, arrays), which simply skips that key.
			try {
				 childJSONObject = jsonObject.getJSONObject(key);
				 if(childJSONObject == null) {
					 continue;
				 }
				 byte[] dataObject = getClientCertificateFromJSONResponse(childJSONObject);
				 // The first non-null result from any child wins and stops the loop; later keys
				 // are not visited.
				 if(dataObject != null) {
					 result = dataObject;
					 break;
				 }
			} catch (JSONException e) {
				continue;
			}
		}
		return result;
	}
	
	/** Gets the IDs of the service instances available for the given access token.
	 */
	public UUID[] getServiceInstanceList(byte[] accessToken) {
		// Returns the UID of each listed instance in response order, an empty array for an empty
		// list, and null when the response or its list is null or when a call fails. Unlike the
		// TSM flows, failures only set lastError and fire no completion event.
		UUID[] result = null;
		BinaryDataObject accessTokenObject = new BinaryDataObject();
		accessTokenObject.compress = false;
		accessTokenObject.encoding = "Base64";
		accessTokenObject.dataContent = Base64Helper.encode(accessToken);
		GetServiceInstanceListRequest request = new GetServiceInstanceListRequest();
		request.accessToken = accessTokenObject;

		try {
			SecurityDomainService securityDomainService = new SecurityDomainService(this.endpoint);
			GetServiceInstanceListResponse response = securityDomainService.getServiceInstanceList(request);
			if(response != null && response.serviceInstances != null) {
				result = new UUID[response.serviceInstances.length];
				for(int i = 0; i < result.length; i++) {
					result[i] = response.serviceInstances[i].uid;
				}
			}
		} catch (MalformedURLException e) {
			this.lastError = e;
			result = null;
		} catch (IllegalArgumentException e) {
			this.lastError = e;
			result = null;
		}  catch(IOException ex) {
			this.lastError = ex;
			result = null;
		} catch(SoapFaultException ex) {
			this.lastError = ex;
			result = null;
		} catch (TransformerException e) {
			this.lastError = e;
			result = null;
		} catch(Exception ex) {
			this.lastError = ex;
			result = null;
		}
		return result;	
	}
	
	/** Provisions a service instance to the wallet registry.
	 */
	public JSONObject provisionServiceInstance(AbstractSecureElement secureElement, UUID serviceInstanceID, 
			              byte[] accessToken, byte[] serviceInstanceData) {
		JSONObject result = null;
		BinaryDataObject accessTokenObject = new BinaryDataObject();
		accessTokenObject.compress = false;
		accessTokenObject.encoding = "Base64";
		accessTokenObject.dataContent = Base64Helper.encode(accessToken);

		ProvisionServiceInstanceRequest request = new ProvisionServiceInstanceRequest();
		request.accessToken = accessTokenObject;
		request.serviceInstanceID = serviceInstanceID;

		SecurityDomainService securityDomainService;
		UUID tsmSessionID;
		try {
			securityDomainService = new SecurityDomainService(this.endpoint);
			ProvisionServiceInstanceResponse response = securityDomainService.provisionServiceInstance(request);
			if(response != null && response.status == InitializationStatusCode.tsmSessionInitialized) {
				onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmStartPercentage, "TSM Session initialized!"));
				TsmSessionInfo tsmSessionInfo = response.tsmSessionInfo;
				tsmSessionID = tsmSessionInfo.sessionGuid;
				SubtaskProgressedEventHandler tsmProgressHandler = new SubtaskProgressedEventHandler(this, this.tsmStartPercentage, this.tsmEndPercentage, taskProgressed); 
				CommunicatorClient tsmCommunicatorClient = new CommunicatorClient(tsmSessionInfo.endpoint, tsmSessionInfo.sessionGuid, tsmSessionInfo.nextSequenceNumber);
				tsmCommunicatorClient.setTaskProgressedEventhandler(tsmProgressHandler);
				tsmCommunicatorClient.setTaskCompletedEventhandler(taskCompleted);
				result = tsmCommunicatorClient.startTsmOperation(secureElement);
			} else {
				this.lastError = new com.evtarix.ws.SoapFaultException(500, "Invalid TSM initialize status.");
				onTaskCompleted(new TaskCompletedEventArgs(this.lastError, "Failed to initialize TSM session"));
				return null;
			}
		} catch (MalformedURLException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Invalid communicator endpoint - " + endpoint));
			return null;
		} catch (IllegalArgumentException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Invalid SOAP message format."));
			return null;
		}  catch(IOException ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to TSM service."));
			return null;
		} catch(SoapFaultException ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "TSM service faults."));
			return null;
		} catch (TransformerException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Failed to transform SOAP message format."));
			return null;
		} catch(Exception ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to complete TSM operation."));
			return null;
		}

		// Notify WebService security domain.
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmEndPercentage, "TSM Session initialized!"));
		try {
			// Reuses the same BinaryDataObject sent with the provisioning request, overwriting its
			// content so the notification carries serviceInstanceData Base64-encoded as its access
			// token.
			accessTokenObject.dataContent = Base64Helper.encode(serviceInstanceData);
			NotifyTsmOperationStatusRequest notifyRequest = new NotifyTsmOperationStatusRequest();
			notifyRequest.accessToken = accessTokenObject;
			notifyRequest.sessionID = tsmSessionID;
			notifyRequest.success = true;
			if(StringHelper.isNullOrEmpty(securityDomainService.notifyTsmOperationStatus(notifyRequest).receipt)) {
				throw new IllegalStateException("Notify TSM operation is failed.");
			}
		} catch(Exception ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to noftify TSM operation status."));
			return null;
		}
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, 100, "Service instance provisioned!"));
		return result;
	}
	
	/** Terminates a service instance from the wallet registry.
	 */
	public JSONObject terminateServiceInstance(AbstractSecureElement secureElement, UUID serviceInstanceID, 
						      byte[] accessToken, byte[] newAccessToken) {
		JSONObject result = null;
		BinaryDataObject accessTokenObject = new BinaryDataObject();
		accessTokenObject.compress = false;
		accessTokenObject.encoding = "Base64";
		accessTokenObject.dataContent = Base64Helper.encode(accessToken);

		TerminateServiceInstanceRequest request = new TerminateServiceInstanceRequest();
		request.accessToken = accessTokenObject;
		request.serviceInstanceID = serviceInstanceID;

		SecurityDomainService securityDomainService;
		UUID tsmSessionID;
		try {
			securityDomainService = new SecurityDomainService(this.endpoint);
			TerminateServiceInstanceResponse response = securityDomainService.terminateServiceInstance(request);
			if(response != null && response.status == InitializationStatusCode.tsmSessionInitialized) {
				onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmStartPercentage, "TSM Session initialized!"));
				TsmSessionInfo tsmSessionInfo = response.tsmSessionInfo;
				tsmSessionID = tsmSessionInfo.sessionGuid;
				SubtaskProgressedEventHandler tsmProgressHandler = new SubtaskProgressedEventHandler(this, this.tsmStartPercentage, this.tsmEndPercentage, taskProgressed); 
				CommunicatorClient tsmCommunicatorClient = new CommunicatorClient(tsmSessionInfo.endpoint, tsmSessionInfo.sessionGuid, tsmSessionInfo.nextSequenceNumber);
				tsmCommunicatorClient.setTaskProgressedEventhandler(tsmProgressHandler);
				tsmCommunicatorClient.setTaskCompletedEventhandler(taskCompleted);
				result = tsmCommunicatorClient.startTsmOperation(secureElement);
			} else {
				this.lastError = new com.evtarix.ws.SoapFaultException(500, "Invalid TSM initialize status.");
				onTaskCompleted(new TaskCompletedEventArgs(this.lastError, "Failed to initialize TSM session"));
				return null;
			}
		} catch (MalformedURLException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Invalid communicator endpoint - " + endpoint));
			return null;
		} catch (IllegalArgumentException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Invalid SOAP message format."));
			return null;
		}  catch(IOException ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to communicated to TSM service."));
			return null;
		} catch(SoapFaultException ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "TSM service faults."));
			return null;
		} catch (TransformerException e) {
			this.lastError = e;
			onTaskCompleted(new TaskCompletedEventArgs(e, "Failed to transform SOAP message format."));
			return null;
		} 

		// Notify WebService security domain.
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, tsmEndPercentage, "TSM Session initialized!"));
		try {
			// Overwrites the content of the object already sent with the terminate request, so the
			// notification's access token is newAccessToken rather than the original token.
			accessTokenObject.dataContent = Base64Helper.encode(newAccessToken);
			NotifyTsmOperationStatusRequest notifyRequest = new NotifyTsmOperationStatusRequest();
			notifyRequest.accessToken = accessTokenObject;
			notifyRequest.sessionID = tsmSessionID;
			notifyRequest.success = true;
			if(StringHelper.isNullOrEmpty(securityDomainService.notifyTsmOperationStatus(notifyRequest).receipt)) {
				throw new IllegalStateException("Notify TSM operation is failed.");
			}
		} catch(Exception ex) {
			this.lastError = ex;
			onTaskCompleted(new TaskCompletedEventArgs(ex, "Failed to noftify TSM operation status."));
			return null;
		}
		onTaskProgressed(new TaskProgressedEventArgs(0, 100, 100, "Service instance terminated!"));
		return result;
	}	
}
