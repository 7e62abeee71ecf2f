/*
 * Sends one plain-text mail over authenticated SMTP, logging in as the sender with the given
 * password.
 */
package com.lx.utils;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * 邮件发送, SMTP服务器取配置 email.smtpHost, email.smtpPort
 */
public class EmailUtil {

    public static void sendEmail(String sender, String smtpPassword, String subject, String content, String... recipients) {
        // A new sender is built on every call, so nothing is pooled or reused between mails.
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(OS.getProperty("email.smtpHost"));
        mailSender.setPort(OS.getIntProperty("email.smtpPort", "25"));
        mailSender.setUsername(sender);
        mailSender.setPassword(smtpPassword);
        // Authentication is switched on because sender and password are always set as the login.
        mailSender.getJavaMailProperties().put("mail.smtp.auth", "true");
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(sender);
        // Every recipient goes into the To field of one shared message.
        message.setTo(recipients);
        message.setSubject(subject);
        message.setText(content);
        mailSender.send(message);
    }
}
