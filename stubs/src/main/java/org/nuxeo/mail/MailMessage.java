/*
 * Stand-in of the host's mail message (not the real one): addresses, subject and content with its
 * content type, built with MailMessage.Builder as the plug-in does.
 */
package org.nuxeo.mail;

import java.util.ArrayList;
import java.util.List;

public class MailMessage {

    private final List<String> to, from, bcc, replyTo;

    private final String subject, content, contentType;

    private MailMessage(Builder b) {
        to = List.copyOf(b.to);
        from = List.copyOf(b.from);
        bcc = List.copyOf(b.bcc);
        replyTo = List.copyOf(b.replyTo);
        subject = b.subject;
        content = b.content;
        contentType = b.contentType;
    }

    public List<String> getTo() {
        return to;
    }

    public List<String> getFrom() {
        return from;
    }

    public List<String> getBcc() {
        return bcc;
    }

    public List<String> getReplyTo() {
        return replyTo;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public static class Builder {

        private final List<String> to = new ArrayList<>(), from = new ArrayList<>(), bcc = new ArrayList<>(),
                replyTo = new ArrayList<>();

        private String subject, content, contentType = "text/plain; charset=utf-8";

        public Builder(List<String> to) {
            this.to.addAll(to);
        }

        public Builder from(List<String> addresses) {
            from.addAll(addresses);
            return this;
        }

        public Builder bcc(List<String> addresses) {
            bcc.addAll(addresses);
            return this;
        }

        public Builder replyTo(List<String> addresses) {
            replyTo.addAll(addresses);
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder content(String content, String contentType) {
            this.content = content;
            this.contentType = contentType;
            return this;
        }

        public MailMessage build() {
            return new MailMessage(this);
        }
    }
}
