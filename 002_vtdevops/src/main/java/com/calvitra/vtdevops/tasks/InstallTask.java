/*
 * Runs install.sh on the environment through execute.sh in the infrastructure folder, using
 * package and branch names read from the state file. Those names are copied onto the shared
 * extension first and passed to the script only when both are present. The builder text is saved
 * to install.out in the state folder.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.config.GradleParameters;
import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallTask extends DefaultTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(InstallTask.class);

  public String getDescription() {
    return "Check environment is running and execute install.sh script";
  }

  public String getGroup() {
    return "CalviTra";
  }

  @TaskAction
  void action() throws IOException, InterruptedException {
    DevOpsPluginExtension extension = (DevOpsPluginExtension)getProject().getExtensions().findByName("shared");
    LOGGER.info("Installing");
    System.out.println(String.format("Installing"));

    Map<String, Object> vtDevOpsState = Helper.readMap(extension.getStateFilename());

    // The casts assume the state map holds Strings under these keys; a missing key yields null and
    // leaves that extension value null.
    extension.setPackageName((String)vtDevOpsState.get(GradleParameters.PACKAGE_NAME.getName()));
    extension.setBranchName((String)vtDevOpsState.get(GradleParameters.BRANCH_NAME.getName()));

    StringBuilder stringBuilder = new StringBuilder();

    List<String> args = new ArrayList<>(Arrays.asList( "bash", "execute.sh", "install.sh"));

    // If only one of the two names is set, neither is added, so the script sees either both names
    // or none.
    if (extension.getPackageName()!= null &&
        extension.getBranchName() != null) {
      args.add(extension.getPackageName());
      args.add(extension.getBranchName());
    }
    // prefix=bash always comes last, after the optional names.
    args.add("prefix=bash");

    String[] cmd = new String[args.size()];
    cmd = args.toArray(cmd);
    if (!Helper.executeCommand(cmd, null, extension.getInfrastructuresFolderName(), stringBuilder)) {
      throw new GradleException("Installation failed: " + stringBuilder);
    }

    Helper.writeString(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/install.out", stringBuilder.toString());


    LOGGER.info("{}", stringBuilder);
    System.out.println(stringBuilder);
  }
}
