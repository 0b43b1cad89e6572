package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the loyalty server that the app posts to (https://server.example:9443/hostapp.op).
 * It reads the form fields that ServerRequestTask sends, checks the operator, and answers each
 * operation with the XML the app's parsers read, computed from its data file (stubs/server/data.xml,
 * loaded anew by reset) and from what earlier requests stored. GET /files/NAME serves the files
 * under stubs/server/files. The operations are registered by the *Ops classes beside it.
 */
public class Backend {

    /** One operation: the reply's XML for a request. */
    public interface Operation {
        String handle(Request request) throws Exception;
    }

    /** The form fields of one request, and the operator they name. */
    public static class Request {
        public final Map<String, String> fields;
        public final Element operator;

        Request(Map<String, String> fields, Element operator) {
            this.fields = fields;
            this.operator = operator;
        }

        /** A field's value, "" when it was not sent. */
        public String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }
    }

    private static Backend running;

    private final Map<String, Operation> operations = new HashMap<>();
    /** Operations answered without a known operator. */
    private final List<String> open = new ArrayList<>();
    private final HttpsServer server;
    private final File dataFile;
    private final File filesDir;
    public Document data;
    /** Every request received, oldest first: operation and fields. */
    public final List<Map<String, String>> received = new ArrayList<>();

    /** Starts the stand-in once, then reloads its data on every call. */
    public static synchronized Backend start() throws Exception {
        if (running == null) running = new Backend();
        running.reset();
        return running;
    }

    private Backend() throws Exception {
        dataFile = new File(System.getProperty("stub.data", "stubs/server/data.xml"));
        filesDir = new File(dataFile.getParentFile(), "files");
        char[] pw = System.getProperty("stub.storepass", "stubpass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 9443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/hostapp.op", this::post);
        server.createContext("/files/", this::file);
        server.start();
    }

    public void register(String ope, Operation operation) {
        operations.put(ope, operation);
    }

    /** Registers an operation that is answered whoever sends it. */
    public void registerOpen(String ope, Operation operation) {
        register(ope, operation);
        open.add(ope);
    }

    /** Reloads the data file, registers the operations anew and forgets the requests received. */
    public synchronized void reset() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setIgnoringComments(true);
        data = f.newDocumentBuilder().parse(dataFile);
        received.clear();
        open.clear();
        new ConfigOps().register(this);
        new MovementOps().register(this);
        new OpePersOps().register(this);
        new HistoryOps().register(this);
        new CardRegOps().register(this);
        new ClientOps().register(this);
        new SettingsOps().register(this);
        new CouponOps().register(this);
    }

    /** The last request received for an operation, or null. */
    public synchronized Map<String, String> last(String ope) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (ope.equals(received.get(i).get("ope"))) return received.get(i);
        }
        return null;
    }

    private synchronized void post(HttpExchange ex) {
        try {
            Map<String, String> fields = new HashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            received.add(fields);
            String ope = fields.getOrDefault("ope", "");
            Element operator = null;
            for (Element o : children(first("operators"), "operator")) {
                if (o.getAttribute("login").equals(fields.get("user")) && o.getAttribute("pwd").equals(fields.get("pwd"))) operator = o;
            }
            Operation op = operations.get(ope);
            String reply;
            if (op == null) reply = hostError(-10, "Operazione sconosciuta: " + ope);
            else if (operator == null && !open.contains(ope)) reply = refused("Login o password non validi");
            else reply = op.handle(new Request(fields, operator));
            send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private void file(HttpExchange ex) {
        try {
            File f = new File(filesDir, ex.getRequestURI().getPath().substring("/files/".length()));
            if (f.isFile() && f.getParentFile().equals(filesDir)) send(ex, 200, Files.readAllBytes(f.toPath()));
            else send(ex, 404, new byte[0]);
        } catch (Exception ignored) {
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws Exception {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- replies ----

    /** A reply with both states "0" and the given ApplicationData content. */
    public static String ok(String content) {
        return reply("0", "", "0", "", content);
    }

    /** A reply that the application part refuses with a description. */
    public static String refused(String description) {
        return reply("0", "", "1", description, "");
    }

    /** A reply whose host part fails with a numeric state. */
    public static String hostError(int state, String description) {
        return reply(String.valueOf(state), description, "0", "", "");
    }

    private static String reply(String hdState, String hdDescr, String adState, String adDescr, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Reply><HostData>" + el("HD_stato", hdState) + el("HD_descr", hdDescr)
                + "</HostData><ApplicationData>" + el("AD_stato", adState) + el("AD_descr", adDescr) + content
                + "</ApplicationData></Reply>";
    }

    /** One element with its text escaped. */
    public static String el(String name, Object value) {
        String v = String.valueOf(value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    /** Each attribute of a data element as an element named prefix + attribute name. */
    public static String attributes(Element e, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            sb.append(el(prefix + a.getNodeName(), a.getNodeValue()));
        }
        return sb.toString();
    }

    // ---- data ----

    /** The first element of the data with this name. */
    public Element first(String tag) {
        return (Element) data.getElementsByTagName(tag).item(0);
    }

    /** The element children of parent with this name, in order. */
    public static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** The child of parent with this name whose attribute has the value, or null. */
    public static Element find(Element parent, String tag, String attribute, String value) {
        for (Element e : children(parent, tag)) {
            if (e.getAttribute(attribute).equals(value)) return e;
        }
        return null;
    }
}
