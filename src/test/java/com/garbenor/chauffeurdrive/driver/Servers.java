package com.garbenor.chauffeurdrive.driver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the replacement server of stubs/ before the first test (surefire's listener), on free
 * ports of this machine, and points the app at it: the setting chauffeur.server. The SMS codes
 * that it prints are kept as the system properties sms.PHONE (tests run in other class loaders).
 */
public class Servers extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/server.py", "--http", "0", "--push", "0")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Matcher ready = Pattern.compile("ready http=([\\d.]+):(\\d+) push=[\\d.]+:(\\d+)").matcher(String.valueOf(out.readLine()));
        if (!ready.find()) throw new IllegalStateException("the replacement server did not start");
        System.setProperty("chauffeur.server", ready.group(1) + ":" + ready.group(2) + ":" + ready.group(3));
        Thread reader = new Thread(() -> {
            Pattern sms = Pattern.compile("SMS to (\\d+): verification code (\\d+)");
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    Matcher m = sms.matcher(line);
                    if (m.find()) System.setProperty("sms." + m.group(1), m.group(2));
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }
}
