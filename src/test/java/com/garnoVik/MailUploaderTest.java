/*
 * Starts a GreenMail SMTP server on its test port and checks that monitorAPI, once monitoring is
 * on, mails a SIGN_ON status through MailUploader when the marker file exists. The subject must
 * hold the vehicle id and the email type, the body the API error count, and the attachment the
 * error log. Afterwards the marker and the log must be deleted and the emailing flag cleared.
 */
package com.garnoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.onemobiledriver.TestHost;

import jakarta.mail.internet.MimeMessage;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailUploaderTest {
    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void markerFileMailsStatusWithLogsAndRemovesThem() throws Exception {
        // Started before the host, so the SMTP port is listening by the time a send happens.
        greenMail.start();
        TestHost host = TestHost.start();
        monitorAPI monitor = host.module(monitorAPI.class);
        monitor.setVehicleId("V7");
        // The vehicle id set just before this appears in the subject as "-V7-".
        monitor.setMonitorStatus(true);
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root, MailUploader.FILE_NAME.API_ERROR_LOGS.DIR);
        // One line in the error log, which the body reports as "API Errors #: 1".
        FileUtils.writeStringToFile(log, "E1 timeout\n", "UTF-8");
        File marker = new File(root, MailUploader.EMAIL_TYPE.SIGN_ON.VAL);
        assertTrue(marker.createNewFile());

        // Runs up to 16 passes and stops early once GreenMail holds a message;
        // waitForIncomingEmail below covers a send still running on MailUploader's thread.
        for (int pass = 0; pass < 16 && greenMail.getReceivedMessages().length == 0; pass++) {
            monitor.monitorThreadTasks();
        }

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertTrue(mail.getSubject(), mail.getSubject().contains("-V7--DRVR_SIGN_ON-"));
        assertEquals("monitor@localhost", mail.getAllRecipients()[0].toString());
        String whole = GreenMailUtil.getWholeMessage(mail);
        assertTrue(whole, whole.contains("API Errors #: 1 ===== UI Delays #: 0"));
        assertTrue(whole, whole.contains("filename=" + MailUploader.FILE_NAME.API_ERROR_LOGS.DIR));
        assertTrue(whole, whole.contains("E1 timeout"));
        // Deletion follows Transport.send, and the flag resets in a finally block, both on the
        // mail thread, so they are polled for up to 5000 ms rather than checked once.
        assertTrue(TestHost.await(() -> !marker.exists() && !log.exists() && !monitorAPI._emailingStatus, 5000));
    }
}
