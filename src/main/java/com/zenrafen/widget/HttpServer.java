/*
 * Embeds a NanoHTTPD server on port 8080 that serves a bundled raw resource at /download and a few
 * fixed text replies. The constructor reads the device's Wi-Fi IP through WifiHelper and builds
 * the download URL that getLocalAddress returns. serve routes by URI and method: the root or an
 * empty path gets an HTML 404, /download with any method gets the file, GET requests get the fixed
 * replies, POST /upload gets an acknowledgement, and everything else gets a plain-text 404.
 */
package com.zenrafen.widget;

import android.content.Context;

import com.Util.WifiHelper;
import com.fh.util.Dbug;
import com.fh.util.TimeFormater;
import com.zenrafen.rxdrone.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地内嵌Http Server服务器
 */
public class HttpServer extends NanoHTTPD {
    public final static String TAG = "HttpServer";
    private Context context;
    public static final int DEFAULT_SERVER_PORT = 8080;
    public static final String XRFILE = "/download";
    private static final String REQUEST_ROOT = "/";
    private String localIp = "192.168.28.2";
    private String localAddress = "http://" + localIp;

    public HttpServer(Context context) {
        super(DEFAULT_SERVER_PORT);
        this.context = context;
        localIp = WifiHelper.getWifiIP(context);
        localAddress = "http://" + localIp + ":" + DEFAULT_SERVER_PORT + XRFILE;
        Dbug.i(TAG, "本地IP=" + localAddress);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        // Only the root and the empty path fall through to the HTML 404 page; all other paths are
        // routed below.
        if (!REQUEST_ROOT.equals(session.getUri()) && !session.getUri().equals("")) {
            if (XRFILE.equals(session.getUri())) {
                return responseFile(session);
            } else if (session.getMethod() == Method.GET) {
                // Any GET path other than /hello and /time gets a 200 reply reading "Invalid
                // path", not a 404.
                switch (uri) {
                    case "/hello":
                        return newFixedLengthResponse("Hello!");
                    case "/time":
                        return newFixedLengthResponse(getCurrentTime());
                    default:
                        return newFixedLengthResponse("Invalid path");
                }
            } else if (session.getMethod() == Method.POST && "/upload".equals(uri)) {
                // The request parameters are parsed before the reply, but the reply text does not
                // depend on them.
                session.getParms();
                return newFixedLengthResponse("Upload successful");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
        }
        return response404(session, session.getUri());
    }

    /**
     * 返回内置的资源文件
     *
     * @param session
     * @return
     */
    public Response responseFile(IHTTPSession session) {
        try {
            // The resource stream is handed to the response as its body, with the content length
            // taken from is.available().
            InputStream is = context.getResources().openRawResource(R.raw.xr_system_camera);

            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", is, is.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If opening or sizing the resource throws, the client gets a 200 text reply instead of
        // the file.
        return newFixedLengthResponse("Invalid path");
    }

    /**
     * 404错误时的返回信息
     *
     * @param session
     * @param url     404时返回的文本
     * @return
     */
    public Response response404(IHTTPSession session, String url) {
        // The requested path is wrapped in a minimal HTML page sent with status 404.
        StringBuilder builder = new StringBuilder();
        builder.append("<p>");
        builder.append("Sorry, Can't Found")
                .append(url).append(" !");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_HTML, "<!DOCTYPE html><html>" + "<body>" + builder.toString() + "</p></body></html>\n");

    }

    /**
     * 获取当前时间
     *
     * @return
     */
    private String getCurrentTime() {
        // 定义时间格式
        return "Current time: " + TimeFormater.getFormatedDateString(8);
    }


    /**
     * The value holds the Wi-Fi IP as read when the server was constructed.
     */
    public String getLocalAddress() {
        return localAddress;
    }
}
