/*
 * Defines a Gradle task in the CalviTra group whose action looks up the shared extension, then
 * logs and prints a switching-on message.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(OnTask.class);

  public String getDescription() {
    return "Power up everything, apply, install and start environment";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() {
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    // Printing as well as logging makes the message visible without info-level logging.
    LOGGER.info("Switching on");
    System.out.println(String.format("Switching on"));

  }
}
