/*
 * Checks a launcher start end to end. A media file dated 40 days back is put in the cache before
 * MainActivity starts. The test then confirms that the bridge registered all nine named plugins,
 * that its WebView client is a CachingWebViewClient, and that the old file is eventually removed.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherStartRegistersEveryPluginInstallsTheCachingClientAndTrims() throws Exception {
    File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media/old.jpg");
    old.getParentFile().mkdirs();
    old.createNewFile();
    // 40 days in milliseconds is 40 × 24 × 3,600,000 = 3,456,000,000. The first factor is a long
    // so that the product does not overflow int.
    old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600_000);
    MainActivity activity = AppHost.start();
    assertTrue(AppHost.plugins(activity).keySet().containsAll(Arrays.asList(
      "ElbetixMedia", "ElbetixCache", "ElbetixDb", "ElbetixUpdate", "ElbetixContacts",
      "ElbetixGoogle", "ElbetixScreen", "ElbetixHome", "ElbetixFiles")));
    assertEquals(CachingWebViewClient.class, activity.getBridge().getWebViewClient().getClass());
    // The deletion is awaited rather than asserted at once: AppHost.until runs the main looper and
    // polls until the file is gone, and fails after 20 seconds.
    AppHost.until(() -> !old.exists());
  }
}
