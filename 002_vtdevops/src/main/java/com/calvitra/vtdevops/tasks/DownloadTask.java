/*
 * Copies a file from the remote instance by passing the src and dest project properties to a
 * download.sh script. Both properties must be supplied with -P, or usage is printed and the build
 * fails. The script is first tried under infrastructure/ plus the infrastructure name, then under
 * the extension's infrastructures folder, and the build fails only when both attempts fail.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(DownloadTask.class);

  public String getDescription() {
    return "Download a file from remote instance in provisioning environment";
  }

  public String getGroup() {
    return "CalviTra";
  }

  /**
   * Usage goes to standard output as well as the logger because Gradle hides info-level log
   * messages by default.
   */
  protected void usage() {
    LOGGER.info("Usage ./gradlew vtDownload -Psrc=<PATH> -Pdest=<PATH>");
    System.out.println("Usage ./gradlew vtDownload -Psrc=<PATH> -Pdest=<PATH>");
  }

  @TaskAction
  void action() throws IOException, InterruptedException {
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");

    if (!getProject().hasProperty("src")) {
      usage();
      throw new GradleException("No src path supplied.");
    }
    
    if (!getProject().hasProperty("dest")) {
      usage();
      throw new GradleException("No dest path supplied.");
    }

    // findProperty cannot return null here because both hasProperty checks above passed.
    String src = getProject().findProperty("src").toString();
    String dest = getProject().findProperty("dest").toString();

    LOGGER.info("Downloading '{}' to '{}'...", src, dest);
    System.out.println(String.format("Downloading '%s' to '%s'...", src, dest));

    StringBuilder stringBuilder = new StringBuilder();

    // Fall back to the infrastructures folder script if the default location fails
    if (!Helper.executeCommand(new String[] { "bash", "infrastructure/" + extension.getInfrastructureName() + "/download.sh", getProject().findProperty("src").toString(), getProject().findProperty("dest").toString() }, null, null, stringBuilder)) {
      // Both script locations receive src and dest as their two positional arguments, in that
      // order.
      if (!Helper.executeCommand(new String[] { "bash", extension.getInfrastructuresFolderName() + "/download.sh", getProject().findProperty("src").toString(), getProject().findProperty("dest").toString() }, null, null, stringBuilder)) {
        throw new GradleException("Download failed : " + stringBuilder);
      }
    }

    LOGGER.info("{}", stringBuilder);
    System.out.println(stringBuilder);
  }
}
