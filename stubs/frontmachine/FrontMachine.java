package frontmachine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.ebg.egf.common.framework.frame.FrontChannel;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.banks.ccb.ccip.service.note.util.CommonParser;
import kd.ebg.note.banks.ccb.ccip.service.note.util.JDomExtUtils;

import org.jdom2.Element;

/**
 * Stand-in for the bank's front machine, with the bank behind it (see Bank): an HTTP server on
 * loopback whose port is the setting front.port, the one the host's FrontChannel reads. It answers
 * login, keeps uploaded files and passes each transaction to the bank. Every reply is wrapped in
 * the front machine's envelope that CommonParser.getFrontResponse reads: Front_Response with
 * Rsp_Cd, Rsp_Msg and the bank's reply in Bank_Msg. A message that is not well-formed, or that
 * names no transaction code, gets a front failure.
 */
public class FrontMachine {
    public static final String NOT_WELL_FORMED = "F001";
    public static final String NO_TX_CODE = "F002";
    public static final String LOGIN_REFUSED = "F003";
    public static final String UNKNOWN_SERVICE = "F004";

    public final Bank bank = new Bank();
    private final HttpServer server;

    public FrontMachine(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        FrontMachine frontMachine = new FrontMachine(FrontChannel.port());
        System.out.println("front machine and bank stand-in listening on port " + frontMachine.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String charset = contentType != null && contentType.contains("charset=")
                ? contentType.substring(contentType.indexOf("charset=") + 8).trim() : "UTF-8";
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (FrontChannel.UPLOAD_PATH.equals(path)) {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^name=", ""), StandardCharsets.UTF_8);
            reply = envelope(CommonParser.FRONT_SUCCESS, "stored", bank.store(name, body), charset);
        } else {
            reply = answer(path, new String(body, charset), charset);
        }
        byte[] out = reply.getBytes(charset);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String answer(String path, String message, String charset) {
        Element root;
        try {
            root = JDomExtUtils.string2Root(message, charset);
        } catch (RuntimeException e) {
            return envelope(NOT_WELL_FORMED, "message not well-formed: " + e.getMessage(), null, charset);
        }
        if (FrontChannel.LOGIN_PATH.equals(path)) {
            boolean known = StringUtils.isNotEmpty(JDomExtUtils.getChildTextTrim(root, "Cst_ID"));
            return known ? envelope(CommonParser.FRONT_SUCCESS, "logged in", null, charset)
                    : envelope(LOGIN_REFUSED, "login refused: no customer id", null, charset);
        }
        if (!FrontChannel.BANK_PATH.equals(path)) {
            return envelope(UNKNOWN_SERVICE, "no service " + path, null, charset);
        }
        Element header = root.getChild("Transaction_Header");
        String txCode = header == null ? null : header.getChildTextTrim("Txn_Cd");
        Element body = root.getChild("Transaction_Body");
        if (txCode == null || txCode.isEmpty() || body == null || body.getChild("request") == null) {
            return envelope(NO_TX_CODE, "message names no transaction code", null, charset);
        }
        return envelope(CommonParser.FRONT_SUCCESS, "sent", bank.answer(txCode, body.getChild("request"), charset), charset);
    }

    /**
     * The front machine's envelope around a bank reply (or around the stored name of an upload).
     */
    public static String envelope(String code, String message, String bankMsg, String charset) {
        Element root = new Element("Front_Response");
        JDomExtUtils.addChild(root, "Rsp_Cd", code);
        JDomExtUtils.addChild(root, "Rsp_Msg", message);
        if (bankMsg != null) {
            JDomExtUtils.addChild(root, "Bank_Msg", bankMsg);
        }
        return JDomExtUtils.root2String(root, charset);
    }
}
