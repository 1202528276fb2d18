/*
 * Base class for card behaviours that a host drives. Subclasses implement process for each command
 * APDU and override whichever empty lifecycle hooks they need. Configuration is kept in
 * serializable fields set through the protected setters: the proprietary flag, the allowed
 * transaction kinds, the AID category with its AIDs, and local database use. The card connection,
 * behaviour JSON and database are transient, so init must supply them again after construction or
 * deserialization. Every helper that reaches the connection throws IOException
 * "NO_METHOD_AVAILABLE" until init has stored a non-null CardListener.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.io.Serializable;

import javacard.framework.APDU;

import org.json.JSONObject;

public abstract class Agent implements Serializable {

	public static final String AID_CATEGORY_PAYMENT = "payment";

	public static final short NFC_TRANSACTION = 1;
	public static final short SOCKET_TRANSACTION = 17;
	public static final short SOFT_TRANSACTION = 33;

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization until init runs again; each connection-backed
	 * helper checks it first.
	 */
	private transient CardListener cardConnection = null;
	private transient JSONObject agentBehavior = null;

	/**
	 * Saved with the agent and false by default, so an agent allows no transaction kind until it
	 * calls an allow method.
	 */
	private boolean proprietaryApplet = false;
	private boolean nfcTransactionsAllowed = false;
	private boolean socketTransactionsAllowed = false;
	private boolean softTransactionsAllowed = false;

	/**
	 * Null until setAidCategory runs; registerAid refuses to work while it is null.
	 */
	private AidRegistration aidRegistration = null;

	/**
	 * Must be set through useLocalDatabase before init, because init fetches the database only
	 * when this is true.
	 */
	private boolean localDatabaseEnabled = false;
	private transient LocalDatabase localDatabase = null;

	// The Agent registers itself with the CardAgentConnector 
	public static void install(CardAgentConnector connector) {}
	/**
	 * Hands this instance to the connector through setInstance; the base static install does
	 * nothing, so registration happens only where a subclass calls this.
	 */
	protected final void register(CardAgentConnector connector) {
		connector.setInstance(this);
	}

	/**
	 * Stores both references, then fetches the database only when useLocalDatabase was called
	 * earlier and the connection is non-null; otherwise localDatabase stays null on a fresh or
	 * deserialized agent.
	 */
	public final void init(CardListener cardConnection, JSONObject agentBehavior) {
		this.cardConnection = cardConnection;
		this.agentBehavior = agentBehavior;
		
		// Set the local database.
		if (localDatabaseEnabled && this.cardConnection != null) {
			this.localDatabase = this.cardConnection.getLocalDatabase();
		}
	}

	/**
	 * The lifecycle hooks do nothing by default; a subclass overrides only the events it handles.
	 */
	public void create() {}
	public void activated() {}
	public void deactivated() {}
	public void disconnected() {}
	public void sentApdu() {}
	public void transactionStarted() {}
	public void transactionFinished() {}

	/**
	 * No-op by default; it receives an approval result together with its ApprovalData.
	 */
	public void messageApproval(boolean approved, ApprovalData approvalData) { }
	public void messageFromRemoteCard(String message) {}

	/**
	 * The one required override; it receives each command APDU the host passes in.
	 */
	public abstract void process(APDU apdu);

	protected final String getVersion() { 
		return "3.0.0";
	}

	protected final void setProprietary() { 
		this.proprietaryApplet = true;
	}

	/**
	 * Builds a new registration each time, which drops any AIDs already registered, so set the
	 * category before calling registerAid.
	 */
	protected final void setAidCategory(String category) { 
		this.aidRegistration = new AidRegistration(category);
	}

	/**
	 * Throws "SET_AID_CATEGORY_FIRST" when no category is set; otherwise it appends the AID, and
	 * duplicates are kept.
	 */
	protected final void registerAid(byte[] aid) throws IOException { 
		if (this.aidRegistration == null) {
			throw new IOException("SET_AID_CATEGORY_FIRST");
		}
		this.aidRegistration.registerAid(aid);
	}

	/**
	 * The allow and deny calls just set or clear a flag, so the last call for each kind decides
	 * its state.
	 */
	protected final void allowNfcTransactions() { 
		this.nfcTransactionsAllowed = true;
	}

	protected final void allowSoftTransactions() {
		this.softTransactionsAllowed = true;
	}

	protected final void allowSocketTransactions() {
		this.socketTransactionsAllowed = true;
	}

	protected final void denyNfcTransactions() {
		this.nfcTransactionsAllowed = false;
	}

	protected final void denySoftTransactions() {
		this.softTransactionsAllowed = false;
	}

	protected final void denySocketTransactions() {
		this.socketTransactionsAllowed = false;
	}

	protected final void useLocalDatabase() {
		this.localDatabaseEnabled = true;
	}

	/**
	 * Same guard as the helpers below: with no connection it throws instead of dereferencing null,
	 * so it is safe to call before init only inside a catch.
	 */
	protected final void setBusy() throws IOException {
		if (this.cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		cardConnection.setBusy();
	}

	protected final AidRegistration getAidRegistration() { 
		return this.aidRegistration;
	}

	protected final boolean getAllowNfcTransactions() {
		return this.nfcTransactionsAllowed;
	}

	protected final boolean getAllowSoftTransactions() { 
		return this.softTransactionsAllowed;
	}

	protected final boolean getAllowSocketTransactions() { 
		return this.socketTransactionsAllowed;
	}

	protected final boolean getProprietaryApplet() {
		return this.proprietaryApplet;
	}

	/**
	 * Reports the connection's transacting state; this needs init first.
	 */
	protected final boolean getTransacting() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		return cardConnection.isTransacting();
	}

	protected final boolean getTransactionFinished() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		return cardConnection.isTransactionFinished();
	}

	protected final void transactionFailure() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		cardConnection.transactionFailure();
	}

	protected final void clearBusy() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.clearBusy();
	}

	protected final void connect() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.connect();
	}

	protected final void disconnect() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.disconnect();
	}

	protected final void deactivate() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.deactivate();
	}

	/**
	 * Passes transceiveData through to the connection unchanged.
	 */
	protected final void transceive(TransceiveData transceiveData) throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.transceive(transceiveData);
	}

	protected final boolean getDoTransactionFlag() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		return cardConnection.getDoTransactionFlag();
	}

	protected final void setDoTransactionFlag() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.setDoTransactionFlag();
	}

	protected final void clearDoTransactionFlag() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.clearDoTransactionFlag();
	}

	/**
	 * Returns whatever JSON init received, which may be null.
	 */
	protected final JSONObject getAgentBehavior() {
		return this.agentBehavior;
	}

	/**
	 * Null unless useLocalDatabase was called before an init that had a non-null connection.
	 */
	protected final LocalDatabase getLocalDatabase() {
		return this.localDatabase;
	}

	/**
	 * Forwards the message, the wait flag and the approval data to the connection as given.
	 */
	protected final void postMessage(String message, boolean waitForApproval, ApprovalData approvalData) throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.postMessage(message, waitForApproval, approvalData);
	}

	protected final void saveState() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.saveState();
	}
	
	/**
	 * The backup flag is passed through to the connection's local save.
	 */
	protected final void saveStateLocal(boolean backup) throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.saveStateLocal(backup);
	}
	
	protected final void clearStateLocal() throws IOException {
		if (cardConnection == null) {
			throw new IOException("NO_METHOD_AVAILABLE");
		}
		this.cardConnection.clearStateLocal();
	}
 
}
