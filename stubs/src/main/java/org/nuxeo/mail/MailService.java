/*
 * Stand-in of the host's mail service (not the real one): delivers a MailMessage by SMTP (see
 * org.nuxeo.standin.Mail).
 */
package org.nuxeo.mail;

public interface MailService {

    void sendMail(MailMessage message);
}
