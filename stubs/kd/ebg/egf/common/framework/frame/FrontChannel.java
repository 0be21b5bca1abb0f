package kd.ebg.egf.common.framework.frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the host framework's channel to the bank's front machine: one HTTP POST on
 * loopback, in the charset of the request context. The address comes from the settings front.host
 * (default localhost) and front.port (default 18090), which the front machine stand-in reads too.
 */
public class FrontChannel {
    public static final String BANK_PATH = "/bank";
    public static final String LOGIN_PATH = "/login";
    public static final String UPLOAD_PATH = "/upload";

    public static int port() {
        return Integer.parseInt(System.getProperty("front.port", "18090"));
    }

    /**
     * Posts the message to the front machine and returns its reply, the front machine's envelope.
     */
    public static String send(String path, String message) {
        String charset = RequestContextUtils.getCharset();
        String address = "http://" + System.getProperty("front.host", "localhost") + ":" + port() + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=" + charset);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message.getBytes(charset));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), charset);
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException("front machine " + address + " unreachable: " + e.getMessage(), e);
        }
    }
}
