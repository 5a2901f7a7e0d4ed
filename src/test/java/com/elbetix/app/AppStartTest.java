package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherStartRegistersEveryPluginAndTheCachingClient() throws Exception {
    MainActivity activity = AppHost.start();
    assertTrue(AppHost.plugins(activity).keySet().containsAll(Arrays.asList(
      "ElbetixMedia", "ElbetixCache", "ElbetixDb", "ElbetixUpdate", "ElbetixContacts",
      "ElbetixGoogle", "ElbetixScreen", "ElbetixHome", "ElbetixFiles")));
    assertEquals(CachingWebViewClient.class, activity.getBridge().getWebViewClient().getClass());
  }
}
