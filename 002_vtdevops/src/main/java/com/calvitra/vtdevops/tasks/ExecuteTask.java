/*
 * Runs a remote command or a remote script through execute.sh in the infrastructure folder, taking
 * exactly one of the two Gradle properties named by GradleParameters.REMOTE_COMMAND and
 * REMOTE_SCRIPT. Supplying neither or both prints usage and fails the build. The builder text from
 * the run is saved as last-execution.out in the state folder and echoed to the log and console.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.config.GradleParameters;
import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteTask.class);

  public String getDescription() {
    return "Execute remote script or commands on remote host";
  }

  public String getGroup() {
    return "CalviTra";
  }

  protected void usage() {
    LOGGER.info("Usage ./gradlew vtExecute (-P" + GradleParameters.REMOTE_SCRIPT.getName() + "=<PATH> | -P" + GradleParameters.REMOTE_COMMAND.getName() + "=<CMD>)");
    System.out.println("Usage ./gradlew vtExecute (-P" + GradleParameters.REMOTE_SCRIPT.getName() + "=<PATH> | -P" + GradleParameters.REMOTE_COMMAND.getName() + "=<CMD>)");
  }

  @TaskAction
  void action() throws IOException, InterruptedException {
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");

    String script = null;
    if (getProject().hasProperty(GradleParameters.REMOTE_SCRIPT.getName())) {
      // property() is called only after hasProperty, so it never hits a missing property here.
      script = getProject().property(GradleParameters.REMOTE_SCRIPT.getName()).toString();
    }

    String command = null;
    if (getProject().hasProperty(GradleParameters.REMOTE_COMMAND.getName())) {
      command = getProject().property(GradleParameters.REMOTE_COMMAND.getName()).toString();
    }
  
    // Together these two checks leave exactly one of command and script non-null below.
    if (command == null && script == null) {
      usage();
      throw new GradleException("No script path or command supplied.");
    }
    if (command != null && script != null) {
      usage();
      throw new GradleException("Either a script path or command needs to be supplied not both.");
    }


    LOGGER.info("Executing");
    System.out.println("Executing");

    StringBuilder stringBuilder = new StringBuilder();

    if (command != null) {
      // The command string is a single element of the argument array and is not split on spaces
      // here.
      boolean result = Helper.executeCommand(new String[] { "bash", "execute.sh", command}, null, extension.getInfrastructuresFolderName(), stringBuilder);
      if (!result) {
        throw new GradleException("Command failed: " + stringBuilder);
      }
    } else {
      // Scripts get an extra prefix=bash argument that commands do not, which execute.sh receives
      // as its second argument.
      boolean result = Helper.executeCommand(new String[] { "bash", "execute.sh", script, "prefix=bash" }, null, extension.getInfrastructuresFolderName(), stringBuilder);
      if (!result) {
        throw new GradleException("Script failed:" + stringBuilder);
      }
    }
    Helper.writeString(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/last-execution.out", stringBuilder.toString());
    LOGGER.info("{}", stringBuilder);
    System.out.println(stringBuilder);
  }
}
