/*
 * Sends HTML mails over SMTP through a disk-backed queue. sendHtmlMail stores the mail in the
 * MailQueue and schedules a drain one second later. sendQueuedMails drains the queue with
 * sendQueuedMail as the sender. connect must run before any mail is sent, because it supplies the
 * Session each MimeMessage is built on. Attempt and failure counters and the last failure text are
 * exposed through getters.
 */
package de.dortatia.mibasmserver.mail;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class MailSession {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final Authenticator authenticator;

    private final String mailAddress;

    private final ScheduledExecutorService executorService;

    private final MailQueue mailQueue;

    /**
     * Counts the sends tried since the last reset; cleared together with the failure fields once
     * the final queued mail succeeds.
     */
    private volatile int mailSendAttempts = 0;

    private volatile int mailSendFailures = 0;

    private volatile String lastMailSendFailure;

    /**
     * Null until connect is called.
     */
    private Session session;

    /**
     * Credentials are optional: an Authenticator is built only when both username and password are
     * present, otherwise it stays null. The address key is read without a presence check, so it is
     * required.
     */
    public MailSession(JsonNode config, MailQueue queue, ScheduledExecutorService executorService) {
        if (config.has("username") && config.has("password")) {
            final String username = config.get("username").asString();
            final String password = config.get("password").asString();
            authenticator = new Authenticator() {

                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password);
                        }
                    };
        } else {
            authenticator = null;
        }
        mailAddress = config.get("address").asString();
        mailQueue = queue;
        this.executorService = executorService;
    }

    public void connect(SmtpServer smtpServer) {
        session = smtpServer.connect(authenticator);
    }

    /**
     * The mail is never sent directly. It is first written to the queue, so a failed send leaves
     * it queued for a later drain. Null options means no BCC and no reply-to.
     */
    public void sendHtmlMail(String to, String subject, MailOptions options, String message) {
        String bcc = options != null ? options.getBcc() : null;
        String replyTo = options != null ? options.getReplyTo() : null;
        mailQueue.queueMail(new QueuedMail(to, subject, bcc, replyTo, message));
        executorService.schedule(this::sendQueuedMails, 1L, TimeUnit.SECONDS);
    }

    public void sendQueuedMails() {
        mailQueue.sendQueuedMails(this::sendQueuedMail);
    }

    /**
     * Returns true only after Transport.send succeeds. Any MessagingException, including address
     * parse errors, is counted and returns false, so MailQueue keeps the mail and stops draining.
     */
    private boolean sendQueuedMail(QueuedMail queuedMail) {
        try {
            ++mailSendAttempts;
            Message mimeMessage = new MimeMessage(session);
            mimeMessage.setFrom(new InternetAddress(mailAddress));
            mimeMessage.setRecipients(Message.RecipientType.TO, parseMailAddresses(queuedMail.getTo()));
            mimeMessage.setSubject(queuedMail.getSubject());
            if (queuedMail.getBcc() != null) {
                mimeMessage.addRecipients(Message.RecipientType.BCC, parseMailAddresses(queuedMail.getBcc()));
            }
            if (queuedMail.getReplyTo() != null) {
                mimeMessage.setReplyTo(parseMailAddresses(queuedMail.getReplyTo()));
            }
            MimeBodyPart mbp = new MimeBodyPart();
            mbp.setContent(queuedMail.getContent(), "text/html; charset=utf-8");
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(mbp);
            mimeMessage.setContent(mp);
            Transport.send(mimeMessage);
            // MailQueue removes a mail only after this returns, so a size of 1 means the current
            // mail is the last one.
            if (mailQueue.size() == 1) {
                // Last mail to send -> reset counters
                mailSendFailures = 0;
                mailSendAttempts = 0;
                lastMailSendFailure = null;
            }
            return true;
        } catch (MessagingException mex) {
            ++mailSendFailures;
            lastMailSendFailure = mex.toString();
            logger.error("Error sending mail: {}", mex, mex);
            return false;
        }
    }

    public int getMailSendAttempts() {
        return mailSendAttempts;
    }

    public int getMailSendFailures() {
        return mailSendFailures;
    }

    public String getLastMailSendFailure() {
        return lastMailSendFailure;
    }

    static InternetAddress[] parseMailAddresses(String addressesString) throws AddressException {
        return InternetAddress.parse(addressesString.replaceAll("[\\s,;]+", ","), false);
    }
}
