package com.elbetix.app;

import static org.robolectric.Shadows.shadowOf;

import com.elbetix.stub.ServerStub;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric (README: mvn -q test-compile exec:exec@start): launches
 * MainActivity from the launcher intent, signs it in to the server stand-in (stubs/) and prints
 * what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    Result result = JUnitCore.runClasses(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    ServerStub server = new ServerStub("start-token", Files.createTempDirectory("uploads").toFile());
    MainActivity activity = AppHost.start();
    // signed in as the web side does it, against the server stand-in on this machine
    AppHost.resolved(activity, "ElbetixHome", "setAuth",
      new JSONObject().put("token", "start-token").put("apiUrl", server.url()).toString());
    System.out.println("signed in to the server stub at " + server.url());
    for (String plugin : AppHost.plugins(activity).keySet()) System.out.println("plugin registered: " + plugin);
    System.out.println("WebView client: " + activity.getBridge().getWebViewClient().getClass().getName());
    System.out.println("URL loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    server.stop();
  }
}
