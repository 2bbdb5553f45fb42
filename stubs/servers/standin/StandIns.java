/*
 * Starts and stops the server stand-ins together on 127.0.0.1: the backend (Backend, HTTPS on port
 * 443), the SMS gateway (SmsGateway, port 8025), S3 (S3Server, port 9000) and the Shmart payment
 * gateway (ShmartServer, port 8040). Its main starts them and waits, for trying the app by hand.
 */
package standin;

import java.io.IOException;

public class StandIns {

    public static final int BACKEND_PORT = 443;
    public static final int SMS_PORT = 8025;
    public static final int S3_PORT = 9000;
    public static final int SHMART_PORT = 8040;

    public static Backend backend;
    public static SmsGateway sms;
    public static S3Server s3;
    public static ShmartServer shmart;

    public static void startAll() throws IOException {
        backend = Backend.start(BACKEND_PORT);
        sms = SmsGateway.start(SMS_PORT);
        s3 = S3Server.start(S3_PORT);
        shmart = ShmartServer.start(SHMART_PORT);
    }

    public static void stopAll() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        if (sms != null) {
            sms.stop();
            sms = null;
        }
        if (s3 != null) {
            s3.stop();
            s3 = null;
        }
        if (shmart != null) {
            shmart.stop();
            shmart = null;
        }
    }

    public static void main(String[] args) throws Exception {
        startAll();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stopAll();
            }
        });
        System.out.println("Backend on https://127.0.0.1:" + BACKEND_PORT + "/api/v1, SMS gateway on http://127.0.0.1:" + SMS_PORT
                + "/send, S3 on http://127.0.0.1:" + S3_PORT + ", Shmart on http://127.0.0.1:" + SHMART_PORT + " (seed " + Backend.SEED + "). Ctrl-C stops them.");
        Thread.currentThread().join();
    }
}
