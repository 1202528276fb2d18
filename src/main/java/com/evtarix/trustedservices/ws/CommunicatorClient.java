/*
 * Runs a session in which a remote service decides which secure element commands to execute, one
 * response at a time. startTsmOperation asks the service for the next command, runs it through
 * processClientCommand and sends that result back with the following request, until the service
 * signals end of session. It then disposes the session and returns the feedback fields as JSON.
 * Progress reports go to task listeners, and any failure is stored in lastError, reported through
 * onTaskCompleted and answered with null.
 */
package com.evtarix.trustedservices.ws;

import com.evtarix.lang.AbstractTask;
import com.evtarix.lang.Func$With1Arg;
import com.evtarix.lang.IterableHelper;
import com.evtarix.lang.TaskCompletedEventArgs;
import com.evtarix.lang.TaskProgressedEventArgs;
import com.evtarix.smartcard.AbstractSecureElement;
import com.evtarix.smartcard.SEResetMode;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.CommunicatorService;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommand;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ProvisioningProgress;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.RemoteInstruction;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ResetMode;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.CommandListParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.ResetCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.TransmitCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.CommandListResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.ResetCommandResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.TransmitCommandResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.DisposeRequest;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.DisposeResponse;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.GetCommandRequest;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.GetCommandResponse;
import com.evtarix.ws.SoapFaultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunicatorClient extends AbstractTask {

	// region fields

	private String endpoint;
	/**
	 * Identifies the session in every request this client sends.
	 */
	private UUID sessionUID;
	/**
	 * Incremented after each GetCommand and Dispose request, so a client built with 5 sends 5, 6,
	 * 7 and keeps counting across calls on the same instance.
	 */
	private int nextSequenceNo;

	// endregion

	// region constructors

	public CommunicatorClient(String endpoint, UUID sessionUID,
			int nextSequenceNo) {
		this.endpoint = endpoint;
		this.sessionUID = sessionUID;
		this.nextSequenceNo = nextSequenceNo;
	}

	// endregion

	// region public methods

	public JSONObject startTsmOperation(final AbstractSecureElement secureElement) {

		try {
			// A new service proxy is built on each call; a bad endpoint surfaces as
			// MalformedURLException.
			CommunicatorService service = new CommunicatorService(this.endpoint);

			// Null on the first request because no command has run yet; after that it carries the
			// result of the command just executed.
			ClientCommandResult clientCommandResult = null;
			GetCommandResponse getCommandResponse = null;
			do {
				// get tsm command
				GetCommandRequest getCommandRequest = new GetCommandRequest();
				getCommandRequest.sequenceNo = this.nextSequenceNo++;
				getCommandRequest.sessionGuid = this.sessionUID;
				getCommandRequest.previousCommandResult = clientCommandResult;

				getCommandResponse = service.getCommand(getCommandRequest);

				// deal with progress message
				if (getCommandResponse.progress != null
						&& getCommandResponse.progress.maximum > 0) {
					// Forwarded only when progress is present with a positive maximum, for example
					// minimum 0, maximum 10 and value 3.
					ProvisioningProgress progress = getCommandResponse.progress;
					this.onTaskProgressed(new TaskProgressedEventArgs(
							progress.minimum, progress.maximum,
							progress.value, progress.message));
				}

				// process client command
				if (!getCommandResponse.endOfSession)
					clientCommandResult = this.processClientCommand(
							getCommandResponse.command, secureElement);

			} while (getCommandResponse != null
					&& !getCommandResponse.endOfSession);

			// dispose communicator
			DisposeRequest disposeRequest = new DisposeRequest();
			// Takes the number after the last GetCommand request, keeping the sequence unbroken.
			disposeRequest.sequenceNo = this.nextSequenceNo++;
			disposeRequest.sessionGuid = this.sessionUID;
			// Both are requested, but only the feedback fields are read below.
			disposeRequest.requestFeedbackFields = true;
			disposeRequest.requestOutputData = true;

			DisposeResponse disposeResponse = service.dispose(disposeRequest);

			// Throws JSONException, handled below, when the feedback fields are not a valid JSON
			// object.
			return new JSONObject(disposeResponse.feedbackFields);
		} catch (MalformedURLException mfurlex) {
			// Each handler records the exception and reports completion with a message for its
			// failure type, then falls through to return null.
			this.lastError = mfurlex;
			this.onTaskCompleted(new TaskCompletedEventArgs(mfurlex,
					String.format("Invalid service endpoint - \"%s\"",
							this.endpoint)));
		} catch (IllegalArgumentException iex) {
			this.lastError = iex;
			this.onTaskCompleted(new TaskCompletedEventArgs(iex,
					"Invalid SOAP message format."));
		} catch (IOException ioex) {
			this.lastError = ioex;
			this.onTaskCompleted(new TaskCompletedEventArgs(ioex,
					"Failed to communicated to TSM service."));
		}  catch (SoapFaultException sfex) {
			this.lastError = sfex;
			this.onTaskCompleted(new TaskCompletedEventArgs(sfex,
					"TSM service faults."));
		} catch (TransformerException trex) {
			this.lastError = trex;
			this.onTaskCompleted(new TaskCompletedEventArgs(trex,
					"Failed to transform SOAP message format."));
		} catch (JSONException jex) {
			this.lastError = jex;
			this.onTaskCompleted(new TaskCompletedEventArgs(jex,
					"Invalid feedback message format."));
		} catch (Exception ex) {
			this.lastError = ex;
			this.onTaskCompleted(new TaskCompletedEventArgs(ex, ex.getMessage()));
		}

		// Reached only after an exception has been handled.
		return null;
	}

	// endregion

	// region private methods

	private ClientCommandResult processClientCommand(
			ClientCommand command, AbstractSecureElement secureElement)
			throws IOException {
		ClientCommandResult result = null;

		// result stays null for an instruction that no case handles.
		RemoteInstruction ins = command.instruction;
		ClientCommandParameter param = command.parameter;
		switch (ins) {
		case enablePackaging:
			CommandListParameter clp = (CommandListParameter) param;
			CommandListResult clr = new CommandListResult();

			// Each nested command is processed by a recursive call, so lists may contain further
			// lists.
			int size = clp.clientCommandList.length;
			clr.resultList = new ClientCommandResult[size];
			clr.hasError = false;

			for (int i = 0; i < size; ++i) {
				ClientCommandResult ccr = this.processClientCommand(
						clp.clientCommandList[i], secureElement);

				clr.resultList[i] = ccr;
				// hasError follows each nested result, and the loop stops at the first error; with
				// three commands where the second fails, resultList is {r0, r1, null} and
				// errorMessage comes from r1.
				clr.hasError = ccr.hasError;
				if (ccr.hasError) {
					clr.errorMessage = ccr.errorMessage;
					break;
				}
			}

			result = clr;
			break;
		case reset:
			ResetCommandParameter rcp = (ResetCommandParameter) param;
			// Only RESET_COLD maps to a cold reset; every other mode becomes warm.
			SEResetMode resetMode = rcp.mode == ResetMode.RESET_COLD ? SEResetMode.cold
					: SEResetMode.warm;
			byte[] atr = secureElement.reset(resetMode);

			ResetCommandResult rcr = new ResetCommandResult();
			// A failed reset throws IOException out of this method instead of setting hasError.
			rcr.hasError = false;
			rcr.atr = atr;

			result = rcr;
			break;
		case transmit:
			TransmitCommandParameter tcp = (TransmitCommandParameter) param;
			TransmitCommandResult tcr = new TransmitCommandResult();
			tcr.response = secureElement.plainApdu(tcp.data);

			// without expected status words, only 9000 counts as success
			int[] expectedSWs = tcp.expectedSW == null
					|| tcp.expectedSW.length == 0 ? new int[] { 0x9000 }
					: tcp.expectedSW;
			// Declared final so the anonymous predicate can compare each expected value against
			// it.
			final int sw = secureElement.getStatusWord();
			tcr.hasError = !IterableHelper.any(
					IterableHelper.asIterable(expectedSWs),
					new Func$With1Arg<Integer, Boolean>() {
						@Override
						public Boolean eval(Integer t) {
							// The boxed Integer is unboxed, so the values themselves are compared.
							return t == sw ? true : false;
						}
					});
			// The status word is printed in lowercase hex, so 0x6A82 gives "Invalid SW - 6a82".
			if (tcr.hasError)
				tcr.errorMessage = "Invalid SW - " + Integer.toString(sw, 16);

			result = tcr;
			break;
		}

		return result;
	}

	// endregion
}
