// Stand-in for a trusted service manager (TSM), on localhost: the SOAP 1.1 services the smart card
// library's TSM clients call (com.evtarix.trustedservices.ws). SecurityDomainService.svc:
// InitializeWalletRegistry, ProvisionServiceInstance, TerminateServiceInstance (each opens a session),
// GetServiceInstanceList, NotifyTsmOperationStatus. Communicator.svc: GetCommand hands out a session's
// Reset/Transmit commands one by one and reads each result, Dispose gives the session's feedback fields.
// Its state: its users (enrolled on first use), the wallet registries it initialised (client certificate,
// access token), the service instances offered (offerServiceInstance, as an issuer would) and the ones
// it provisioned on a registry. The card commands are those of standin.SecureElementCard.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.SecureElementCard;

/**
 * Its client certificate is only a 32-byte SHA-256 digest of the user, the secure element id and
 * the session guid, as built in initializeWalletRegistry, and not a certificate a real TSM would
 * issue.
 */
public class TsmServer extends LocalServer {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String NS = " xmlns:s=\"" + SOAP + "\" xmlns:i=\"" + XSI + "\""
            + " xmlns:m=\"http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract\""
            + " xmlns:d=\"http://namespaces.evtarix.com/webservices/cardenrolment/datacontract\""
            + " xmlns:v=\"http://namespaces.evtarix.com/webservices/datacontracts\""
            + " xmlns:cm=\"http://namespaces.evtarix.com/webservices/communicators/messagescontracts\""
            + " xmlns:cb=\"http://namespaces.vendor.example/webservices/communicators/datacontracts\""
            + " xmlns:c=\"http://namespaces.evtarix.com/webservices/communicators/datacontracts\""
            + " xmlns:a=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\"";

    private static final class Offer {
        UUID id;
        String description;
        byte[] aid;
        String label;
    }

    private static final class Registry {
        String user;
        String seId;
        String name;
        byte[] clientCert;
        byte[] token;
        final Map<UUID, byte[]> instances = new LinkedHashMap<>();
    }

    private static final class Command {
        final byte[] apdu;   // null: a warm reset
        final String message;

        Command(byte[] apdu, String message) {
            this.apdu = apdu;
            this.message = message;
        }
    }

    private static final class Session {
        final UUID guid = UUID.randomUUID();
        String operation;
        Registry registry;
        Offer offer;
        final List<Command> commands = new ArrayList<>();
        int step;
        int nextSeq = 1;
        boolean ended;
        boolean notified;
        String error;
    }

    private static final class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<UUID, Offer> offers = new LinkedHashMap<>();
    private final List<Registry> registries = new ArrayList<>();
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();

    public String getSecurityDomainUrl() {
        return getUrl() + "SecurityDomainService.svc";
    }

    /** The issuer offers a payment application (its AID and label) as a service instance; its id. */
    public synchronized UUID offerServiceInstance(String description, String aidHex, String label) {
        Offer o = new Offer();
        o.id = UUID.randomUUID();
        o.description = description;
        o.aid = SecureElementCard.unhex(aidHex);
        o.label = label;
        offers.put(o.id, o);
        return o.id;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String response;
        int code = 200;
        try {
            String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
            String path = ex.getRequestURI().getPath();
            String contract = path.endsWith("/SecurityDomainService.svc") ? "ISecurityDomainService"
                    : path.endsWith("/Communicator.svc") ? "ICommunicator" : null;
            if (!ex.getRequestMethod().equals("POST") || contract == null || !action.contains("/" + contract + "/")) {
                throw new Fault("No operation " + action + " at " + path);
            }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body(ex).getBytes(StandardCharsets.UTF_8)));
            Element header = child(doc.getDocumentElement(), "Header");
            Element request = firstElement(child(doc.getDocumentElement(), "Body"));
            synchronized (this) {
                response = operation(action.substring(action.lastIndexOf('/') + 1), header, request);
            }
        } catch (Fault e) {
            code = 500;
            response = "<s:Envelope" + NS + "><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>"
                    + esc(e.getMessage()) + "</faultstring></s:Fault></s:Body></s:Envelope>";
        } catch (Exception e) {
            code = 500;
            response = "<s:Envelope" + NS + "><s:Body><s:Fault><faultcode>s:Server</faultcode><faultstring>"
                    + esc(String.valueOf(e)) + "</faultstring></s:Fault></s:Body></s:Envelope>";
        }
        send(ex, code, "text/xml; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
    }

    private String operation(String op, Element header, Element request) throws Exception {
        switch (op) {
            case "InitializeWalletRegistry":
                return initializeWalletRegistry(header, request);
            case "ProvisionServiceInstance":
            case "TerminateServiceInstance":
                return serviceInstanceOperation(op, header, request);
            case "GetServiceInstanceList": {
                Registry r = registry(header);
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<UUID, byte[]> e : r.instances.entrySet()) {
                    Offer o = offers.get(e.getKey());
                    sb.append("<d:ServiceInstance><d:Description>").append(esc(o.description))
                            .append("</d:Description><d:PersoRecordID>").append(e.getValue() == null ? "" : SecureElementCard.hex(e.getValue()))
                            .append("</d:PersoRecordID><d:Status>PROVISIONED</d:Status><d:UID>").append(o.id).append("</d:UID></d:ServiceInstance>");
                }
                return envelope("", "<m:GetServiceInstanceListResponse><m:ServiceInstances>" + sb
                        + "</m:ServiceInstances></m:GetServiceInstanceListResponse>");
            }
            case "NotifyTsmOperationStatus": {
                Session s = sessions.get(UUID.fromString(text(request, "SessionID")));
                if (s == null || !s.ended || s.notified) {
                    throw new Fault("No finished TSM session " + text(request, "SessionID"));
                }
                if (s.error != null || !Boolean.parseBoolean(text(request, "Success"))) {
                    throw new Fault("The TSM operation failed: " + (s.error != null ? s.error : text(request, "ErrorMessage")));
                }
                byte[] data = Base64.getDecoder().decode(text(child(header, "AccessToken"), "dataContent"));
                if (s.operation.equals("ProvisionServiceInstance")) {
                    s.registry.instances.put(s.offer.id, data);   // the service instance data
                } else {
                    s.registry.token = data;                        // the registry's (new) access token
                }
                s.notified = true;
                return envelope("", "<m:NotifyTsmOperationStatusResponse><m:Receipt>" + UUID.randomUUID()
                        + "</m:Receipt></m:NotifyTsmOperationStatusResponse>");
            }
            case "GetCommand":
                return getCommand(header, request);
            case "Dispose": {
                Session s = communicatorSession(header);
                s.ended = true;
                String feedback = !Boolean.parseBoolean(text(request, "RequestFeedbackFields")) ? null : feedback(s);
                return envelope(communicatorHeader(s), "<cm:DisposeResponse>" + value("cm:FeedbackFields", feedback)
                        + "<cm:OutputData i:nil=\"true\"/></cm:DisposeResponse>");
            }
            default:
                throw new Fault("No operation " + op);
        }
    }

    private String initializeWalletRegistry(Element header, Element request) throws Exception {
        String user = text(header, "UserID");
        String userPin = text(header, "UserPIN");
        if (user == null || user.isEmpty() || userPin == null || !userPin.equals(users.getOrDefault(user, userPin))) {
            return envelope("", "<m:InitializeWalletRegistryResponse><m:Status>INVALID_CREDENTIAL</m:Status>"
                    + "<m:TsmSessionInfo i:nil=\"true\"/></m:InitializeWalletRegistryResponse>");
        }
        users.put(user, userPin);
        Element se = child(request, "SecureElement");
        String atr = text(se, "Atr");
        String registryPin = text(request, "RegistryPIN");
        if (atr == null || atr.isEmpty() || registryPin == null || registryPin.isEmpty()) {
            throw new Fault("No secure element ATR or registry PIN");
        }
        Session s = new Session();
        s.operation = "InitializeWalletRegistry";
        s.registry = new Registry();
        s.registry.user = user;
        s.registry.seId = text(se, "UniqueId");
        s.registry.name = text(request, "RegistryName");
        s.registry.clientCert = MessageDigest.getInstance("SHA-256")
                .digest((user + ":" + s.registry.seId + ":" + s.guid).getBytes(StandardCharsets.UTF_8));
        byte[] name = s.registry.name == null ? new byte[0] : SecureElementCard.tlv(0x50, s.registry.name.getBytes(StandardCharsets.UTF_8));
        byte[] perso = concat(concat(SecureElementCard.tlv(0xDF01, registryPin.getBytes(StandardCharsets.UTF_8)),
                SecureElementCard.tlv(0x90, s.registry.clientCert)), name);
        open(s, apdu(0xE2, 0x80, 0x00, perso), "Personalising the wallet registry");
        return envelope("", "<m:InitializeWalletRegistryResponse>" + sessionInfo(s) + "</m:InitializeWalletRegistryResponse>");
    }

    private String serviceInstanceOperation(String op, Element header, Element request) throws Exception {
        Registry r = registry(header);
        String id = text(request, "ServiceInstanceID");
        Offer o = id == null ? null : offers.get(UUID.fromString(id));
        if (o == null) {
            throw new Fault("No service instance " + id);
        }
        boolean provision = op.equals("ProvisionServiceInstance");
        if (r.instances.containsKey(o.id) == provision) {
            throw new Fault("Service instance " + id + (provision ? " is provisioned already" : " is not provisioned"));
        }
        Session s = new Session();
        s.operation = op;
        s.registry = r;
        s.offer = o;
        byte[] aid = SecureElementCard.tlv(0x4F, o.aid);
        if (provision) {
            byte[] app = concat(concat(aid, SecureElementCard.tlv(0x50, o.label.getBytes(StandardCharsets.UTF_8))),
                    SecureElementCard.tlv(0x87, new byte[]{1}));
            open(s, apdu(0xE6, 0x0C, 0x00, app), "Installing " + o.description);
        } else {
            open(s, apdu(0xE4, 0x00, 0x00, aid), "Deleting " + o.description);
        }
        String wrapper = op + "Response";
        return envelope("", "<m:" + wrapper + ">" + sessionInfo(s) + "</m:" + wrapper + ">");
    }

    /** A session's commands: reset, select the wallet registry, then the operation's own command. */
    private void open(Session s, byte[] apdu, String message) {
        s.commands.add(new Command(null, "Resetting the secure element"));
        s.commands.add(new Command(concat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) SecureElementCard.REGISTRY_AID.length},
                SecureElementCard.REGISTRY_AID), "Selecting the wallet registry"));
        s.commands.add(new Command(apdu, message));
        sessions.put(s.guid, s);
    }

    private String sessionInfo(Session s) {
        return "<m:Status>TSM_SESSION_INITIALIZED</m:Status><m:TsmSessionInfo><d:Endpoint>" + esc(getUrl() + "Communicator.svc")
                + "</d:Endpoint><d:NextSequenceNumber>" + s.nextSeq + "</d:NextSequenceNumber><d:SessionGuid>" + s.guid
                + "</d:SessionGuid><d:State>Initialized</d:State><d:Version><v:Major>1</v:Major><v:Minor>1</v:Minor></d:Version></m:TsmSessionInfo>";
    }

    private String getCommand(Element header, Element request) throws Exception {
        Session s = communicatorSession(header);
        if (s.ended) {
            throw new Fault("Session " + s.guid + " has ended");
        }
        Element result = child(request, "PreviousCommandResult");
        if (s.step > 0) {
            Command last = s.commands.get(s.step - 1);
            if (result == null || isNil(result)) {
                s.error = "No result for \"" + last.message + "\"";
            } else if (Boolean.parseBoolean(text(result, "HasError"))) {
                s.error = last.message + ": " + text(result, "ErrorMessage");
            } else {
                byte[] answer = Base64.getDecoder().decode(String.valueOf(text(result, last.apdu == null ? "Atr" : "Response")));
                int n = answer.length;
                if (last.apdu == null ? n == 0 : n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0x00) {
                    s.error = last.message + ": card answered " + SecureElementCard.hex(answer);
                }
            }
        }
        int max = s.commands.size();
        String body;
        if (s.error != null || s.step == max) {
            s.ended = true;
            if (s.error == null) {
                apply(s);
            }
            body = "<cm:Command i:nil=\"true\"/><cm:EndOfSession>true</cm:EndOfSession>"
                    + progress(max, max, s.error == null ? "Done" : "Failed: " + s.error);
        } else {
            Command c = s.commands.get(s.step++);
            String parameter = c.apdu == null
                    ? "<cb:Instruction>Reset</cb:Instruction><cb:Parameter i:type=\"c:ResetCommandParameter\"><c:Mode>RESET_WARM</c:Mode></cb:Parameter>"
                    : "<cb:Instruction>Transmit</cb:Instruction><cb:Parameter i:type=\"c:TransmitCommandParameter\"><c:Data>"
                    + Base64.getEncoder().encodeToString(c.apdu) + "</c:Data><c:ExpectedSW><a:int>36864</a:int></c:ExpectedSW></cb:Parameter>";
            body = "<cm:Command>" + parameter + "</cm:Command><cm:EndOfSession>false</cm:EndOfSession>" + progress(s.step, max, c.message);
        }
        return envelope(communicatorHeader(s), "<cm:GetCommandResponse>" + body + "</cm:GetCommandResponse>");
    }

    /** The session's work done on the card: the TSM's books follow. */
    private void apply(Session s) {
        if (s.operation.equals("InitializeWalletRegistry")) {
            registries.removeIf(r -> r.seId != null && r.seId.equals(s.registry.seId));
            registries.add(s.registry);
        } else if (s.operation.equals("ProvisionServiceInstance")) {
            s.registry.instances.put(s.offer.id, null);
        } else {
            s.registry.instances.remove(s.offer.id);
        }
    }

    private String feedback(Session s) {
        if (s.error != null || s.step < s.commands.size()) {
            return "{\"ERROR\":\"" + (s.error == null ? "Session not finished" : s.error).replace("\"", "'") + "\"}";
        }
        if (s.operation.equals("InitializeWalletRegistry")) {
            return "{\"WALLET_REGISTRY\":{\"NAME\":\"" + String.valueOf(s.registry.name).replace("\"", "'")
                    + "\",\"CLIENT_CERT\":{\"value\":\"" + SecureElementCard.hex(s.registry.clientCert) + "\"}}}";
        }
        return "{\"SERVICE_INSTANCE\":{\"UID\":\"" + s.offer.id + "\",\"DESCRIPTION\":\"" + s.offer.description.replace("\"", "'")
                + "\",\"AID\":{\"value\":\"" + SecureElementCard.hex(s.offer.aid) + "\"},\"STATUS\":\""
                + (s.operation.equals("ProvisionServiceInstance") ? "PROVISIONED" : "TERMINATED") + "\"}}";
    }

    private Registry registry(Element header) throws Fault {
        String token = text(child(header, "AccessToken"), "dataContent");
        byte[] t = token == null ? null : Base64.getDecoder().decode(token);
        for (Registry r : registries) {
            if (r.token != null && Arrays.equals(r.token, t)) {
                return r;
            }
        }
        throw new Fault("Unknown access token");
    }

    private Session communicatorSession(Element header) throws Fault {
        String guid = text(header, "SessionGuid");
        Session s = guid == null ? null : sessions.get(UUID.fromString(guid));
        if (s == null) {
            throw new Fault("No TSM session " + guid);
        }
        int seq = Integer.parseInt(String.valueOf(text(header, "SequenceNo")));
        if (seq != s.nextSeq) {
            throw new Fault("Sequence number " + seq + ", expected " + s.nextSeq);
        }
        s.nextSeq++;
        return s;
    }

    private static String communicatorHeader(Session s) {
        return "<cm:NextSequenceNo>" + s.nextSeq + "</cm:NextSequenceNo><cm:SessionGuid>" + s.guid + "</cm:SessionGuid>";
    }

    private static String progress(int value, int max, String message) {
        return "<cm:Progress><cb:Maximum>" + max + "</cb:Maximum><cb:Message>" + esc(message) + "</cb:Message><cb:Minimum>0</cb:Minimum><cb:Value>"
                + value + "</cb:Value></cm:Progress>";
    }

    private static byte[] apdu(int ins, int p1, int p2, byte[] data) {
        return concat(new byte[]{(byte) 0x80, (byte) ins, (byte) p1, (byte) p2, (byte) data.length}, data);
    }

    private static String envelope(String header, String body) {
        return "<s:Envelope" + NS + "><s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String value(String element, String text) {
        return text == null ? "<" + element + " i:nil=\"true\"/>" : "<" + element + ">" + esc(text) + "</" + element + ">";
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static boolean isNil(Element e) {
        return "true".equals(e.getAttributeNS(XSI, "nil"));
    }

    /** The text of a child element; null when it is missing or nil. */
    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null || isNil(e) ? null : e.getTextContent();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
