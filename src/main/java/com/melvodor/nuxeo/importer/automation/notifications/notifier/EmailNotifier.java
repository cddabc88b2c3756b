/*
 * Emails a report blob to users and groups named in a comma-separated string. Names are resolved
 * through UserManager into a sorted, de-duplicated address list, and groups expand to their member
 * users. The sender is the email of ImporterConstants.STREAM_IMPORTER_USER, and resolved
 * recipients go in bcc. The blob's text becomes the body, labelled with its MIME type and utf-8,
 * and MailService delivers it. An empty recipient string throws, while names that yield no address
 * only log a warning.
 */
package com.melvodor.nuxeo.importer.automation.notifications.notifier;

import com.google.common.collect.ImmutableList;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.mail.MailMessage;
import org.nuxeo.mail.MailService;
import org.nuxeo.runtime.api.Framework;

@Slf4j
public class EmailNotifier extends Notifier {

    @Override
    public void send(Blob blob, String recipients, String subject) {
        // Null or "" throws. A whitespace-only string passes here and then resolves to no
        // principals.
        if (StringUtils.isEmpty(recipients)) {
            throw new NuxeoException("Empty recipients list");
        }

        List<String> emails = getEmailList(recipients);

        if (emails.isEmpty()) {
            log.warn("No emails found for {}", recipients);
            return;
        }

        // getFromAddress throws when the importer user or its email is missing, so nothing is sent
        // in that case.
        List<String> addresses = ImmutableList.of(getFromAddress());

        CoreSession session = CoreUtils.getSystemSession();

        log.info("Sending email from {} with subject [{}] to [{}]", addresses, subject, ImporterUtils.join(emails));

        try {
            DocumentModel doc = session.createDocumentModel("File");
            doc.setPropertyValue("file:content", (Serializable) blob);

            // The sender address is given to the builder, to from and to replyTo. Real recipients
            // appear only in bcc, so they do not see each other's addresses.
            MailMessage msg = new MailMessage.Builder(addresses)
                    .from(addresses)
                    .bcc(emails)
                    .replyTo(addresses)
                    .subject(subject)
                    .content(ImporterUtils.blobToString(blob), blob.getMimeType() + " ; charset=utf-8")
                    .build();

            MailService mailService = Framework.getService(MailService.class);
            mailService.sendMail(msg);

        } catch (Exception e) {
            // The exception is logged and rethrown unchanged. Catching Exception still compiles
            // because the try block throws only unchecked exceptions.
            log.error("COULD NOT SEND EMAIL WITH SUBJECT [{}]", subject, e);
            throw e;
        }

    }

    /**
     * Names are split on commas and trimmed, so "g1, u1" looks up "u1". Each name is tried
     * as a group first, and only the group's direct member users are expanded. A TreeSet sorts and
     * merges duplicates, so a user listed alone and through a group gets one address.
     */
    protected List<String> getEmailList(String recipients) {
        String[] users = recipients.trim().split("\\s*,\\s*");

        log.debug("Parse recipient list of size {} {}", users.length, recipients);

        UserManager userManager = Framework.getService(UserManager.class);
        Set<String> emails = new TreeSet<>();
        for (String userOrGroup : users) {
            NuxeoGroup group = userManager.getGroup(userOrGroup);

            if (group != null) {
                log.debug("Check users in group '{}'", userOrGroup);
                List<String> subUsers = group.getMemberUsers();

                for (String subUser : subUsers) {
                    NuxeoPrincipal principal = userManager.getPrincipal(subUser);

                    // Members that cannot be found or have no email are skipped without failing
                    // the send.
                    if (principal != null && principal.getEmail() != null) {
                        emails.add(principal.getEmail());
                    } else {
                        log.debug("User {} from group {} does not have email", subUser, group);
                    }
                }

            } else {
                NuxeoPrincipal principal = userManager.getPrincipal(userOrGroup);

                if (principal == null) {
                    log.warn("Principal '{}' not found", userOrGroup);
                } else if (principal.getEmail() != null) {
                    emails.add(principal.getEmail());
                } else {
                    log.debug("User '{}' does not have email", userOrGroup);
                }
            }

        }

        return emails.stream().toList();
    }

    /**
     * Throws NuxeoException instead of returning null, so send stops before building a message.
     */
    protected String getFromAddress() {
        UserManager userManager = Framework.getService(UserManager.class);
        NuxeoPrincipal streamImporterUser = userManager.getPrincipal(ImporterConstants.STREAM_IMPORTER_USER);

        if (streamImporterUser != null && streamImporterUser.getEmail() != null) {
            return streamImporterUser.getEmail();
        } else {
            log.warn("Stream importer user not found or have no email {}", ImporterConstants.STREAM_IMPORTER_USER);
            throw new NuxeoException("Stream importer user not found or have no email %s".formatted(ImporterConstants.STREAM_IMPORTER_USER));
        }
    }

}
