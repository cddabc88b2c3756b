/*
 * Stand-in of the host's mail service (not the real one): sends each MailMessage by SMTP with
 * Jakarta Mail to mail.transport.host:mail.transport.port (no authentication); the sender is the
 * message's "from", else mail.from.
 */
package org.nuxeo.standin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.mail.MailMessage;
import org.nuxeo.mail.MailService;

public class Mail implements MailService {

    private static final Logger log = LogManager.getLogger(Mail.class);

    @Override
    public void sendMail(MailMessage message) {
        Properties conf = Host.properties();
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", conf.getProperty("mail.transport.host", "localhost"));
        props.setProperty("mail.smtp.port", conf.getProperty("mail.transport.port", "25"));
        props.setProperty("mail.smtp.connectiontimeout", "10000");
        props.setProperty("mail.smtp.timeout", "10000");
        try {
            MimeMessage mime = new MimeMessage(jakarta.mail.Session.getInstance(props));
            List<String> from = message.getFrom().isEmpty() ? List.of(conf.getProperty("mail.from", "noreply@localhost"))
                    : message.getFrom();
            mime.addFrom(addresses(from));
            mime.setRecipients(Message.RecipientType.TO, addresses(message.getTo()));
            // Only To, Bcc and Reply-To are copied to the MIME message, so any Cc addresses on the
            // MailMessage get no copy here, unlike the platform's mail service.
            mime.setRecipients(Message.RecipientType.BCC, addresses(message.getBcc()));
            if (!message.getReplyTo().isEmpty()) {
                mime.setReplyTo(addresses(message.getReplyTo()));
            }
            mime.setSubject(message.getSubject(), "UTF-8");
            mime.setSentDate(new Date());
            ContentType type;
            try {
                type = new ContentType(String.valueOf(message.getContentType()).replaceAll("\\s*;\\s*", "; "));
            } catch (jakarta.mail.internet.ParseException e) {
                type = new ContentType("text/plain; charset=utf-8");
            }
            String charset = type.getParameter("charset");
            byte[] bytes = (message.getContent() == null ? "" : message.getContent())
                    .getBytes(charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
            mime.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, type.toString())));
            mime.saveChanges();
            Transport.send(mime);
            log.info("Mail [{}] sent to {} {}", message.getSubject(), message.getTo(), message.getBcc());
        } catch (MessagingException e) {
            throw new NuxeoException("Cannot send mail [" + message.getSubject() + "]: " + e.getMessage(), e);
        }
    }

    private static InternetAddress[] addresses(List<String> list) throws AddressException {
        InternetAddress[] result = new InternetAddress[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new InternetAddress(list.get(i));
        }
        return result;
    }
}
