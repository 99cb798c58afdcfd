/*
 * Defines a Gradle task in the CalviTra group whose action looks up the shared extension, then
 * logs and prints a restarting message.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(RestartTask.class);

  public String getDescription() {
    return "Restart environment and execute restart.sh";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() {
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    // Printing as well as logging makes the message visible without info-level logging.
    LOGGER.info("Restarting");
    System.out.println(String.format("Restarting"));
  }
}
