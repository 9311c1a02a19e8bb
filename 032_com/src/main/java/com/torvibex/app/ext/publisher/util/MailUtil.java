package com.torvibex.app.ext.publisher.util;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailSSLSocketFactory;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 * Mail helper class.
 *
 */
public class MailUtil {

    /**
     * Create and configure session.
     *
     * @param properties  Properties.
     * @param username    Username.
     * @param password    Password.
     * @param trustAllSSL Trust all SSL certificates?
     * @return Configured sesion.
     * @throws Exception
     */
    public static Session createSession(Properties properties, final String username, final String password, boolean trustAllSSL) throws Exception {
        if (trustAllSSL) {
            final MailSSLSocketFactory mailSSLSocketFactory = new MailSSLSocketFactory();
            mailSSLSocketFactory.setTrustAllHosts(trustAllSSL);
            properties.put("mail.smtps.ssl.socketFactory", mailSSLSocketFactory);
        }

        // Set authenticator and create session
        return Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
    }

    /**
     * Create message with text and attachment.
     *
     * @param session    Session.
     * @param text       Text.
     * @param attachment Attachment file.
     * @return MIME message.
     * @throws Exception
     */
    public static Message createMessageTextAndAttachment(Session session, String text, File attachment) throws Exception {

        // Create the text part
        MimeBodyPart textBodyPart = new MimeBodyPart();
        textBodyPart.setText(text);

        // Create the attachment part
        MimeBodyPart attachmentBodyPart = null;
        if (attachment != null) {
            attachmentBodyPart = new MimeBodyPart();
            FileDataSource source = new FileDataSource(attachment);
            attachmentBodyPart.setDataHandler(new DataHandler(source));
            attachmentBodyPart.setFileName(attachment.getName());
        }

        // Create the Multipart. Add BodyParts to it
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(textBodyPart);
        if (attachmentBodyPart != null) {
            multipart.addBodyPart(attachmentBodyPart);
        }

        // Create message. Set content, header and timestamp
        Message message = new MimeMessage(session);
        message.setContent(multipart);
        message.setHeader("X-Mailer", "OrbitPublisher");
        message.setSentDate(new Date());

        // Return mail message
        return message;
    }

    /**
     * Send message.
     *
     * @param session       Session.
     * @param mimeMessage   Mime message.
     * @throws Exception
     */
    public static void sendMail(Session session, Message mimeMessage) throws Exception {
        SMTPTransport smtpTransport = (SMTPTransport) session.getTransport();
        smtpTransport.connect();
        try {
            smtpTransport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            com.torvibex.tool.message.Message.printDebug("MailUtil", "Mail server response: " + smtpTransport.getLastServerResponse());
        } finally {
            smtpTransport.close();
        }
    }

}
