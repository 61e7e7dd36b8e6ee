package com.garnoVik;

import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.onemobiledriver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mails a status email by SMTP with the log files attached. The server, sender and recipient are
 * string resources.
 */
public class MailUploader {
    private static final String TAG = MailUploader.class.getName();
    protected ReactApplicationContext _context = null;

    /**
     * Log files on external storage that are attached when they exist.
     */
    public enum FILE_NAME {
        UI_STATS("DRVR_UI_STATS.txt"),
        SENTRY_LOGS("DRVR_SENTRY_LOGS.txt"),
        API_ERROR_LOGS("DRVR_API_ERROR_LOGS.txt"),
        OTA_LOG("DRVR_OTA_LOG.txt");

        public String DIR;
        FILE_NAME(String str) {
            DIR = str;
        }
    }

    /**
     * Email types, each also the name of its marker file on external storage.
     */
    public enum EMAIL_TYPE {
        SIGN_ON("DRVR_SIGN_ON"),
        SIGN_OFF("DRVR_SIGN_OFF"),
        OTA_FAILED("DRVR_OTA_FAILED");

        public String VAL;
        EMAIL_TYPE(String str) {
            VAL = str;
        }
    }

    public MailUploader(ReactApplicationContext context) {
        _context = context;
    }

    /**
     * Sends on its own thread unless a send is already in progress. After a successful send the
     * attached logs and the marker file of emailType are deleted.
     */
    public void sendEmail(final String subject, final String body, final String emailType) {
        if (monitorAPI._emailingStatus) {
            return;
        }
        monitorAPI._emailingStatus = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    send(subject, body, emailType);
                } catch (Exception e) {
                    Log.e(TAG, "sendEmail failed: " + e.getLocalizedMessage());
                } finally {
                    monitorAPI._emailingStatus = false;
                }
            }
        }).start();
    }

    private void send(String subject, String body, String emailType) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", _context.getString(R.string.smtp_host));
        props.put("mail.smtp.port", _context.getString(R.string.smtp_port));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(_context.getString(R.string.email_sender)));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(_context.getString(R.string.email_recipient)));
        message.setSubject(subject);

        MimeMultipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        content.addBodyPart(text);
        File root = Environment.getExternalStorageDirectory();
        List<File> attached = new ArrayList<File>();
        for (FILE_NAME fileName : FILE_NAME.values()) {
            File file = new File(root, fileName.DIR);
            if (file.exists()) {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(file);
                content.addBodyPart(attachment);
                attached.add(file);
            }
        }
        message.setContent(content);
        Transport.send(message);

        for (File file : attached) {
            file.delete();
        }
        new File(root, emailType).delete();
    }
}
