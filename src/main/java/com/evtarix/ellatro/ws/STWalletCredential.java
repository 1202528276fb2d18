/*
 * Holds the wallet, WRA issuer and WRA card token/secret pairs from a wallet-credential response
 * as read-only values. The fields are private and have no setters, so only createFrom fills them.
 */
package com.evtarix.ellatro.ws;

import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.GetWalletCredentialResponse;

public class STWalletCredential {
	
	private String walletToken;
	private String walletSecret;
	private String wraIssuerToken;
	private String wraIssuerSecret;
	private String wraCardToken;
	private String wraCardSecret;
	
	public String getWalletToken(){
		return this.walletToken;
	}
	
	public String getWalletSecret(){
		return this.walletSecret;
	}
	
	public String getWRAIssuerToken(){
		return this.wraIssuerToken;
	}
	
	public String getWRAIssuerSecret(){
		return this.wraIssuerSecret;
	}
	
	public String getWRACardToken(){
		return this.wraCardToken;
	}
	
	public String getWRACardSecret(){
		return this.wraCardSecret;
	}
	
	/**
	 * Copies the six response fields one to one and performs no checks, so a null field stays
	 * null. The response's plain issuer pair becomes the WRA issuer values, and a null response
	 * throws NullPointerException.
	 */
	static STWalletCredential createFrom(GetWalletCredentialResponse response){
		
		STWalletCredential credential = new STWalletCredential();
		
		credential.walletToken = response.stWalletToken;
		credential.walletSecret = response.stWalletSecret;
		credential.wraIssuerToken = response.stIssuerToken;
		credential.wraIssuerSecret = response.stIssuerSecret;
		credential.wraCardToken = response.stWRACardToken;
		credential.wraCardSecret = response.stWRACardSecret;
		
		return credential;
	}
}
