/*
 * Defines a Gradle task in the CalviTra group whose action looks up the shared extension, then
 * logs and prints a switching-off message.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(OffTask.class);

  public String getDescription() {
    return "Power down everything, stop, uninstall and destroy environment";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() {
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    // The message goes to the logger and to standard output, so it shows even when info logging is
    // off.
    LOGGER.info("Switching off");
    System.out.println(String.format("Switching off"));

  }
}
