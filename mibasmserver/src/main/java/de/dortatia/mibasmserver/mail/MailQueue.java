package de.dortatia.mibasmserver.mail;

import de.dortatia.mibasmserver.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

/**
 * Mail queue kept as one JSON file per mail in the "mailqueue" data directory, so unsent mails
 * survive a restart.
 */
public class MailQueue {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    @FunctionalInterface
    public interface MailSender {

        /**
         * Returns true only if the mail was sent; false keeps it at the head of the queue and ends
         * the current run.
         */
        boolean sendMail(QueuedMail queuedMail);
    }

    private final File mailDir;

    private final ConcurrentLinkedQueue<File> mailQueue = new ConcurrentLinkedQueue<>();

    private final AtomicInteger mailCounter = new AtomicInteger();

    public MailQueue(Options options) {
        mailDir = new File(options.getDataDirectory(), "mailqueue");
        // The result is ignored, so an already existing directory is fine.
        mailDir.mkdir();
        readQueue();
    }

    /**
     * Save the queued mail to file and add the file to the queue.
     * <p>
     * Files are named with the current instant and an increasing counter and the
     * {@code .json} suffix.
     *
     * @param mail the {@code QueuedMail} to queue
     */
    public void queueMail(QueuedMail mail) {
        // The counter is padded to six digits, so counter 7 gives a name ending in "-000007.json".
        // It separates mails queued in the same instant and starts at zero again on every start.
        String name = String.format("%s-%06d.json", Instant.now().toString(), mailCounter.getAndIncrement());
        File mailFile = new File(mailDir, name);
        try (OutputStream os = new FileOutputStream(mailFile)) {
            mail.save(os);
            // The file is queued only after it was written completely; on a write error the mail
            // is only logged, not queued.
            mailQueue.add(mailFile);
            logger.info("Queued mail to {}; Subject: {}", mail.getTo(), mail.getSubject());
        } catch (IOException ex) {
            logger.error("Couldn't queue mail to {}; Subject: {}", mail.getTo(), mail.getSubject(), ex);
        }
    }

    /**
     * Send queued mails found on construction and added since.
     *
     * @param sender {@code MailSender} to send mails
     */
    public synchronized void sendQueuedMails(MailSender sender) {
        // Peek before remove keeps a mail that failed at the head, so it is retried first on the
        // next run. Synchronized so only one run drains the queue at a time.
        while (!mailQueue.isEmpty()) {
            if (sendMail(mailQueue.peek(), sender)) {
                mailQueue.remove();
            } else {
                return;
            }
        }
    }

    /**
     * Check if there are queued mails.
     *
     * @return if there are queued mails
     */
    public boolean isEmpty() {
        return mailQueue.isEmpty();
    }

    /**
     * Get the size of the queue.
     *
     * @return the size of the queue
     */
    public int size() {
        return mailQueue.size();
    }

    /**
     * Read queued mails from files and prepare queue.
     */
    private void readQueue() {
        // Names starting with "." are unreadable mails hidden by sendMail and stay out of the
        // queue. The listing order is unspecified, so after a restart mails need not go out in
        // queuing order.
        File[] queuedMails = mailDir.listFiles((File dir, String name) -> !name.startsWith("."));
        // The listing is null if the directory can't be read.
        if (queuedMails != null) {
            Collections.addAll(mailQueue, queuedMails);
        }
    }

    /**
     * Send a queued mail.
     *
     * @param mailFile the mail to send
     * @param sender {@code MailSender} to send mails
     * @return false if sending failed, true if the mail was sent or its file skipped
     */
    private boolean sendMail(File mailFile, MailSender sender) {
        QueuedMail mail;
        try (InputStream is = new FileInputStream(mailFile)) {
            mail = QueuedMail.parse(is);
        } catch (FileNotFoundException ex) {
            logger.error("Mail file {} not present any more, skip", mailFile.getName());
            return true;
        } catch (IOException | JacksonException ex) {
            // The leading dot keeps the file out of readQueue on the next start.
            File brokenFile = new File(mailDir, "." + mailFile.getName());
            if (!mailFile.renameTo(brokenFile)) {
                logger.error("Mail file {} could neither be read nor renamed, skipped", mailFile.getName(), ex);
                mailFile.delete();
            } else {
                logger.error("Mail file {} couldn't be read, hide file for inspection", mailFile.getName());
            }
            return true;
        }
        boolean success = sender.sendMail(mail);
        if (success) {
            logger.info("Successfully sent queued mail to {}; Subject: {}", mail.getTo(), mail.getSubject());
            // Deleted only after sending; if the delete fails, the mail is sent again after a
            // restart.
            mailFile.delete();
        }
        return success;
    }

}
