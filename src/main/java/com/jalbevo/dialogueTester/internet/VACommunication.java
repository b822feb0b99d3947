/*
 * Talks to a virtual assistant server over HTTP(S) and turns its JSONP replies into answer
 * strings. getAnswerToQuestion first sends a login request when no application URL is known yet,
 * unless login is skipped. It then sends the question or link request. Both requests go through
 * sendRequestToVA, which strips the JSONP wrapper and captures the session cookie and gateway
 * headers, and then through getJsonData, which parses the JSON and stores the application and
 * end-session URLs for the next call. The fields appUrl, appEndSessionUrl, sessionId and
 * gatewaySessionValues carry the session from one call to the next, and terminateSession resets
 * them so the next call logs in again.
 */
package com.jalbevo.dialogueTester.internet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Class deals with communication with the server and post-processing the data.
 *
 */

public class VACommunication {

    private final String serverAddress;
    private final boolean skipLoginRequest;
    /**
     * Empty until a response supplies applicationUrl; while it is empty and login is not skipped,
     * the next question first triggers a login request.
     */
    private String appUrl = "";
    private String appEndSessionUrl = "";
    /**
     * The session cookie value and the gateway header values captured from responses;
     * sendRequestToVA sends X-Teneo-Session headers only when both are set.
     */
    private String sessionId;
    private List<String> gatewaySessionValues;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;

    /**
     * Pieces of the query string: every request is a base URL followed by the view name, a
     * command, the page marker, the callback and any extra parameters.
     */
    private static final String standardRequest = "?viewname=STANDARDJSONP";
    private static final String userInput = "&userinput=";
    private static final String linkparam = "&identifier=";
    private static final String callbackFunction = "callback=fakeFunction";
    /**
     * Length of the JSONP prefix to cut from responses: the 21 characters of
     * "callback=fakeFunction" minus index 8 of '=' gives 13, which is exactly the length of
     * "fakeFunction(" that wraps each reply.
     */
    private static final int fakeFuncPosition;
    static {
        fakeFuncPosition = callbackFunction.length() - callbackFunction.indexOf('=');
    }


    private static final String commandLogin = "command=login";
    private static final String commandRequest = "command=request";
    private static final String commandLink = "command=requestFaq";
    private static final String currentPageUrl = "currentPageUrl=dialogueTester";


    /**
     * Accept connections with self-signed certificates, on the connections to the VA alone
     */
    public VACommunication(String urlPath, boolean skipLoginRequest) throws Exception {
        // Only stores configuration and prepares the HTTPS socket factory and hostname verifier;
        // no network traffic happens until the first getAnswerToQuestion.
        this.serverAddress = urlPath;
        this.skipLoginRequest = skipLoginRequest;

        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            @Override public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            @Override public void checkClientTrusted(X509Certificate[] certs, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] certs, String authType) {}
        }};
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        sslSocketFactory = sc.getSocketFactory();
        hostnameVerifier = new HostnameVerifier() {
            @Override public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * Gives the answer from the VA to a question
     */
    public String[] getAnswerToQuestion(String question, Boolean compareIds, Boolean compareFlowName, String qlink, String parameters) {
        String[] responseAnswerAndIdOrFlowNameAndLink = null;
        try {
            // Login runs only before a session exists; getJsonData parses its reply to record
            // appUrl and appEndSessionUrl, which the question request below then uses as its base.
            if(appUrl.isEmpty() && !skipLoginRequest) {
                // Handshake
                String request = serverAddress + standardRequest +
                        "&" + commandLogin +
                        "&" + currentPageUrl +
                        "&" + callbackFunction;
                responseAnswerAndIdOrFlowNameAndLink = getJsonData(sendRequestToVA(request), false, false);
            }
            if(!appUrl.isEmpty() || skipLoginRequest || !question.isEmpty() || !qlink.isEmpty()){
                String request;
                // Extra parameters are appended verbatim, with a leading '&' added when missing,
                // so "lang=en" becomes "&lang=en".
                if(!parameters.isEmpty() && !parameters.startsWith("&")) {
                    parameters = "&" + parameters;
                }
                // When login is skipped or failed, the configured server address becomes the base
                // and is kept in appUrl, so later calls skip the login step as well.
                if(appUrl.isEmpty()){
                    appUrl = serverAddress;
                }
                // A non-empty qlink takes precedence over the question: it is sent as identifier
                // with command=requestFaq, and the question text is then not sent at all.
                if(qlink.isEmpty()){
                    request = appUrl + standardRequest +
                            userInput + URLEncoder.encode(question, "UTF-8") +
                            "&" + commandRequest +
                            "&" + currentPageUrl +
                            "&" + callbackFunction +
                            parameters;
                }
                else{
                    request = appUrl + standardRequest +
                            linkparam + URLEncoder.encode(qlink, "UTF-8") +
                            "&" + commandLink +
                            "&" + currentPageUrl +
                            "&" + callbackFunction +
                            parameters;
                }
                // Send message
                String responseText = sendRequestToVA(request);
                // Holds the decoded answer, the node IDs or flow name (empty unless requested) and
                // the link href.
                responseAnswerAndIdOrFlowNameAndLink = getJsonData(responseText, compareIds, compareFlowName);
            }
        }catch (UnsupportedEncodingException ex) {
            Logger.getLogger(VACommunication.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The result stays null only when URLEncoder throws before any reply is parsed; callers
        // then get an array of three nulls instead of empty strings.
        return (responseAnswerAndIdOrFlowNameAndLink != null) ? responseAnswerAndIdOrFlowNameAndLink : new String[3];
    }
    /**
     * Ends the session with the VA in use.
     */
    public void terminateSession() {
        // Clearing appUrl forces the next getAnswerToQuestion to log in again.
        appUrl = "";
        // The end-session URL is requested once and then forgotten, and its reply is ignored.
        // Clearing the session id and gateway values stops the X-Teneo-Session header from being
        // sent on later requests.
        if(!appEndSessionUrl.isEmpty()) {
            sendRequestToVA(appEndSessionUrl);
            appEndSessionUrl = "";
        }
        gatewaySessionValues = null;
        sessionId = null;
    }
    /**
     * Sends a request to the VA and returns the response.
     */
    private String sendRequestToVA(String request) {
        Reader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            URLConnection conn = new URL(request).openConnection();
            // HTTPS connections get the socket factory and hostname verifier prepared in the
            // constructor; plain HTTP connections are used as opened.
            if(conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
            }
            conn.setConnectTimeout(10000); // 10sec timeout
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            // One X-Teneo-Session header is added per stored gateway value, each prefixed with the
            // captured session id, e.g. "JSESSIONID=abc; v1".
            if(gatewaySessionValues!=null && sessionId!=null) {
                for(String s : gatewaySessionValues) {
                    conn.addRequestProperty("X-Teneo-Session", "JSESSIONID="+sessionId+"; "+s);
                }
            }
            reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
            // Reads one char at a time until the end of the stream, so the whole body is buffered
            // before any parsing.
            for(int c; (c=reader.read()) != -1;) {
                sb.append((char)c);
            }
            if(sb.length() > fakeFuncPosition) { // strips the JSONP wrapper: everything from the last ")" and the leading "fakeFunction("
                // A body without ')' makes lastIndexOf return -1 and delete throw; the generic
                // catch below logs it, and the body is returned as read.
                sb.delete(sb.lastIndexOf(")"), sb.length());
                sb.delete(0, fakeFuncPosition);
            }
            Map<String, List<String>> responseHeaderNameToValues = conn.getHeaderFields();
            // A header named exactly X-Gateway-Session always replaces the stored values, while a
            // differently cased one is taken only when none are stored yet; an empty list is
            // turned back into null.
            for(Map.Entry<String, List<String>> e : responseHeaderNameToValues.entrySet()) {
                if("X-Gateway-Session".equals(e.getKey()) || gatewaySessionValues==null && "X-Gateway-Session".equalsIgnoreCase(
                        e.getKey())) {
                    gatewaySessionValues = e.getValue();
                    if(gatewaySessionValues.isEmpty()) gatewaySessionValues = null;
                }
                else
                if("Set-Cookie".equalsIgnoreCase(e.getKey())) {
                    for(String cookie : e.getValue()) {
                        cookie = cookie.trim();
                        // The JSESSIONID cookie follows the same rule: an exact prefix always
                        // wins, and a case-insensitive match only fills an empty slot. The value
                        // runs up to the first ';', so "JSESSIONID=abc; Path=/" gives "abc"; an
                        // empty value becomes null.
                        if(cookie.startsWith("JSESSIONID=") || sessionId==null && cookie.regionMatches(
                                true, 0, "JSESSIONID=", 0, "JSESSIONID=".length())) {
                            int n = cookie.indexOf(';', "JSESSIONID=".length());
                            sessionId = ( n==-1 ? cookie.substring("JSESSIONID=".length())
                                    : cookie.substring( "JSESSIONID=".length(), n ) ).trim();
                            if(sessionId.isEmpty()) sessionId = null;
                        }
                    }
                }
            }
            // A gateway session without a session id cannot be continued; the exception is caught
            // by the generic handler below and only logged, so the caller still receives the body.
            if(gatewaySessionValues!=null && sessionId==null) {
                throw new RuntimeException(
                        "Failure to sustain gateway session: sessionId==null, gatewaySessionValues=="+
                                gatewaySessionValues);
            }
        }catch (MalformedURLException ex) {
            Logger.getLogger(VACommunication.class.getName()).log(Level.SEVERE, null, ex);
        }catch (IOException ex) {
            // HttpURLConnection reports a missing resource such as a 404 with
            // FileNotFoundException; that case is printed to standard output, and all other I/O
            // errors are logged.
            if(ex instanceof FileNotFoundException) {
                System.out.println("SEVERE: The URL that the server provides is incorrect and thus the sessions do not get closed properly.");
                System.out.println(ex.getMessage());
            }
            else {
                Logger.getLogger(VACommunication.class.getName()).log(Level.SEVERE, null, ex);
            }
        }catch (Exception ex) {
            Logger.getLogger(VACommunication.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            if(reader!=null) {
                try { reader.close(); }catch(IOException ex){}
                reader = null;
            }
        }
        // On any failure the caller gets whatever was read, usually an empty string, which
        // getJsonData treats as no answer.
        return sb.toString();
    }

    /**
     * Parses a stripped response into answer, node IDs or flow name, and link href, all
     * URL-decoded, and as a side effect updates appUrl and appEndSessionUrl. A busy or empty
     * reply, or a missing required key, yields three empty strings.
     */
    private String[] getJsonData(String jsonText, Boolean compareIds, Boolean compareFlowName) {
        JSONObject json;
        try {
            if(!jsonText.contains("This assistant is currently busy") && !jsonText.isEmpty()){
                json = new JSONObject(jsonText);
                JSONObject responseData = json.getJSONObject("responseData");
                // href is read before applicationUrl, so a reply without a link fails before
                // appUrl is touched, and the session keeps its previous URL.
                JSONObject linkObj = responseData.getJSONObject("link");
                String hrefLink = linkObj.getString("href");
                appUrl = responseData.getString("applicationUrl");
                appUrl = URLDecoder.decode(appUrl, "UTF-8");
                try {
                    appEndSessionUrl = responseData.getString(
                            "applicationEndSessionUrl");
                    appEndSessionUrl = URLDecoder.decode(appEndSessionUrl, "UTF-8");
                }catch(JSONException ex) {
                    // 'applicationEndSessionUrl' missing: derive it from the application URL
                    int n = appUrl.indexOf("/;");
                    // Example: an application URL ending in "/app/;jsessionid=X" becomes
                    // "/app/endsession;jsessionid=X"; one without "/;" just gets "endsession"
                    // appended, so "/app/" becomes "/app/endsession".
                    if(n>=0) {
                        appEndSessionUrl = appUrl.substring(0, n)+"/endsession;"+appUrl.substring(n+2);
                    }
                    else {
                        appEndSessionUrl = appUrl+"endsession";
                    }
                }
                // appUrl and appEndSessionUrl are already updated here, so a reply lacking answer
                // or extraData still moves the session on even though three empty strings are
                // returned.
                String answerText = responseData.getString("answer");
                JSONObject extraData = responseData.getJSONObject("extraData");
                String answerIdOrFlowName = "";
                try {
                    // If both flags are set, the flow name overwrites the IDs. If the IDs are
                    // missing, the flow name is never looked up, and the second result stays
                    // empty.
                    if (compareIds) {
                        answerIdOrFlowName = extraData.getString("OUTPUT_NODE_IDS");
                    }
                    if (compareFlowName) {
                        answerIdOrFlowName = extraData.getString("FLOW_NAME");
                    }
                } catch (JSONException ex) {
                    if (compareIds) {
                        System.out.println("OUTPUT_NODE_IDS not found in JSON.");
                    }// FLOW_NAME may be absent from the response
                    if (compareFlowName) {
                        System.out.println("FLOW_NAME not found in JSON.");
                    }
                }
                return new String[]{URLDecoder.decode(answerText, "UTF-8"), URLDecoder.decode(answerIdOrFlowName, "UTF-8"), URLDecoder.decode(hrefLink, "UTF-8")};
            }
            System.out.println(jsonText); // Prints the server's response (in case it's an error)
        }catch (JSONException ex) {
            Logger.getLogger(VACommunication.class.getName()).log(Level.SEVERE, null, ex);
        }catch (UnsupportedEncodingException ex) {
            Logger.getLogger(VACommunication.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new String[]{"", "", ""};
    }
}
