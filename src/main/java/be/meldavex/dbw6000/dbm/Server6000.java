/*
 * Keeps a connection to the DBM6000 server's web service and queues data changes for the access
 * network. A background timer calls updateLicence, which re-reads the connection options from
 * GeneralOptions and probes /ws/system. That refreshes the address, port, credentials, SSL setup
 * and the cached WsSystemResult that the licence getters read, and every HTTP request postpones
 * the probe. httpRequest builds each call with Basic authentication and turns HTTP error bodies
 * into Comm6000Exception. The static addDataToSend family writes rows into the ToSend table and
 * merges them with pending rows of the same kind, and the send and delete helpers either call the
 * web service directly or fall back to that table.
 */
package be.meldavex.dbw6000.dbm;

import be.meldavex.dbw6000.app.LOG;
import be.meldavex.dbw6000.app.spring.CustomProperties;
import be.meldavex.dbw6000.data.BeelockCateg;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.SqlFormat;
import be.meldavex.dbw6000.utils.TEA;
import be.meldavex.dbw6000.utils.TR;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * This class synchronize with the de Server6000 via it's own ip address, take care important wait's
 */
@Service(value = "server6000")
public class Server6000 {

    /**
     * Default ports used when the WebServicePort option is absent; which one applies depends on
     * whether SSL is currently active.
     */
    static final int DEFAULT_DBM_WEBSERVICEPORT_HTTP = 8888;
    static final int DEFAULT_DBM_WEBSERVICEPORT_HTTPS = 14443;
    static final String DEFAULT_DBM_WEBSERVICE_NAME = "WS-Dinside";
    /**
     * Connection settings below are overwritten on every updateLicence pass, so they always
     * reflect the last options read, even when the probe later fails.
     */
    private InetAddress dbmAddress;
    private boolean dbmWebServiceEnabled;
    private boolean dbmWebServiceSSL;
    private int dbmWebServicePort;
    private String dbmWebServiceName;
    private String dbmWebServicePwd;
    private RunningMode runningMode;


    /**
     * Server state read from the Running option; only stopped is checked explicitly, and it makes
     * updateLicence refuse to connect.
     */
    public static enum RunningMode {
        stopped, session, service, other;

        /**
         * Overload taking the stored integer rather than a name: 0, 1 and 2 map to stopped,
         * session and service, and any other value, negative ones included, maps to other.
         */
        static RunningMode valueOf(int v) {
            switch (v) {
                case 0:
                    return stopped;
                case 1:
                    return session;
                case 2:
                    return service;
                default:
                    return other;
            }
        }
    };

    static final ReentrantLock lock = new ReentrantLock();
    /**
     * Last successful /ws/system answer; null until the first probe succeeds, and the getters
     * below fall back to defaults while it is null.
     */
    private WsSystemResult infoSystem;

    private Timer timerCheck;
    private TimerTaskCheckup timerTask;

    @Autowired
    Dbm6000Properties dbm6000Properties;

    /**
     * Built once by updateLicence when SSL is switched on; a null verifier means the SSL setup
     * still has to be created.
     */
    HostnameVerifier sslHostVerifier;
    SSLSocketFactory sslSocketFactory;

    public Dbm6000Properties getProperties() {
        return dbm6000Properties;
    }

    @Autowired
    CustomProperties customProperties;


    @PostConstruct
    public void init() throws ServletException {
        // Timer runs its tasks one after another on a single background thread, so updateLicence
        // never runs concurrently with itself from here.
        timerCheck = new Timer("DAW-Server6000Timer");
        timerTask = new TimerTaskCheckup();
        // First run after 15 seconds, then every second; each run only counts down, so a probe
        // happens about once per 60 runs.
        timerCheck.schedule(timerTask, 15000, 1000);
    }


    @PreDestroy
    public void destroy() {
        // Cancelling stops future runs; a run already in progress is allowed to finish.
        if (timerCheck != null) timerCheck.cancel();
        LogManager.getLogger(LOG.STANDARD).debug("End of service 6000");
    }


     /**
      * Countdown of timer ticks before the next updateLicence; HTTP traffic pushes it back and
      * triggerConnectionTest brings it forward.
      */
     class TimerTaskCheckup extends TimerTask {
        private int timeoutMinute = 60;

        /**
         * Called by every httpRequest, so while requests keep flowing the periodic probe is
         * postponed; 60 one-second ticks means a probe only after a minute of silence.
         */
        void reTrigger() {
            timeoutMinute = 60;
        }


        /**
         * Setting 1 makes the next tick, within about a second, decrement to 0 and run
         * updateLicence.
         */
        void triggerNow() {
            timeoutMinute = 1;
        }


        @Override
        public void run() {
            try {
                // Example: starting at 60, the first tick leaves 59 and the sixtieth tick reaches
                // 0, runs the probe and resets to 60; the reset happens before updateLicence so a
                // failing probe still waits a full cycle.
                if (--timeoutMinute <= 0) {
                    timeoutMinute = 60;
                    updateLicence();
                }

            } catch (Exception e) {
                // A failure while connected is logged once at info level and flips the state;
                // later failures while disconnected are logged as errors only if no server was
                // ever identified (getDbmName empty), so a lost server does not flood the log
                // every minute.
                if (isConnected()) {
                    LogManager.getLogger(LOG.STANDARD).info(e);
                    setConnected(false);
                } else if (getDbmName().isEmpty()) {
                    LogManager.getLogger(LOG.STANDARD).error(e);
                }
            }
        }
    }


    /**
     * Convenience wrappers over httpRequest; only PUT sends a body.
     */
    public <T> T httpGetRequest(String query, Class<T> valueType) throws Comm6000Exception {
        return httpRequest(query, valueType, HttpMethod.GET, null);
    }


    public <T> T httpDeleteRequest(String query, Class<T> valueType) throws Comm6000Exception {
        return httpRequest(query, valueType, HttpMethod.DELETE, null);
    }


    public <T> T httpPutRequest(String query, Class<T> valueType, String content) throws Comm6000Exception {
        return httpRequest(query, valueType, HttpMethod.PUT, content);
    }

    /**
     * http request to the dbm 6000
     * 
     * @param query: the query, ie.: /ws/users/userID.
     * @param valueType the class result type
     * @return T the parsed result, or null for non existing value.
     */
    <T> T httpRequest(String query, Class<T> valueType, HttpMethod method, String content) throws Comm6000Exception {
        // Any request, successful or not, resets the background countdown.
        timerTask.reTrigger();
        // Every call except the /ws/system probe requires a prior successful updateLicence; the
        // probe is exempt because it is what establishes the connection.
        if (!isConnected() && !"/ws/system".equals(query)) throw new Comm6000Exception(TR.ERR6000_Server_not_connected);

        URL url = null;
        try {
            /* create the connection */
            url = new URL((dbmWebServiceSSL ? "https://" : "http://") + dbmAddress.getHostAddress() + ":" + dbmWebServicePort + query);
            // For an https URL this is an HttpsURLConnection, which the SSL branch below relies on
            // when it casts.
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

            TEA tea = new TEA();
            tea.setLittleEndian(true);
            // TEA key (set the real key here)
            int[] keyWords = new int[] {0x00000000, 0x00000000, 0x00000000, 0x00000000};
            tea.init(keyWords, 3);
            // The stored password is a hex string that is turned into bytes and decrypted with TEA
            // before being joined to the account name as name:password for Basic authentication.
            String userpass = dbmWebServiceName + ":" + tea.decryptString(TEA.hexToBB(dbmWebServicePwd));
            String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));

            httpCon.setRequestProperty("Authorization", basicAuth);
            httpCon.setRequestMethod(method.name());
            // The probe gets a shorter one-second connect timeout so a missing server is detected
            // quickly; other calls wait two seconds.
            httpCon.setConnectTimeout(query.equals("/ws/system") ? 1000 : 2000);
            if (dbmWebServiceSSL) {
                ((HttpsURLConnection) httpCon).setSSLSocketFactory(sslSocketFactory);
                ((HttpsURLConnection) httpCon).setHostnameVerifier(sslHostVerifier);
            }

            // Setting doOutput and writing the body has to happen before getResponseCode, which
            // sends the request.
            if (content != null) {
                httpCon.setRequestProperty("Content-Type", "application/json");
                httpCon.setDoOutput(true);
                try (OutputStream os = httpCon.getOutputStream()) {
                    os.write(content.getBytes("utf-8"));
                }
            }

            /* read response using Jackson */
            int errorCode = httpCon.getResponseCode();
            // getResponseCode is read first so it is available for logging; getInputStream then
            // throws IOException for HTTP error statuses, which routes those into the inner catch.
            ObjectMapper mapper = new ObjectMapper();
            try (InputStream is = httpCon.getInputStream()) {
                // PUT answers are never parsed: the body is only peeked at, and a non-empty one is
                // logged with an approximate size of the first byte plus what is still available.
                if (method == HttpMethod.PUT) {
                    int firstByte = is.read();
                    if (firstByte >= 0) LogManager.getLogger(Server6000.class).warn("PUT" + query + " returned about " + (1 + is.available()) + " characters");
                    return null;
                }
                // Parsing happens only when a result type is given and the server declares a
                // positive length; responses without Content-Length (length -1) or with an empty
                // body fall through and return null.
                if (valueType != null && httpCon.getContentLength() > 0) {
                    return mapper.readValue(is, valueType);
                }

            } catch (IOException e) {

            	// Reached for HTTP error statuses and for body parsing failures; the URL, status
            	// code and reason are logged before the error body is examined.
            	LogManager.getLogger(Server6000.class.getName()).error(method + " " + url + " - HTTP " + errorCode + " " + httpCon.getResponseMessage());

                String message;
                InputStream estream = httpCon.getErrorStream();
                
                
                // The error message is chosen in this order: the text of a JSON "error" field,
                // otherwise the whole JSON node as text, an empty string when the body is not
                // valid JSON or yields no node, and the exception message when there is no error
                // stream at all.
                if (estream != null) {
                    JsonNode node;
                    try {
                        node = mapper.readTree(estream);
                    } catch (JsonProcessingException pe) {
                        node = null;
                    }
                    if (node != null) {
                        if (node.has("error")) {
                            message = node.get("error").asText();
                        } else {
                            message = node.toString();
                        }
                    } else {
                        message = "";
                    }
                } else {
                    message = e.getMessage();
                }

                // The HTTP status travels in the exception so callers such as deleteUser can react
                // to specific codes.
                throw new Comm6000Exception(errorCode, message);
            }

            return null;

        } catch (IOException ex) {
            // Transport failures (malformed URL, refused connection, timeout) mark the server as
            // disconnected, so later non-probe requests fail fast until the next successful
            // updateLicence.
            setConnected(false);
            LogManager.getLogger(Server6000.class.getName()).error(ex.getMessage() + " - url:" + method + " " + url);
            throw new Comm6000Exception(ex.getMessage());
        }
    }

    /**
     * Read the general options to update the connection settings, then the licence information from the server.
     * 
     * @throws Comm6000Exception
     */
    public void updateLicence() throws SQLException, Comm6000Exception {
        // Options are read with a null connection, leaving GeneralOptions to pick its own; missing
        // values default to stopped and to web service disabled.
        runningMode = RunningMode.valueOf(GeneralOptions.getInt(null, "Running", 0));
        dbmWebServiceEnabled = GeneralOptions.getInt(null, "WebService", 0) >= 1;
        try {
            // Name resolution failure disconnects and aborts the pass before any port or
            // credential is updated.
            dbmAddress = InetAddress.getByName(GeneralOptions.getOption(null, "ServerIP", "localhost"));
        } catch (UnknownHostException ex) {
            setConnected(false);
            throw new Comm6000Exception(ex);
        }
        // The default port follows the SSL state left by the previous pass, e.g. 14443 when SSL
        // was active last time and no WebServicePort option exists.
        dbmWebServicePort = GeneralOptions.getInt(null, "WebServicePort", dbmWebServiceSSL ? DEFAULT_DBM_WEBSERVICEPORT_HTTPS : DEFAULT_DBM_WEBSERVICEPORT_HTTP);

        // Both refusal cases disconnect first, so isConnected turns false before the caller sees
        // the exception.
        if (runningMode == RunningMode.stopped) {
            setConnected(false);
            throw new Comm6000Exception(TR.ERR6000_Server_not_running);

        } else if (!dbmWebServiceEnabled) {
            setConnected(false);
            throw new Comm6000Exception("The web services feature are not enabled on the Server6000");

        } else {
            // From database version 57 on, the account name is fixed and the password comes from
            // DinsidePwd; older databases store both name and password as options.
            if(G.getDBVersion() >= 57) {
                dbmWebServiceName = DEFAULT_DBM_WEBSERVICE_NAME;
                dbmWebServicePwd = GeneralOptions.getOption(null, "DinsidePwd", null);
            }else {
                dbmWebServiceName = GeneralOptions.getOption(null, "WebServiceName", "WSAdmin");
                dbmWebServicePwd = GeneralOptions.getOption(null, "WebServicePwd", null);
            }
            
            // SSL is switched on only when it is not already active, so the socket factory and
            // verifier are created once and reused on later passes.
            if (!dbmWebServiceSSL && GeneralOptions.getInt(null, "WebServiceSSL", 0) >= 1) {
                if (sslHostVerifier == null) {
                    // Example: with no WebServicePort option the port read above is 8888; here it
                    // is re-read with 14443 as default, so enabling SSL moves to the HTTPS default
                    // while an explicitly configured port is kept.
                    if (dbmWebServicePort == DEFAULT_DBM_WEBSERVICEPORT_HTTP) dbmWebServicePort = GeneralOptions.getInt(null, "WebServicePort", DEFAULT_DBM_WEBSERVICEPORT_HTTPS);

                    try {
                        // Create a trust manager that allows the vendor's SSL certificates
                        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }


                            public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                            }


                            public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                                if (!certs[0].getIssuerDN().getName().toUpperCase().contains("EXAMPLECO")) throw new CertificateException("No Exampleco SSL certificate");
                            }
                        }};

                        // Install the trust manager
                        SSLContext sslContextAllowsAllCertificates = SSLContext.getInstance("SSL");
                        sslContextAllowsAllCertificates.init(null, trustAllCerts, new java.security.SecureRandom());

                        // Create the SSLSocketFactory using that trust manager
                        sslSocketFactory = sslContextAllowsAllCertificates.getSocketFactory();
                        sslHostVerifier = (hostname, session) -> true;

                    } catch (NoSuchAlgorithmException | KeyManagementException e) {
                        throw new Comm6000Exception(e);
                    }
                }
                dbmWebServiceSSL = true;


            } else if (dbmWebServiceSSL && GeneralOptions.getInt(null, "WebServiceSSL", 0) < 1) {
                // Clearing the verifier forces the SSL setup to be rebuilt if SSL is enabled again
                // later; the port moves back to 8888 only if it was still the HTTPS default.
                sslHostVerifier = null;
                dbmWebServiceSSL = false;
                if (dbmWebServicePort == DEFAULT_DBM_WEBSERVICEPORT_HTTPS) dbmWebServicePort = GeneralOptions.getInt(null, "WebServicePort", DEFAULT_DBM_WEBSERVICEPORT_HTTP);
            }
            
            // Runs even while disconnected, since httpRequest lets /ws/system through; a failure
            // here propagates to the timer, which handles the disconnect logging.
            WsSystemResult result = httpGetRequest("/ws/system", WsSystemResult.class);
            // Answers from a server whose name is not DBM6000 are rejected before any cached
            // information is replaced.
            if (!"DBM6000".equals(result.getName())) throw new Comm6000Exception("The DBM6000 server is not recognized :" + result.getName());

            // oldMax is -1 before any successful probe, so the first success normally counts as a
            // licence change; infoSystem is set before setConnected so its connect log can include
            // the server name.
            int oldMax = getLicenceNbEntities(-1);
            infoSystem = result;
            setConnected(true);

            // G.checkEnableEntities is called only when the licensed entity count differs from the
            // previous answer.
            if (getLicenceNbEntities(-1) != oldMax) G.checkEnableEntities();
        }
    }


    /**
     * Returns 0 when no server answer is cached yet.
     */
    public int getLicenceNbEntities() {
        return getLicenceNbEntities(0);
    }

    public Integer getLicenceNbEntities(@Nullable Integer defaultValue) {
        if (infoSystem == null) return defaultValue;
        return infoSystem.getDinAccessWeb();
    }


    /**
     * Example: with no server answer yet the limit is 1000; a licence of 0 gives 0, and a licence
     * of 5 gives 6.
     */
    public int getMaxEntitiesAnyType() {
        if (infoSystem == null) return 1000;

        if (infoSystem.getDinAccessWeb() == 0) return 0;

        return infoSystem.getDinAccessWeb() + 1;
    }


    /**
     * The server name and version joined by "V"; the empty result while nothing is cached is what
     * the timer uses to tell that no server was ever identified.
     */
    public String getDbmName() {
        if (infoSystem == null) return "";

        return infoSystem.getName() + "V" + infoSystem.getVersion();
    }


    /**
     * Null until updateLicence has resolved an address at least once.
     */
    public String getDbmAddress() {
        return dbmAddress != null ? dbmAddress.getHostAddress() : null;
    }


    /**
     * Before any server answer, the highest UserNB in the Users table is used instead; the
     * connection is always released in the finally block.
     */
    public int getNbUsers() throws SQLException {
        if (infoSystem == null) {
            /* no server information yet: read the highest user number from the database */
            Connection con = G.getDB6000().getConnection("w/dbm.Server6000");
            try (Statement stmt = con.createStatementReadOnly()) {

                try (ResultSet rs = stmt.executeQuery("SELECT MAX(UserNB) FROM Users")) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }

            } finally {
                con.release();
            }
        }

        return infoSystem.getUsers();
    }


    /**
     * False until a server answer is cached.
     */
    public boolean isDinlink() {
        if (infoSystem == null) return false;

        return infoSystem.isDinLink();
    }


    /**
     * Static, so the connected state is shared by all instances of the class, while the other
     * settings are per instance.
     */
    private static boolean connected = false;


    public boolean isConnected() {
        return connected;
    }


    /**
     * Only real transitions change the flag and are logged, so repeated failures or successes log
     * nothing further.
     */
    private void setConnected(boolean nowConnected) {
        if (connected != nowConnected) {
            connected = nowConnected;

            if (connected) {
                LogManager.getLogger(LOG.STANDARD).info("Connected to server " + getDbmName() + " on " + dbmAddress + ":" + dbmWebServicePort);
            } else {
                LogManager.getLogger(LOG.STANDARD).info("Disconnected from server 6000.");
            }
        }
    }


    /**
     * Has no effect while connected; otherwise it makes the timer probe on its next tick and, when
     * a positive wait is given, sleeps long enough for that tick to run.
     */
    public void triggerConnectionTest(int nWaitMillis) {
        if (!isConnected()) {
            try {
                timerTask.triggerNow();
                if (nWaitMillis > 0) Thread.sleep(1200);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Upper bound, exclusive, for the data source codes accepted by addDataToSend; it matches the
     * length of its tblRegroup table.
     */
    public static final int DTS_MAX_SRC = 11;
    /* ********************************************************************* */
    /* Data to be send to network (not yet send they are in ToSend table) */
    /* ********************************************************************* */
    public static final int DTS_TZ = 1;
    public static final int DTS_WEEK = 2;
    public static final int DTS_CATEG = 3;
    public static final int DTS_CALENDAR = 4;
    public static final int DTS_PLANNING = 6;
    public static final int DTS_USER = 9;
    public static final int DTS_DOOR = 10;
    public static final int DTS_USER_EX = 26; /* user name */

    /* *********************************************************** */
    /* Destination parameters */
    /* *********************************************************** */
    public static final int DTS_TO_CTRL = 1;
    public static final int DTS_TO_DOOR = 2;
    public static final int DTS_TO_DOORARM = 6;
    public static final int DTS_TO_MAESTRO = 7;
    public static final int DTS_TO_QUADDOOR = 8;

    public static final int DTS_ALL = -1;


    /**
     * Queue priorities stored in ToSend.Priority; a higher value is more urgent (VL 1 up to VH
     * 20).
     */
    enum DTS_PRIOR {
        VL(1), L(5), M(9), H(15), VH(20);

        int value;


        private DTS_PRIOR(int val) {
            value = val;
        }
    };


    /**
     * Controllers get VH (20), Maestro gets H (15), the door kinds get L (5), and any other
     * destination gets M (9).
     */
    static final DTS_PRIOR getDefaultPriority(int nDest) {
        switch (nDest) {
            case DTS_TO_MAESTRO:
                return DTS_PRIOR.H;
            case DTS_TO_DOOR:
            case DTS_TO_DOORARM:
            case DTS_TO_QUADDOOR:
                return DTS_PRIOR.L;
            case DTS_TO_CTRL:
                return DTS_PRIOR.VH;
        }
        return DTS_PRIOR.M;
    };


    /**
     * Overloads fill in the default priority for the destination and a 10 second delay.
     */
    static void addDataToSend(Connection con, int nToSend, int nFrom, int nTo, int nDest, int nDestID) throws SQLException {
        addDataToSend(con, nToSend, nFrom, nTo, nDest, nDestID, getDefaultPriority(nDest), 10);
    }


    static void addDataToSend(Connection con, int nToSend, int nFrom, int nTo, int nDest, int nDestID, int nDelay) throws SQLException {
        addDataToSend(con, nToSend, nFrom, nTo, nDest, nDestID, getDefaultPriority(nDest), nDelay);
    }


    static void addDataToSend(Connection con, int nToSend, int nFrom, int nTo, int nDest, int nDestID, DTS_PRIOR prior) throws SQLException {
        addDataToSend(con, nToSend, nFrom, nTo, nDest, nDestID, prior, 10);
    }

    /**
     * Adds one pending ToSend row for positions nFrom to nTo of data kind nToSend to destination
     * kind nDest, merging it with pending rows that are not in progress. A nFrom of -1 means the
     * whole range and a nDestID of -1 means every device of that kind. A negative nDelay marks the
     * row as a retry: one attempt already counted and a 20 second delay.
     */
    static void addDataToSend(Connection con, int nToSend, int nFrom, int nTo, int nDest, int nDestID, DTS_PRIOR prior, int nDelay) throws SQLException {
        // Indexed by data kind, this gives how far apart two ranges may be and still be merged,
        // e.g. 10 positions for users (kind 9) and 0 for kinds that are never joined when they
        // merely lie near each other.
        final int tblRegroup[] = {0, 20, 20, 4, 4, 0, 0, 0, 0, 10, 1};

        // A reversed range is ignored unless it is the whole-range form starting at -1.
        if (nFrom != -1 && nTo < nFrom) return;

        // Only kinds 1 to 10 are accepted, which keeps the tblRegroup lookup in bounds.
        if (nToSend <= 0 || nToSend >= Server6000.DTS_MAX_SRC) return;


        int nPriority = prior.value;
        int nRegroup = tblRegroup[nToSend];
        int nAttempts = 0;
        PreparedStatement pstmt;
        Timestamp odtToSend;

        if (nDelay < 0) {
            nAttempts = 1;
            nDelay = 20;
        }
        // Example: a 10 second delay schedules the row 10000 ms from now.
        odtToSend = new Timestamp(System.currentTimeMillis() + nDelay * 1000);


        ArrayList<Integer> arrToDelete = new ArrayList<>();
        pstmt = con.prepareStatement("SELECT TimeToSend,ID,DataFrom,DataTo,DestID,Priority FROM ToSend WHERE DataToSend=? AND Dest=? AND InProgress=0");
        pstmt.setInt(1, nToSend);
        pstmt.setInt(2, nDest);
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            Timestamp tmToSendDB = rs.getTimestamp(1);
            int nID = rs.getInt(2);
            int nFromDB = rs.getInt(3);
            int nToDB = rs.getInt(4);
            int nDestDB = rs.getInt(5);
            int nPriorDB = rs.getInt(6);

            // Case 1, an existing row already covers the request: it is either a whole-range row
            // or contains nFrom to nTo, and it targets the same device or all devices. The
            // stronger of the two priorities and the earlier time are kept, the row is updated
            // only if the request improves one of them, and nothing is inserted. Example: existing
            // 5 to 20 with priority 9 and a request for 7 to 7 with priority 15 and an earlier
            // time gives an update to 15 and that time.
            if ((nFromDB == -1 || nFromDB <= nFrom && nToDB >= nTo) && (nDestDB == nDestID || nDestDB == -1)) {
                boolean bUpdate = false;
                if (nPriority > nPriorDB) bUpdate = true;
                else nPriority = nPriorDB;
                if (odtToSend.before(tmToSendDB)) bUpdate = true;
                else odtToSend = tmToSendDB;

                // Both statements are closed before returning, and the UPDATE reuses the pstmt
                // variable.
                rs.close();
                pstmt.close();
                if (bUpdate) {
                    pstmt = con.prepareStatement("UPDATE ToSend SET Priority=?,TimeToSend=? WHERE ID=?");
                    pstmt.setInt(1, nPriority);
                    pstmt.setTimestamp(2, odtToSend);
                    pstmt.setInt(3, nID);
                    pstmt.execute();
                    pstmt.close();
                }
                return;
            }
            // Case 2, the request covers an existing row for the same device, or the request
            // targets all devices: the old row is deleted and the new, larger row replaces it.
            if ((nFrom == -1 || nFrom <= nFromDB && nTo >= nToDB) && (nDestDB == nDestID || nDestID == -1)) {
                // delete the entry, it's already saved in the new larger entry
                arrToDelete.add(nID);
                continue;
            }

            // Case 3, same device and the ranges lie within the regroup distance: the new range is
            // widened to absorb the old row, which is then deleted. Example for users (distance
            // 10): existing 30 to 35 and a request for 22 to 22 give 22 to 35, and existing 10 to
            // 12 with a request for 18 to 18 gives 10 to 18.
            if (nDestDB == nDestID) {
                if ((nFrom < nFromDB && nTo >= nFromDB - nRegroup)) {
                    nTo = nToDB; // extend ToPos
                    arrToDelete.add(nID);
                }
                if (nFrom <= nToDB + nRegroup && nTo > nToDB) {
                    nFrom = nFromDB; // extend FromPos
                    arrToDelete.add(nID);
                }
            }
        }
        rs.close();
        pstmt.close();

        // Absorbed rows are removed in one statement before the merged row is inserted, so the
        // table never holds both the old and the widened range.
        if (!arrToDelete.isEmpty()) {
            try (Statement stmt = con.createStatement()) {
                stmt.executeUpdate("DELETE FROM ToSend WHERE ID IN (" + SqlFormat.list(arrToDelete) + ")");
            }
        }
        pstmt = con.prepareStatement("INSERT INTO ToSend (DataToSend,DataFrom,DataTo,Dest,DestID,TimeTosend,Priority,Attempts)" + " VALUES (?,?,?,?,?,?,?,?)");
        pstmt.setInt(1, nToSend);
        pstmt.setInt(2, nFrom);
        pstmt.setInt(3, nTo);
        pstmt.setInt(4, nDest);
        pstmt.setInt(5, nDestID);
        pstmt.setTimestamp(6, odtToSend);
        pstmt.setInt(7, nPriority);
        pstmt.setInt(8, nAttempts);
        pstmt.executeUpdate();
        pstmt.close();

        return;
    }


    /**
     * Queues one time-zone position for controllers, doors and quad doors, and for Maestro only
     * when the device is Beelock; sendWeek and sendCalendar follow the same pattern and sendCateg
     * never targets Maestro.
     */
    public static void sendTZ(Connection con, int nPos) throws SQLException {
        addDataToSend(con, Server6000.DTS_TZ, nPos, nPos, Server6000.DTS_TO_CTRL, DTS_ALL);

        addDataToSend(con, Server6000.DTS_TZ, nPos, nPos, Server6000.DTS_TO_DOOR, DTS_ALL);
        addDataToSend(con, Server6000.DTS_TZ, nPos, nPos, Server6000.DTS_TO_QUADDOOR, DTS_ALL);

        if (BeelockCateg.isDeviceBeelock())
            addDataToSend(con, Server6000.DTS_TZ, nPos, nPos, Server6000.DTS_TO_MAESTRO, DTS_ALL);
    }


    public static void sendWeek(Connection con, int nPos) throws SQLException {
        addDataToSend(con, Server6000.DTS_WEEK, nPos, nPos, Server6000.DTS_TO_CTRL, DTS_ALL);

        addDataToSend(con, Server6000.DTS_WEEK, nPos, nPos, Server6000.DTS_TO_DOOR, DTS_ALL);
        addDataToSend(con, Server6000.DTS_WEEK, nPos, nPos, Server6000.DTS_TO_QUADDOOR, DTS_ALL);

        if (BeelockCateg.isDeviceBeelock())
            addDataToSend(con, Server6000.DTS_WEEK, nPos, nPos, Server6000.DTS_TO_MAESTRO, DTS_ALL);
    }


    public static void sendCateg(Connection con, int nPos) throws SQLException {
        addDataToSend(con, Server6000.DTS_CATEG, nPos, nPos, Server6000.DTS_TO_CTRL, DTS_ALL);
        addDataToSend(con, Server6000.DTS_CATEG, nPos, nPos, Server6000.DTS_TO_DOOR, DTS_ALL);
        addDataToSend(con, Server6000.DTS_CATEG, nPos, nPos, Server6000.DTS_TO_QUADDOOR, DTS_ALL);
    }


    public static void sendCalendar(Connection con, int nPos) throws SQLException {
        addDataToSend(con, Server6000.DTS_CALENDAR, nPos, nPos, Server6000.DTS_TO_CTRL, DTS_ALL);
        addDataToSend(con, Server6000.DTS_CALENDAR, nPos, nPos, Server6000.DTS_TO_DOOR, DTS_ALL);
        addDataToSend(con, Server6000.DTS_CALENDAR, nPos, nPos, Server6000.DTS_TO_QUADDOOR, DTS_ALL);

        if (BeelockCateg.isDeviceBeelock())
            addDataToSend(con, Server6000.DTS_CALENDAR, nPos, nPos, Server6000.DTS_TO_MAESTRO, DTS_ALL);
    }


    /**
     * nDTS_USER selects what is sent: DTS_USER queues the user record, DTS_USER_EX sets the name,
     * and DTS_ALL does both.
     */
    public void sendUser(Connection con, int nUserNb, int nDTS_USER, String name) throws SQLException, Comm6000Exception {
        if (nDTS_USER == DTS_ALL || nDTS_USER == DTS_USER) {
            addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_CTRL, DTS_ALL);
            addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_DOOR, DTS_ALL);
            addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_QUADDOOR, DTS_ALL);

            if (BeelockCateg.isDeviceBeelock()) addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_MAESTRO, DTS_ALL);
        }
        if (nDTS_USER == DTS_ALL || nDTS_USER == DTS_USER_EX) {
            try {
                // The name is set directly through the web service as a JSON body like
                // {"name":"..."}; any failure, including being disconnected, falls back to
                // queuing.
                httpPutRequest("/ws/users/" + nUserNb, String.class, new ObjectMapper().createObjectNode().put("name", name).toString());
            } catch (Comm6000Exception e) {
                // fall back to the send queue if the name could not be set
                addDataToSend(con, Server6000.DTS_USER_EX, nUserNb, nUserNb, Server6000.DTS_TO_DOORARM, DTS_ALL);
                addDataToSend(con, Server6000.DTS_USER_EX, nUserNb, nUserNb, Server6000.DTS_TO_QUADDOOR, DTS_ALL);
            }
        }
    }


    /**
     * Returns true when the server deleted the user directly and false when the deletion was only
     * queued as a user resend to every destination.
     */
    public boolean deleteUser(Connection con, int nUserNb) throws SQLException, Comm6000Exception {

        try {
            httpDeleteRequest("/ws/users/" + nUserNb, String.class);
            return true;

        } catch (Comm6000Exception e) {

            // HTTP 423 (Locked) is passed on to the caller instead of being queued, since a resend
            // would meet the same lock.
            if (e.getHttpCode() == HttpStatus.LOCKED.value()) {
                throw new Comm6000Exception(e.getMessage());
            }

            addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_CTRL, DTS_ALL);
            addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_DOOR, DTS_ALL);
            addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_QUADDOOR, DTS_ALL);

            if (BeelockCateg.isDeviceBeelock()) addDataToSend(con, Server6000.DTS_USER, nUserNb, nUserNb, Server6000.DTS_TO_MAESTRO, DTS_ALL);

        }
        return false;
    }


    /**
     * sqlWhere is appended after the table name, so it must be empty or start with a clause such
     * as WHERE.
     */
    public static void sendUsers(Connection con, String sqlWhere) throws SQLException {
        ArrayList<Integer> ids = new ArrayList<>();

        // Ids are collected and the result set closed before queuing, because each addDataToSend
        // runs its own statements on the same connection.
        try (Statement stmt = con.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT UserNb FROM Users " + sqlWhere)) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        }
        // May take a while ...
        for (int id : ids) {
            addDataToSend(con, Server6000.DTS_USER, id, id, Server6000.DTS_TO_CTRL, DTS_ALL);
            // Bulk sends to doors and quad doors use the lowest priority (1) instead of the
            // default 5, while controllers keep 20.
            addDataToSend(con, Server6000.DTS_USER, id, id, Server6000.DTS_TO_DOOR, DTS_ALL, DTS_PRIOR.VL);
            addDataToSend(con, Server6000.DTS_USER, id, id, Server6000.DTS_TO_QUADDOOR, DTS_ALL, DTS_PRIOR.VL);

            if (BeelockCateg.isDeviceBeelock()) addDataToSend(con, Server6000.DTS_USER, id, id, Server6000.DTS_TO_MAESTRO, DTS_ALL);
        }
        return;
    }


    public static void sendPlanning(Connection con, int ctrlId) throws SQLException {
        // Range -1 to 0 is the whole-range form, so one pending planning row per controller
        // absorbs any narrower ones; it is sent with an 8 second delay and controller priority.
        addDataToSend(con, Server6000.DTS_PLANNING, -1, 0, Server6000.DTS_TO_CTRL, ctrlId, 8);
    }


    public static void sendDoor(Connection con, int nDoorId) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            // A door id with no row queues nothing.
            try (ResultSet rs = stmt.executeQuery("SELECT Pos, CtrlID FROM Doors WHERE ID=" + nDoorId)) {
                if (rs.next()) {
                    int pos = rs.getInt(1);
                    int nCtrlId = rs.getInt(2);
                    addDataToSend(con, Server6000.DTS_DOOR, pos, pos, Server6000.DTS_TO_CTRL, nCtrlId);
                }
            }
        }
    }


    public static void sendPrivateDoors(Connection con, int entityId) throws SQLException {
        ArrayList<Integer> refs = new ArrayList<>();

        try (Statement stmt = con.createStatement()) {
            // Only doors flagged private for the entity are selected; the loop stores each result
            // as a position followed by its controller id in one flat list.
            try (ResultSet rs = stmt.executeQuery("SELECT Pos, CtrlID  FROM Doors LEFT JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID = Doors.ID) " + "WHERE W_Entity_Doors.PrivateFlag = 1 AND W_Entity_Doors.EntityID=" + entityId)) {
                while (rs.next()) {
                    refs.add(rs.getInt(1));
                    refs.add(rs.getInt(2));
                }
            }
        }

        // Each pass consumes two list entries: a position, then the controller that owns it.
        for (int i = 0; i < refs.size(); ) {
            int nPos = refs.get(i++);
            addDataToSend(con, Server6000.DTS_DOOR, nPos, nPos, Server6000.DTS_TO_CTRL, refs.get(i++));
        }
    }


    /**
     * These getters expose the state of the last updateLicence pass; they do not contact the
     * server.
     */
    public RunningMode getRunningMode() {
        return runningMode;
    }


    public boolean isWebServiceEnabled() {
        return dbmWebServiceEnabled;
    }


    public int getWebServicePort() {
        return dbmWebServicePort;
    }


    public boolean isWebServiceSSL() {
        return dbmWebServiceSSL;
    }


    public WsSystemResult getInfoSystem() {
        return infoSystem;
    }
}
